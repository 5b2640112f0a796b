/*
 * An IOException subtype that FileDownloader throws on user cancel, so its catch can tell a cancel
 * from a real I/O failure.
 */
package com.selrenix.update;

import java.io.IOException;

public class UpdateCancelledException extends IOException {

    public UpdateCancelledException() {
    }

    public UpdateCancelledException(String message) {
        super(message);
    }

    public UpdateCancelledException(Throwable cause) {
        super(cause);
    }

    public UpdateCancelledException(String message, Throwable cause) {
        super(message, cause);
    }

}
