/*
 * Fixes StringCallback to a Boolean result and an Exception failure.
 */
package com.selrenix.tools.callback;

public interface BooleanCallback extends StringCallback<Boolean, Exception> {
}
