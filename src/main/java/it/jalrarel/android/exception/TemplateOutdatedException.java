/*
 * Checked exception holding only a descriptive message set at construction.
 */
package it.jalrarel.android.exception;

public class TemplateOutdatedException extends Exception {
    private static final long serialVersionUID = 1L;

    public TemplateOutdatedException(String detailMessage) {
        super(detailMessage);
    }
}
