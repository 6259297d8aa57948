/* Stand-in: part of a small replacement for the cluster software's
 * object-manager client library (com.hp.cmomc), written from the calls
 * cmclsentryd makes.  It is not the real library. */
package com.hp.cmomc;

/** Failure reported by the object manager or its client library. */
public class CMException extends Exception {

	public CMException(String message) {
		super(message);
	}

}
