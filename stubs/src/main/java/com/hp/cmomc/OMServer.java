/* Stand-in for the object manager server of a cluster node (the host
 * program, which is not rebuilt): it loads a MOF file into a CMContext and
 * answers the statements that CMConnections send it over TCP, printing each
 * one.  It keeps its data in memory only. */
package com.hp.cmomc;

import java.io.EOFException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** Usage: java com.hp.cmomc.OMServer address port mofFile */
public class OMServer {

	public static void main(String[] args) throws Exception {
		if (args.length != 3) {
			System.err.println("Usage: OMServer address port mofFile");
			System.exit(1);
		}
		final String address = args[0];
		final CMContext context = new CMContext();
		context.loadMOF(args[2]);
		ServerSocket server = new ServerSocket(Integer.parseInt(args[1]), 50,
				InetAddress.getByName(address));
		System.out.println(address + ": serving " + args[2] + " on port "
				+ args[1]);
		while (true) {
			final Socket socket = server.accept();
			new Thread(new Runnable() {
				public void run() {
					serve(address, context, socket);
				}
			}).start();
		}
	}

	private static void serve(String address, CMContext context, Socket socket) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			out.flush();
			ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
			while (true) {
				String sql = (String) in.readObject();
				System.out.println(address + ": " + sql);
				Object reply;
				try {
					reply = context.execSQL(sql);
				} catch (CMException e) {
					System.out.println(address + ": " + e.getMessage());
					reply = e;
				}
				out.writeObject(reply);
				out.reset();
				out.flush();
			}
		} catch (EOFException e) {
			// the client closed the connection
		} catch (Exception e) {
			System.out.println(address + ": connection ended: " + e);
		} finally {
			try {
				socket.close();
			} catch (Exception e) {
			}
		}
	}

}
