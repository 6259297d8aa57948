/* Stand-in: part of a small replacement for the cluster software's
 * object-manager client library (com.hp.cmomc), written from the calls
 * cmclsentryd makes.  It is not the real library. */
package com.hp.cmomc;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * A connection to an object manager: over TCP to a server at
 * <code>host[:port]</code> (see OMServer), or in process to a CMContext.
 * Each statement is sent as a string and answered by a CMInstanceTable or
 * the CMException it raised.  Several threads may share a connection; their
 * statements take turns.
 */
public class CMConnection {

	/** Port used when an address names none. */
	public static final int DEFAULT_PORT = 5303;

	private CMContext context;
	private Socket socket;
	private ObjectOutputStream out;
	private ObjectInputStream in;

	public CMConnection(String address)
			throws UnknownHostException, IOException, InterruptedException,
			CMException {
		int colon = address.lastIndexOf(':');
		String host = colon < 0 ? address : address.substring(0, colon);
		int port = colon < 0 ? DEFAULT_PORT
			: Integer.parseInt(address.substring(colon + 1));
		socket = new Socket(host, port);
		out = new ObjectOutputStream(socket.getOutputStream());
		out.flush();
		in = new ObjectInputStream(socket.getInputStream());
	}

	public CMConnection(String address, int logCategory, String provider,
			CMLog log)
			throws UnknownHostException, IOException, InterruptedException,
			CMException {
		this(address);
	}

	/** A connection to a context in this process. */
	public CMConnection(CMContext context) {
		this.context = context;
	}

	/** Sign-in is not rebuilt: every connection is accepted as it is. */
	public void getAuthentication(CMAuthenProvider authenticator)
			throws IOException, InterruptedException, CMSecurityException,
			CMException {
	}

	/** Nothing is cached on this side of the connection. */
	public void clearCache()
			throws IOException, CMException, InterruptedException {
	}

	/** Close the connection; a statement waiting on it fails. */
	public void disconnect() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	synchronized CMInstanceTable execute(String sql)
			throws IOException, CMException {
		if (context != null) {
			return context.execSQL(sql);
		}
		out.writeObject(sql);
		out.flush();
		Object reply;
		try {
			reply = in.readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException("Bad reply to " + sql, e);
		}
		if (reply instanceof CMException) {
			throw (CMException) reply;
		}
		return (CMInstanceTable) reply;
	}

}
