/* Stand-in: part of a small replacement for the cluster software's
 * object-manager client library (com.hp.cmomc), written from the calls
 * cmclsentryd makes.  It is not the real library. */
package com.hp.cmomc;

/** Failure of a provider behind the object manager, with its error number. */
public class CMProviderException extends CMException {

	private int errno;

	public CMProviderException(String message, int errno) {
		super(message);
		this.errno = errno;
	}

	public int getErrno() {
		return errno;
	}

}
