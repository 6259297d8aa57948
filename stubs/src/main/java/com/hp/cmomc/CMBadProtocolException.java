/* Stand-in: part of a small replacement for the cluster software's
 * object-manager client library (com.hp.cmomc), written from the calls
 * cmclsentryd makes.  It is not the real library. */
package com.hp.cmomc;

/** The peer does not speak the object manager's protocol. */
public class CMBadProtocolException extends CMException {

	public CMBadProtocolException(String message) {
		super(message);
	}

}
