/*
 * Checked exception that can carry a message, an underlying cause, or both, so a lower-level
 * failure can be wrapped while its stack trace is kept.
 */
package it.jalrarel.android.exception;

public class LanguageNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public LanguageNotFoundException(String detailMessage) {
        super(detailMessage);
    }

    public LanguageNotFoundException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public LanguageNotFoundException(Throwable throwable) {
        super(throwable);
    }

}
