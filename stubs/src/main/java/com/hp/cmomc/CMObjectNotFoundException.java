/* Stand-in: part of a small replacement for the cluster software's
 * object-manager client library (com.hp.cmomc), written from the calls
 * cmclsentryd makes.  It is not the real library. */
package com.hp.cmomc;

/** The instance named does not exist (not a CMException). */
public class CMObjectNotFoundException extends Exception {

	public CMObjectNotFoundException(String message) {
		super(message);
	}

}
