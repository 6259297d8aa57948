/* Stand-in: part of a small replacement for the cluster software's
 * object-manager client library (com.hp.cmomc), written from the calls
 * cmclsentryd makes.  It is not the real library. */
package com.hp.cmomc;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/** A log file: messages at or below the log's category are appended to it. */
public class CMLog {

	private static CMLog defaultLog = null;

	private PrintWriter out;
	private int category = 4;

	public CMLog(File file) throws CMBadSyntaxException, IOException {
		out = new PrintWriter(new FileWriter(file, true), true);
	}

	/** Make a log the one the library writes to when given none. */
	public static void setDefault(CMLog log) {
		defaultLog = log;
	}

	public void setDefaultLogCategory(int category) {
		this.category = category;
	}

	public synchronized void writemsg(String area, int category,
			String message) {
		if (category <= this.category) {
			out.println(new Date() + " " + area + " " + category + ": "
					+ message);
		}
	}

}
