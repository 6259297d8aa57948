package dr.sentryd;

import static org.junit.Assert.assertEquals;

import com.hp.cmomc.CMInstanceTable;
import com.hp.cmomc.OMServer;

import dr.common.LocalOM;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The status timer's timeouts (job 4): the time a status has lasted is
 * rounded up to whole 5 s, and each timeout is issued once, oldest first.
 * Its events go to a stand-in local object manager run in this process. */
public class StatusTimerTest {

	/**
	 * The time in milliseconds at which the status was first found; each added time is an offset
	 * from it.
	 */
	private static final long FOUND = 1000000;

	private List<String> calls = new ArrayList<String>();

	private MonitoredItem item = new MonitoredItem() {
		public void newStatus(String status, long time) { calls.add("new " + status); }
		public void statusTimeout(String status, long time) { calls.add("alert " + status); }
		public void statusFailure(String status, long time) { calls.add("alarm " + status); }
		public void statusUpdate(String status, long time) { calls.add("update " + status); }
		public String getStatus() { return null; }
		public long getTimeStatusFirstFound() { return 0; }
		public long getTimeStatusLastSeen() { return 0; }
		public String getMonitoredItemName() { return "Cluster west"; }
	};

	@BeforeClass
	public static void localObjectManager() throws Exception {
		File dir = Files.createTempDirectory("timer").toFile();
		File mof = new File(dir, "local.mof");
		Files.write(mof.toPath(), ("instance of DRStatusTimeoutCondition { id = \"t1\";"
				+ " statusValue = \"down\"; timeout = 5; recoveryEnabled = false; };\n"
				+ "instance of DRStatusTimeoutCondition { id = \"t2\";"
				+ " statusValue = \"down\"; timeout = 10; recoveryEnabled = true; };\n"
				+ "instance of DRStatusTimeoutCondition { id = \"t3\";"
				+ " statusValue = \"up\"; timeout = 5; recoveryEnabled = false; };\n").getBytes());
		ServerSocket socket = new ServerSocket(0);
		String port = "" + socket.getLocalPort();
		socket.close();
		System.setProperty("DR_LOG_FILE", new File(dir, "sentryd.log").getPath());
		System.setProperty("PROBE_PORT", port);
		Thread server = new Thread(() -> {
			try {
				OMServer.main(new String[] { StandIns.LOCAL, port, mof.getPath() });
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// A daemon thread, so the running server does not keep the test JVM alive after the tests.
		server.setDaemon(true);
		server.start();
		// OMServer.main blocks on its own thread, so readiness is shown only by the port accepting
		// a connection.
		StandIns.waitFor("the local stand-in", 10000, () -> {
			try (Socket probe = new Socket(StandIns.LOCAL, Integer.parseInt(port))) {
				return true;
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Before
	public void clear() {
		calls.clear();
	}

	private StatusTimer downTimer() {
		CMInstanceTable timeouts = LocalOM.instance().runSQL("select * from DRStatusTimeoutCondition");
		// The same timeout table is passed twice, and the timer watches the status "down".
		StatusTimer timer = new StatusTimer("down", null, item, timeouts, timeouts);
		timer.setTimeStatusFound(FOUND);
		return timer;
	}

	private int conditionMet(String id) {
		return LocalOM.instance().runSQL("select * from DRConditionMetEvent where source = \""
				+ id + "\"").size();
	}

	@Test
	public void eachTimeoutIsIssuedOnceWhenTheRoundedTimeReachesIt() {
		int alerts = conditionMet("t1");
		int alarms = conditionMet("t2");
		StatusTimer timer = downTimer();
		timer.startTimer();
		timer.addTime(FOUND + 1);       // rounds to 5 s: the alert
		timer.addTime(FOUND + 5000);    // still 5 s: nothing new
		timer.addTime(FOUND + 5001);    // rounds to 10 s: the alarm
		timer.addTime(FOUND + 60000);
		assertEquals(Arrays.asList("new down", "update down", "alert down",
				"update down", "alarm down", "update down"), calls);
		assertEquals(alerts + 1, conditionMet("t1"));
		assertEquals(alarms + 1, conditionMet("t2"));
		// t3 watches "up", so no "down" timer ever meets it, however long the status lasts.
		assertEquals(0, conditionMet("t3"));
	}

	@Test
	public void aTimerWithoutAMonitoredItemStillIssuesItsTimeouts() {
		int alerts = conditionMet("t1");
		// downTimer then passes a null item; the events are still written to the object manager.
		item = null;
		StatusTimer timer = downTimer();
		timer.startTimer();
		timer.addTime(FOUND + 1);
		assertEquals(alerts + 1, conditionMet("t1"));
	}

	@Test
	public void aLateCheckIssuesEveryPassedTimeoutOldestFirst() {
		StatusTimer timer = downTimer();
		timer.startTimer();
		// 9000 ms rounds up to 10 s, passing both the 5 s and the 10 s timeouts in one check; the
		// alert is issued before the alarm.
		timer.addTime(FOUND + 9000);
		assertEquals(Arrays.asList("new down", "update down", "alert down", "alarm down"), calls);
	}

	@Test
	public void aTimerTakenUpAtARestartSkipsTheTimeoutsAlreadyPassed() {
		StatusTimer timer = downTimer();
		// No startTimer call, so no "new" or "update" is recorded; 7000 ms lies past the 5 s
		// timeout, leaving only the 10 s alarm when 9000 ms rounds up to 10 s.
		timer.setCurrentTimeout(7000);
		timer.addTime(FOUND + 9000);
		assertEquals(Arrays.asList("alarm down"), calls);
	}

}
