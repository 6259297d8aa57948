/*
 * Drives each monitored-state class directly through newStatus, statusTimeout and statusFailure
 * and checks what is returned: by state name through getState, or by identity with assertSame
 * where the call must leave the state as it was.
 */
package dr.sentryd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/** The monitored-state machine behind the recovery state of job 5. */
public class MonitoredStateTest {

	/**
	 * DR_LOG_FILE points at a fresh temporary file, set once before any test builds a state
	 * object.
	 */
	@BeforeClass
	public static void log() throws Exception {
		System.setProperty("DR_LOG_FILE", File.createTempFile("states", ".log").getPath());
	}

	@Test
	public void unmonitoredStartsFromTheFirstStatusTimeoutOrAlarm() {
		assertEquals("enabled", new UnmonitoredMonitoredState().newStatus("down").getState());
		assertEquals("timed out", new UnmonitoredMonitoredState().statusTimeout("unreachable").getState());
		// A timeout for "error" leaves an unmonitored item enabled, while one for "unreachable"
		// makes it timed out.
		assertEquals("enabled", new UnmonitoredMonitoredState().statusTimeout("error").getState());
		assertEquals("failed", new UnmonitoredMonitoredState().statusFailure("down").getState());
	}

	@Test
	public void enabledTimesOutOrFailsOnlyForDownAndUnreachable() {
		MonitoredState enabled = new EnabledMonitoredState();
		assertSame(enabled, enabled.newStatus("unreachable"));
		assertEquals("timed out", enabled.statusTimeout("down").getState());
		assertSame(enabled, enabled.statusTimeout("error"));
		assertEquals("failed", enabled.statusFailure("unreachable").getState());
	}

	@Test
	public void onlyUpEndsTimedOutAndFailed() {
		MonitoredState timedOut = new TimedOutMonitoredState();
		assertSame(timedOut, timedOut.newStatus("error"));
		assertSame(timedOut, timedOut.statusTimeout("down"));
		assertEquals("failed", timedOut.statusFailure("down").getState());
		assertEquals("enabled", timedOut.newStatus("up").getState());

		MonitoredState failed = new FailedMonitoredState();
		assertSame(failed, failed.newStatus("down"));
		assertSame(failed, failed.statusFailure("unreachable"));
		assertEquals("enabled", failed.newStatus("up").getState());
		// A timeout reporting "up" also returns a failed state to enabled.
		assertEquals("enabled", failed.statusTimeout("up").getState());
	}

}
