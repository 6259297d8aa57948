package dr.sentryd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** Job 6: a restarted daemon takes up the saved status; -R makes it exit
 * to be restarted. */
public class RestartTest {

	private StandIns standIns = null;

	@After
	public void stop() throws Exception {
		standIns.close();
	}

	private int statusEvents() throws Exception {
		return standIns.sql(StandIns.LOCAL, "select * from DRStatusEvent").size();
	}

	private Object westFirstFound() throws Exception {
		return standIns.local("select timeClusterStatusFirstFound from"
				+ " DRContinentalClusterClusterContainment where id = \"cc-c2\"",
				"timeClusterStatusFirstFound");
	}

	private Object lastSeen() throws Exception {
		return standIns.local("select timeClusterStatusLastSeen from"
				+ " DRContinentalClusterClusterContainment where id = \"cc-c2\"",
				"timeClusterStatusLastSeen");
	}

	/** Wait until the daemon records west's status again. */
	private void nextPoll() throws Exception {
		Object seen = lastSeen();
		StandIns.waitFor("a poll", 20000, () -> !seen.equals(lastSeen()));
	}

	/** Run a daemon logging at TRACE for two polls. */
	private void runTwoPolls(String... options) throws Exception {
		// The daemon is killed after the second poll, so the saved status is the one that poll
		// recorded.
		Process daemon = standIns.startDaemon(Arrays.asList("DR_LOG_CATEGORY=TRACE"), options);
		nextPoll();
		nextPoll();
		daemon.destroy();
		daemon.waitFor();
	}

	@Test
	public void restartTakesUpTheSavedStatusAndRestartIntervalExits() throws Exception {
		standIns = new StandIns();
		// west is also the primary of a recovery connection to another cluster
		standIns.startSample(standIns.write("local.mof",
				"instance of DRClusterRecoveryConnection { id = \"r0\"; objectId1 = \"c2\";"
				+ " objectId2 = \"c3\"; status = \"primaryFailed\"; lastKnownStatus = \"primaryFailed\"; };\n"
				+ new String(Files.readAllBytes(standIns.sample("local.mof").toPath()))));
		runTwoPolls("-1");
		int events = statusEvents();
		Object firstFound = westFirstFound();

		runTwoPolls();
		String log = standIns.logText();
		assertTrue(log.contains("Using saved cluster status up"));
		assertTrue(log.contains("Using saved recovery status primaryEnabled"));
		// Same event count and same first-found time: the restarted daemon took up the saved
		// status rather than finding it again.
		assertEquals(events, statusEvents());
		assertEquals(firstFound, westFirstFound());
		assertEquals("primaryEnabled", standIns.local("select status from"
				+ " DRClusterRecoveryConnection where id = \"r1\"", "status"));

		// "-R 0:0": exit 0 after the first poll, unless the workaround is off
		assertEquals(0, StandIns.exitCode(standIns.startDaemon("-R 0:0")));
		// With the workaround off, the same option must leave the daemon running through two
		// polls.
		Process kept = standIns.startDaemon(Arrays.asList("SENTRYD_MEMLEAK_WORKAROUND=FALSE"), "-R 0:0");
		nextPoll();
		nextPoll();
		assertTrue(kept.isAlive());
	}

	@Test
	public void anExpiredSavedStatusIsNotTakenUp() throws Exception {
		standIns = new StandIns();
		standIns.startSample();
		// "-S 0": a saved status expires one poll interval after it was seen
		runTwoPolls("-1", "-S 0");
		int events = statusEvents();
		// With QUERY_INTERVAL 3000 this sleeps 3500 ms, past the one interval that "-S 0" allows.
		Thread.sleep(StandIns.QUERY_INTERVAL + 500);
		standIns.startDaemon(Arrays.asList("DR_LOG_CATEGORY=TRACE"));
		nextPoll();
		assertTrue(standIns.logText().contains("Saved cluster status has expired"));
		// The expired status is found again, so a new status event is inserted.
		StandIns.waitFor("a new status event", 10000, () -> statusEvents() > events);
	}

}
