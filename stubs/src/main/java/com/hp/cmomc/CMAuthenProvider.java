/* Stand-in: part of a small replacement for the cluster software's
 * object-manager client library (com.hp.cmomc), written from the calls
 * cmclsentryd makes.  It is not the real library. */
package com.hp.cmomc;

/** Way of signing a connection in.  Sign-in is not rebuilt: the stand-in's
 * providers carry no credentials and the connection checks nothing. */
public abstract class CMAuthenProvider {
}
