/* Stand-in: part of a small replacement for the cluster software's
 * object-manager client library (com.hp.cmomc), written from the calls
 * cmclsentryd makes.  It is not the real library. */
package com.hp.cmomc;

/** A query names a variable that has no value. */
public class CMUnsetQueryVariableException extends CMException {

	public CMUnsetQueryVariableException(String message) {
		super(message);
	}

}
