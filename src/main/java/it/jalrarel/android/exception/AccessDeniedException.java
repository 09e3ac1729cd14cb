/*
 * Unchecked exception carrying a message; callers need not declare or catch it.
 */
package it.jalrarel.android.exception;

public class AccessDeniedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AccessDeniedException(String detailMessage) {
        super(detailMessage);
    }

}
