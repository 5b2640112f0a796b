/*
 * Defines the updater's own exception type, a plain subclass of IOException whose four standard
 * constructors pass their arguments straight to the superclass.
 */
package com.selrenix.updater;

import java.io.IOException;

/**
 * Because it extends IOException, code that catches or declares IOException also handles it, and
 * callers that want to tell updater failures apart can catch this type first.
 */
public class UpdateException extends IOException {

    /**
     * Constructs an {@code IOException} with {@code null} as its error detail
     * message.
     */
    public UpdateException() {
    }

    /**
     * Constructs an {@code IOException} with the specified detail message.
     *
     * @param message The detail message (which is saved for later retrieval by
     * the {@link #getMessage()} method)
     */
    public UpdateException(String message) {
        super(message);
    }

    /**
     * Constructs an {@code IOException} with the specified cause and a detail
     * message of {@code (cause==null ? null : cause.toString())} (which
     * typically contains the class and detail message of {@code cause}).
     *
     * @param cause The cause (which is saved for later retrieval by the
     * {@link #getCause()} method). (A null value is permitted, and indicates
     * that the cause is nonexistent or unknown.)
     */
    public UpdateException(Throwable cause) {
        // With a null cause, getMessage returns null, so UpdateDialogs.describeFailure would fall
        // back to the simple class name, UpdateException.
        super(cause);
    }

    /**
     * Constructs an {@code IOException} with the specified detail message and
     * cause.
     *
     * <p>
     * Note that the detail message associated with {@code cause} is <i>not</i>
     * automatically incorporated into this exception's detail message.
     *
     * @param message The detail message (which is saved for later retrieval by
     * the {@link #getMessage()} method)
     *
     * @param cause The cause (which is saved for later retrieval by the
     * {@link #getCause()} method). (A null value is permitted, and indicates
     * that the cause is nonexistent or unknown.)
     */
    public UpdateException(String message, Throwable cause) {
        super(message, cause);
    }

}
