/*
 * Checked exception whose second constructor accepts an Exception rather than any Throwable as
 * cause, so an Error cannot be wrapped.
 */
package it.jalrarel.android.exception;

/**
 * Exception thrown when a timeout occurs.
 */
public class TimeoutExpiredException extends Exception {

    private static final long serialVersionUID = 1L;

    public TimeoutExpiredException(String detailMessage) {
        super(detailMessage);
    }

    public TimeoutExpiredException(String detailMessage, Exception cause) {
        super(detailMessage, cause);
    }

}
