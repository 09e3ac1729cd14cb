/*
 * Checked exception with only a message constructor, so any method throwing it must declare or
 * catch it.
 */
package it.jalrarel.android.exception;

public class HttpManagerNotInitializedException extends Exception {

    private static final long serialVersionUID = 1L;

    public HttpManagerNotInitializedException(String message) {
        super(message);
    }

}
