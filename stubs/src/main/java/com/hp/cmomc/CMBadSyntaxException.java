/* Stand-in: part of a small replacement for the cluster software's
 * object-manager client library (com.hp.cmomc), written from the calls
 * cmclsentryd makes.  It is not the real library. */
package com.hp.cmomc;

/** A statement or MOF file that cannot be parsed. */
public class CMBadSyntaxException extends CMException {

	public CMBadSyntaxException(String message) {
		super(message);
	}

}
