package dr.sentryd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.hp.cmomc.CMInstanceTable;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/** Jobs 1 and 2: the version command, and the daemon's start-up. */
public class StartupTest {

	private StandIns standIns;

	@After
	public void stop() throws Exception {
		if (standIns != null) {
			standIns.close();
		}
	}

	@Test
	public void versionPrintsTheReleaseAndExitsZero() throws Exception {
		File out = File.createTempFile("version", ".out");
		Process version = new ProcessBuilder(StandIns.JAVA, "-cp", StandIns.CLASSES,
				"com.hp.whatstring.Version").redirectOutput(out).start();
		assertTrue(version.waitFor(30, TimeUnit.SECONDS));
		assertEquals(0, version.exitValue());
		String text = new String(Files.readAllBytes(out.toPath()));
		assertTrue(text, text.contains("Product Name: HP Continentalclusters Version: A.05.00"));
		assertTrue(text, text.contains("Continental Cluster sentryd"));
	}

	@Test
	public void startupRegistersTheDaemonAndMonitorsTheRemoteCluster() throws Exception {
		standIns = new StandIns();
		standIns.startSample();
		standIns.startDaemon("-1");
		standIns.waitForWest("up");

		CMInstanceTable daemons = standIns.sql(StandIns.LOCAL, "select * from DRSentryDaemon");
		assertEquals(1, daemons.size());
		// Both daemon registrations are checked for a dataVersion of 0.
		assertEquals(0, daemons.get("dataVersion"));
		assertNotNull(daemons.get("startTime"));
		assertNotNull(daemons.get("lastUpdateTime"));
		CMInstanceTable ems = standIns.sql(StandIns.LOCAL, "select * from DREmsMonitorDaemon");
		assertEquals(1, ems.size());
		assertEquals(0, ems.get("dataVersion"));
		// the local cluster has no watch request: nothing is recorded for it
		assertEquals("", standIns.local("select clusterStatus from"
				+ " DRContinentalClusterClusterContainment where id = \"cc-c1\"",
				"clusterStatus"));
	}

	@Test
	public void startupErrorsExitOne() throws Exception {
		standIns = new StandIns();
		// an unknown option: the usage, before the local OM is reached
		assertEquals(1, StandIns.exitCode(standIns.startDaemon("-x")));
		assertTrue(standIns.logText().contains("Invalid option -x"));
		assertTrue(standIns.logText().contains("Valid options are:"));

		// a node outside any cluster
		standIns.startServer(StandIns.LOCAL, standIns.sample("local.mof", "instance of SGCluster"));
		// sample drops every line containing "instance of SGCluster", so the local data holds no
		// cluster.
		assertEquals(1, StandIns.exitCode(standIns.startDaemon("-1")));
		assertTrue(standIns.logText().contains("cmclsentryd must be run from a node in a cluster"));
		standIns.stopServer(StandIns.LOCAL);

		// a node where no continental cluster is applied
		standIns.startServer(StandIns.LOCAL,
				standIns.sample("local.mof", "instance of DRContinentalCluster {"));
		// The trailing brace in the dropped text keeps lines of classes whose names only begin
		// with DRContinentalCluster, such as DRContinentalClusterClusterContainment.
		assertEquals(1, StandIns.exitCode(standIns.startDaemon("-1")));
		// This message is looked for in the error output of the third daemon run.
		assertTrue(standIns.output("daemon3.err").contains("No continental cluster found on this node."));
		// The daemon exits here without having recorded a DREmsMonitorDaemon instance.
		assertEquals(0, standIns.sql(StandIns.LOCAL, "select * from DREmsMonitorDaemon").size());
	}

}
