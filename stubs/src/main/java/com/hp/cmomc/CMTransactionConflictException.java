/* Stand-in: part of a small replacement for the cluster software's
 * object-manager client library (com.hp.cmomc), written from the calls
 * cmclsentryd makes.  It is not the real library. */
package com.hp.cmomc;

/** A transaction conflicts with another one (not a CMException). */
public class CMTransactionConflictException extends Exception {

	public CMTransactionConflictException(String message) {
		super(message);
	}

}
