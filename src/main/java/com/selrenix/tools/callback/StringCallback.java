package com.selrenix.tools.callback;

/**
 * Receives the result of an asynchronous call: a value, or the exception that kept it from being
 * made.
 */
public interface StringCallback<T, E> {

    void response(T result, E exception);
}
