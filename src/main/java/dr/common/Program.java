package dr.common;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class helps programs implement good error handling policies
 * by providing simplified and uniform ways to exit on error conditions.
 * Each of these methods are static so you don't need to instantiate
 * an object to access and use them.
 * 
 * @see dr.common.DRLog
 */
public class Program {

	/// Exit the program logging a one-line message and an exception
	public static void exit(int n, SentryException e, String s) {
		DRLog.log(1, s);
		exit(n, e);
	}

	/// Exit the program logging an exception
	public static void exit(int n, SentryException e) {
		e.log(1);
		System.exit(n);
	}

	/// Exit the program logging a one-line message and an exception
	public static void exit(int n, Exception e, String s) {
		DRLog.log(1, s);
		exit(n, e);
	}

	/// Exit the program logging an exception
	public static void exit(int n, Exception e) {
		// getMessage() returns a String, so this resolves to exit(int, String) and logs only the
		// message, without a stack trace.
		exit(n, e.getMessage());
	}

	/// Exit the program logging a one-line message
	public static void exit(int n, String s) {
		DRLog.log(1, s);
		System.exit(n);
	}

	/// Exit the program after identifying that a bug was encountered
	public static void abort(String s) {
		DRLog.log(1, s);
		// A fresh exception is built here only so the logged stack shows the call path that
		// reached abort.
		DRLog.logExceptionStack(1, new Exception());
		System.exit(1);
	}

	/// Exit the program after identifying that a bug was encountered
	public static void abort(Exception e, String s) {
		DRLog.logExceptionAndStack(1, e, s);
		System.exit(1);
	}

	/// Make an assertion about the program
	public static void assert_(boolean b, String s) {
		if (!b)  {
			// A false assertion counts as a bug: it logs the message and a stack, then exits with
			// status 1.
			abort(s);
		}
	}


	/**
	 * Only logs at priority 5 and never throws or exits. Counts above the maximum trigger it; with
	 * a maximum of 32, a count of 33 logs and 32 does not. System.gc() gives finalize-based
	 * counters a chance to drop before the second check, but the JVM may ignore it.
	 */
	public static void checkObjectCount(
		AtomicInteger objectCount, int maxObjectCount, 
		String className)
	{
		if (objectCount.get() > maxObjectCount) {
			DRLog.log(
				5, 
				"Class " + className + " has " + objectCount + 
				" objects, max is " +maxObjectCount
			);
			System.gc();
			if (objectCount.get() > maxObjectCount) {
				DRLog.log(5, "Even after garbage collection");
				DRLog.log(
					5, 
					"Class " + className + " has " + objectCount + 
					" objects, max is " + maxObjectCount
				);
			}
		}

	}

}
