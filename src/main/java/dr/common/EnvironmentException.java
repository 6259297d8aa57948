package dr.common;

/**
 * Exceptions related to issues of the environment in which the code
 * exists.  These arise mainly from issues having to do with data
 * communication/transfer.
 */

public class EnvironmentException extends SentryException {

    /**
     * Each constructor hands its arguments unchanged to SentryException.
     */
    public EnvironmentException(String message, Exception originalException, String SQLString) {
	super(message, originalException, SQLString);
    }

    public EnvironmentException(String message, Exception originalException) {
	super(message, originalException);
    }

    public EnvironmentException(Exception originalException) {
	super(originalException);
    }
}
