package it.jalrarel.android.exception;

/**
 * Exception thrown when the user attempt to login with a wrong password
 */
public class WrongPasswordException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so it can pass through methods that do not declare it.
     */
    public WrongPasswordException(String detailMessage) {
        super(detailMessage);
    }

}
