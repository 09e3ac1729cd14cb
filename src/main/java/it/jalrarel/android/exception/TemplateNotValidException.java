/*
 * Checked exception built from either a message or a wrapped cause, never both at once.
 */
package it.jalrarel.android.exception;

public class TemplateNotValidException extends Exception {

    private static final long serialVersionUID = 1L;

    public TemplateNotValidException(String detailMessage) {
        super(detailMessage);
    }

    public TemplateNotValidException(Throwable throwable) {
        super(throwable);
    }

}
