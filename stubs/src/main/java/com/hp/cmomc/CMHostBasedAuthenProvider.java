/* Stand-in: part of a small replacement for the cluster software's
 * object-manager client library (com.hp.cmomc), written from the calls
 * cmclsentryd makes.  It is not the real library. */
package com.hp.cmomc;

/** Sign-in to another node's object manager by host. */
public class CMHostBasedAuthenProvider extends CMAuthenProvider {
}
