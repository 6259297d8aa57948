/*
 * Wraps a provider failure from the object-manager layer in the program's own exception type. The
 * original CMProviderException is kept so that its error number stays reachable through
 * getError(). Each constructor passes its arguments to the matching SentryException constructor
 * and stores the original.
 */
package dr.common;

import com.hp.cmomc.CMProviderException;

/**
 * Class for exceptions that arise while attempting to communicate with
 * nodes and complexes.
 */

public class DRProviderException extends SentryException {
    private CMProviderException originalException;

    public DRProviderException(String message, CMProviderException originalException, String SQLString) {
	super(message, originalException, SQLString);
	this.originalException = originalException;
    }

    public DRProviderException(String message, CMProviderException originalException) {
	super(message, originalException);
	this.originalException = originalException;
    }

    public DRProviderException(CMProviderException originalException) {
	super(originalException);
	this.originalException = originalException;
    }

    public int getError() {
	return originalException.getErrno();
    }

}
