/* Stand-in: part of a small replacement for the cluster software's
 * object-manager client library (com.hp.cmomc), written from the calls
 * cmclsentryd makes.  It is not the real library. */
package com.hp.cmomc;

/** Authentication of a connection was refused. */
public class CMSecurityException extends CMException {

	public CMSecurityException(String message) {
		super(message);
	}

}
