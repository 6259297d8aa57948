/* Stand-in: part of a small replacement for the cluster software's
 * object-manager client library (com.hp.cmomc), written from the calls
 * cmclsentryd makes.  It is not the real library. */
package com.hp.cmomc;

/** The instance to create exists already (not a CMException). */
public class CMObjectExistsException extends Exception {

	public CMObjectExistsException(String message) {
		super(message);
	}

}
