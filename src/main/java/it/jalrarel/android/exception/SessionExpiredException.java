package it.jalrarel.android.exception;

/**
 * Exception thrown when the user attempts to use an expired session
 */
public class SessionExpiredException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Checked, unlike AccessDeniedException, so callers must handle or declare it.
     */
    public SessionExpiredException(String detailMessage) {
        super(detailMessage);
    }

}
