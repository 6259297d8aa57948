package dr.sentryd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** Jobs 7 and 8: the daemon's built-in test modes, run on test cases
 * written here, with the configuration read from the local stand-in. */
public class BuiltInTestsTest {

	private StandIns standIns = null;

	@After
	public void stop() throws Exception {
		standIns.close();
	}

	/** A test case whose two addresses act alike. */
	private void testCase(String directory, int index, String name, String connect,
			String sql, String status, String expected, String eventType, String crsState)
			throws Exception {
		// Both addresses get the same connect, SQL and status actions, so the result is the same
		// whichever address the daemon tries first.
		testCase(directory, index, name, expected, eventType, crsState,
				action(0, connect, sql, status) + action(1, connect, sql, status));
	}

	/** A test case with the address actions given. */
	private void testCase(String directory, int index, String name, String expected,
			String eventType, String crsState, String actions) throws Exception {
		// mkdir returns false once the directory exists, as it does from the second case of a test
		// on; that result is ignored.
		new File(standIns.dir, directory).mkdir();
		// The file is named after the case, so two cases with one name would share a file; for
		// example, case 4 "down" becomes clusterStatusTests/down.mof.
		standIns.write(directory + "/" + name + ".mof",
				"instance of Test { index = " + index + "; name = \"" + name + "\";"
				+ " description = \"" + name + "\"; };\n"
				+ "instance of ExpectedResult { status = \"" + expected + "\";"
				+ " eventType = \"" + eventType + "\"; crsState = \"" + crsState + "\"; };\n"
				+ actions);
	}

	/**
	 * authenAction is always "succeed"; connectAction and sqlAction pick how the address behaves,
	 * and status is the cluster status it reports.
	 */
	private static String action(int index, String connect, String sql, String status) {
		return "instance of AddressAction { index = " + index + "; connectAction = \"" + connect
				+ "\"; authenAction = \"succeed\"; sqlAction = \"" + sql + "\"; status = \""
				+ status + "\"; id = \"x\"; };\n";
	}

	/** Run the daemon on a test directory; return what it printed. */
	private String run(String directory) throws Exception {
		standIns.startServer(StandIns.LOCAL, standIns.sample("local.mof"));
		Process daemon = standIns.startDaemon(Arrays.asList("DRSENTRYDTESTDIR="
				+ new File(standIns.dir, directory).getPath()), "-1");
		// The test modes must end the daemon by itself with exit code 0; exitCode fails the test
		// if it has not exited within 30 s.
		assertEquals(0, StandIns.exitCode(daemon));
		// Each test starts one daemon from a new StandIns, so its output is always the first run's
		// file.
		return standIns.output("daemon1.out");
	}

	@Test
	public void clusterStatusTestsReportEachCase() throws Exception {
		standIns = new StandIns();
		String dir = "clusterStatusTests";
		testCase(dir, 1, "refused", "IOException", "succeed", "up", "unreachable", "", "");
		testCase(dir, 2, "hanging", "succeed", "hang", "up", "unreachable", "", "");
		testCase(dir, 3, "cmexception", "succeed", "CMException", "up", "error", "", "");
		testCase(dir, 4, "down", "succeed", "succeed", "down", "down", "", "");
		// A remote status of "reforming" is expected to be reported as "up".
		testCase(dir, 5, "up", "succeed", "succeed", "reforming", "up", "", "");
		// This case fails on purpose, which gives the 5 passes and 1 failures in the log summary
		// checked below.
		testCase(dir, 6, "wrong", "succeed", "succeed", "up", "down", "", "");
		assertEquals("Test refused has index 0\nTest hanging has index 1\n"
				+ "Test cmexception has index 2\nTest down has index 3\n"
				+ "Test up has index 4\nTest wrong has index 5\n"
				+ "Test \"refused\" (1) passed\nTest \"hanging\" (2) passed\n"
				+ "Test \"cmexception\" (3) passed\nTest \"down\" (4) passed\n"
				+ "Test \"up\" (5) passed\n"
				+ "Test \"wrong\" (6) FAILED:  expected down, got up\n", run(dir));
		assertTrue(standIns.logText().contains(
				"Sentry Daemon tests had 5 passes and 1 failures."));
	}

	@Test
	public void eachCaseNumbersTheAddressesItUsesFromZero() throws Exception {
		standIns = new StandIns();
		String dir = "clusterStatusTests";
		// the address the daemon first connects to hangs; the other answers and is kept
		testCase(dir, 1, "second", "up", "", "",
				action(0, "hang", "succeed", "up") + action(1, "succeed", "succeed", "up"));
		// only the kept address is queried: it is address 0 of this case
		testCase(dir, 2, "kept", "up", "", "", action(0, "succeed", "succeed", "up"));
		assertEquals("Test second has index 0\nTest kept has index 1\n"
				+ "Test \"second\" (1) passed\nTest \"kept\" (2) passed\n", run(dir));
	}

	@Test
	public void notificationTestsCheckEventAndRecoveryState() throws Exception {
		standIns = new StandIns();
		String dir = "notificationTests";
		testCase(dir, 1, "change", "succeed", "succeed", "up", "up", "DRStatusEvent", "primaryEnabled");
		testCase(dir, 2, "unchanged", "succeed", "succeed", "up", "up", "", "primaryEnabled");
		assertEquals("Test change has index 0\nTest unchanged has index 1\n"
				+ "Test \"change\" (1) passed\nTest \"unchanged\" (2) passed\n", run(dir));
	}

}
