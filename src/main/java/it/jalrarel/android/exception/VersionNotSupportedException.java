package it.jalrarel.android.exception;

/**
 * Exception thrown when the version of application or API is not supported
 */
public class VersionNotSupportedException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Checked, so every caller must handle it or declare it.
     */
    public VersionNotSupportedException(String detailMessage) {
        super(detailMessage);
    }

}
