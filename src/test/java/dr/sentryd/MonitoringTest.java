package dr.sentryd;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Job 3: polling the remote cluster through its addresses and recording
 * its status. */
public class MonitoringTest {

	private StandIns standIns = null;

	@After
	public void stop() throws Exception {
		standIns.close();
	}

	private void remoteStatus(String address, String status) throws Exception {
		standIns.sql(address, "update SGCluster set status = \"" + status + "\"");
	}

	private Object lastUpdateTime() throws Exception {
		return standIns.local("select lastUpdateTime from DRSentryDaemon", "lastUpdateTime");
	}

	@Test
	public void remoteStatusIsMappedAndRecordedThroughAnAddressThatAnswers()
			throws Exception {
		standIns = new StandIns();
		// the first address of west is down, the second one answers
		String second = StandIns.REMOTES[1];
		standIns.startServer(StandIns.LOCAL, standIns.sample("local.mof"));
		// REMOTES[0] is never started, so the daemon's first address refuses and the second must
		// be used.
		standIns.startServer(second, standIns.sample("node3.mof"));
		standIns.startDaemon("-1");
		standIns.waitForWest("up");

		Object firstUpdate = lastUpdateTime();
		// Waits past one more poll so the status changes below are seen by later polls.
		StandIns.waitFor("the next poll", 10000, () -> !firstUpdate.equals(lastUpdateTime()));

		// Remote statuses map to west's status: starting gives down, reforming up, down down, and
		// halted error with a log line.
		remoteStatus(second, "starting");
		standIns.waitForWest("down");
		remoteStatus(second, "reforming");
		standIns.waitForWest("up");
		remoteStatus(second, "down");
		standIns.waitForWest("down");
		remoteStatus(second, "halted");
		standIns.waitForWest("error");
		assertTrue(standIns.logText().contains("Bad cluster status halted for cluster west"));

		// no node answers: unreachable once the query has timed out
		standIns.stopServer(second);
		standIns.waitForWest("unreachable");
	}

}
