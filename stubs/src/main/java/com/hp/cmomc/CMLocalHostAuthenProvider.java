/* Stand-in: part of a small replacement for the cluster software's
 * object-manager client library (com.hp.cmomc), written from the calls
 * cmclsentryd makes.  It is not the real library. */
package com.hp.cmomc;

/** Sign-in to the object manager of this node. */
public class CMLocalHostAuthenProvider extends CMAuthenProvider {
}
