package dr.common;

/**
 * This class represents an exception that is thrown by a potentionally
 * subcomponent of the Sentry query engine.  It wraps up the information on
 * the original offending exception and the partial SQL statement being
 * processed.
 * 
 * Sentry exceptions are easy to log or to log with the exception stack trace.
 * 
 * @see dr.common.DRLog
 */
public abstract class SentryException extends Exception {

	private String sqlString;
	private Exception originalException;

	public SentryException(
		String message, Exception originalException, String sqlString
	) {
		super(message);
		initialize(originalException, sqlString);
	}

	public SentryException(
		String message, Exception originalException
	) {
		super(message);
		initialize(originalException);
	}

	/**
	 * The message stays null here, so log() prints only the original message.
	 */
	public SentryException(Exception originalException) {
		initialize(originalException);
	}

	private void initialize(Exception originalException, String sqlString) {
		initialize(originalException);
		this.sqlString = sqlString;
	}

	private void initialize(Exception originalException) {
		this.originalException = originalException;
	}

	/**
	 * Throws NullPointerException if the exception was built with a null originalException.
	 */
	public String getOriginalMessage() {
		return originalException.getMessage();
	}

	/// Log the exception
	public void log(int priority) {
		// Null or empty messages are skipped, so no blank log lines are written.
		if (getMessage() != null && getMessage().length() > 0) {
			DRLog.log(priority, getMessage());
		}
		if (getOriginalMessage() != null && getOriginalMessage().length() > 0) {
			DRLog.log(priority, getOriginalMessage());
		}
	}

	/// Log the exception stack trace
	public void logWithStack(int priority) {
		log(priority);
		// The stack logged is this exception's, not the original one's.
		DRLog.logExceptionStack(priority, this);
	}

}
