package dr.sentryd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hp.cmomc.CMInstanceTable;

import org.junit.After;
import org.junit.Test;

/** Jobs 4 and 5: status events, the alert and alarm of the sample data,
 * and the recovery state they leave for cmrecovercl. */
public class AlertsTest {

	private StandIns standIns = null;

	@After
	public void stop() throws Exception {
		// Runs even when the test failed part way, so every process started so far is killed.
		standIns.close();
	}

	private CMInstanceTable events(String where) throws Exception {
		// The condition is appended as is, so callers put quotes around string values themselves.
		return standIns.sql(StandIns.LOCAL, "select * from DRStatusEvent where " + where);
	}

	/** Status events are inserted after the status is recorded. */
	private void waitForEvents(String where) throws Exception {
		// Polls for up to 10 s; the event can appear a little after the status it reports.
		StandIns.waitFor(where, 10000, () -> events(where).size() > 0);
	}

	private long conditionMet(String condition) throws Exception {
		// Waits for exactly one event from this condition; a second event for the same source
		// keeps the wait from ending and fails the test.
		StandIns.waitFor(condition, 20000, () -> standIns.sql(StandIns.LOCAL,
				"select * from DRConditionMetEvent where source = \"" + condition + "\"").size() == 1);
		// The timestamp comes back as a string of milliseconds, comparable with
		// timeClusterStatusFirstFound.
		return Long.parseLong((String) standIns.local("select timestamp from"
				+ " DRConditionMetEvent where source = \"" + condition + "\"", "timestamp"));
	}

	@Test
	public void statusChangesInsertEventsAndAlertAndAlarmSetTheRecoveryState()
			throws Exception {
		standIns = new StandIns();
		standIns.startSample();
		standIns.startDaemon("-1");
		standIns.waitForWest("up");
		waitForEvents("currentValue = \"up\" and source = \"w1\"");
		assertEquals("primaryEnabled", standIns.recoveryState());

		// With both of west's addresses down, no node answers and west becomes unreachable.
		standIns.stopServer(StandIns.REMOTES[0]);
		standIns.stopServer(StandIns.REMOTES[1]);
		standIns.waitForWest("unreachable");
		long found = Long.parseLong((String) standIns.local("select timeClusterStatusFirstFound"
				+ " from DRContinentalClusterClusterContainment where id = \"cc-c2\"",
				"timeClusterStatusFirstFound"));
		waitForEvents("currentValue = \"unreachable\" and source = \"w1\"");
		assertEquals("primaryEnabled", standIns.recoveryState());

		// the 5 s alert: on a later poll than the one that found the status
		long alert = conditionMet("t1");
		// With QUERY_INTERVAL 3000 this needs at least 1500 ms between finding the status and the
		// alert.
		assertTrue(alert - found >= StandIns.QUERY_INTERVAL / 2);
		assertEquals("primaryTimedout", standIns.recoveryState());

		// the 10 s alarm, once the status has lasted more than 5 s
		long alarm = conditionMet("t2");
		assertTrue(alarm - found > 5000);
		assertEquals("primaryFailed", standIns.recoveryState());
		assertTrue(standIns.logText().contains("Recovery of cluster west to cluster east is now enabled"));
		// Stopping the servers must show up only as unreachable, never as down or error.
		assertEquals(0, events("currentValue = \"down\" or currentValue = \"error\"").size());
	}

}
