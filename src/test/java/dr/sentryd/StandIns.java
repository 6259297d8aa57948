package dr.sentryd;

import static org.junit.Assert.assertTrue;

import com.hp.cmomc.CMConnection;
import com.hp.cmomc.CMContext;
import com.hp.cmomc.CMInstanceTable;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Runs what the README runs: stand-in object managers (com.hp.cmomc.OMServer)
 * on loopback addresses sharing one free port, and the daemon in its own
 * java process with the README's settings, its log and output in a
 * temporary directory.  The local stand-in's data is read through a
 * CMConnection.
 */
class StandIns {

	static final String JAVA = System.getProperty("java.home") + "/bin/java";
	/**
	 * Relative to the working directory, so tests must run from the project root with the stubs
	 * compiled in.
	 */
	static final String CLASSES = new File("target/classes").getAbsolutePath();
	static final String LOCAL = "127.0.0.1";
	static final String[] REMOTES = { "127.0.0.2", "127.0.0.3" };
	/**
	 * Milliseconds; passed to the daemon, and the tests derive their waits from it.
	 */
	static final int QUERY_INTERVAL = 3000;

	final File dir;
	final int port;
	private Map<String, Process> servers = new HashMap<String, Process>();
	private List<Process> daemons = new ArrayList<Process>();
	private int runs = 0;

	StandIns() throws IOException {
		dir = Files.createTempDirectory("sentryd").toFile();
		ServerSocket socket = new ServerSocket(0);
		port = socket.getLocalPort();
		socket.close();
	}

	/** The sample MOF of stubs/mof with each line holding a text removed. */
	File sample(String name, String... without) throws IOException {
		StringBuilder text = new StringBuilder();
		// Read relative to the working directory. Whole lines are dropped, so an instance is
		// removed only if it sits on one line.
		for (String line : Files.readAllLines(new File("stubs/mof", name).toPath())) {
			boolean keep = true;
			for (String drop : without) {
				// A line is kept only if it contains none of the texts; with no texts every line
				// is kept.
				keep &= !line.contains(drop);
			}
			if (keep) {
				text.append(line).append('\n');
			}
		}
		// Written into dir under the same name, so a later sample of that name replaces the file.
		return write(name, text.toString());
	}

	File write(String name, String text) throws IOException {
		File file = new File(dir, name);
		// Uses the platform's default charset.
		Files.write(file.toPath(), text.getBytes());
		return file;
	}

	/** Start the stand-in object manager of an address; wait until it listens. */
	void startServer(String address, File mof) throws Exception {
		ProcessBuilder builder = new ProcessBuilder(JAVA, "-cp", CLASSES,
				"com.hp.cmomc.OMServer", address, "" + port, mof.getPath());
		builder.redirectErrorStream(true);
		builder.redirectOutput(new File(dir, "om-" + address + ".out"));
		servers.put(address, builder.start());
		// Ready once a connection is accepted; fails the test after 20 s.
		waitFor("stand-in at " + address, 20000, () -> {
			try (Socket socket = new Socket(address, port)) {
				return true;
			} catch (IOException e) {
				return false;
			}
		});
	}

	/** The sample data: local node and both remote nodes. */
	void startSample() throws Exception {
		startSample(sample("local.mof"));
	}

	/** The sample data with another local node's MOF. */
	void startSample(File localMof) throws Exception {
		startServer(LOCAL, localMof);
		startServer(REMOTES[0], sample("node2.mof"));
		startServer(REMOTES[1], sample("node3.mof"));
	}

	void stopServer(String address) throws Exception {
		// Removed so close() skips it; an address that was never started gives null here and a
		// NullPointerException.
		Process server = servers.remove(address);
		server.destroy();
		server.waitFor();
	}

	/** Start the daemon as the README does; options such as "-R 0:0" are
	 * one argument each.  Settings are pairs: "NAME=value". */
	Process startDaemon(List<String> settings, String... options) throws IOException {
		List<String> command = new ArrayList<String>();
		command.add(JAVA);
		command.add("-cp");
		command.add(CLASSES);
		command.add("-DPROBE_PORT=" + port);
		command.add("-DDR_LOG_FILE=" + log().getPath());
		command.add("-DQUERY_INTERVAL=" + QUERY_INTERVAL);
		command.add("-DSENTRYMINNOTIFYTIME=1000");
		for (String setting : settings) {
			command.add("-D" + setting);
		}
		command.add("dr.sentryd.Sentryd");
		for (String option : options) {
			command.add(option);
		}
		// Counts from 1, so the first daemon writes daemon1.out and the third writes daemon3.err.
		runs++;
		ProcessBuilder builder = new ProcessBuilder(command);
		builder.redirectOutput(new File(dir, "daemon" + runs + ".out"));
		builder.redirectError(new File(dir, "daemon" + runs + ".err"));
		Process daemon = builder.start();
		daemons.add(daemon);
		return daemon;
	}

	Process startDaemon(String... options) throws IOException {
		return startDaemon(new ArrayList<String>(), options);
	}

	/** Exit code of a daemon that is to end by itself. */
	static int exitCode(Process daemon) throws InterruptedException {
		// Fails the test if the daemon has not exited within 30 s.
		assertTrue("daemon did not exit", daemon.waitFor(30, TimeUnit.SECONDS));
		return daemon.exitValue();
	}

	File log() {
		return new File(dir, "sentryd.log");
	}

	String logText() throws IOException {
		// Gives an empty string while no daemon has written a log.
		return log().exists() ? new String(Files.readAllBytes(log().toPath())) : "";
	}

	/** What daemon run n (from 1) printed: "daemon<n>.out" or ".err". */
	String output(String file) throws IOException {
		return new String(Files.readAllBytes(new File(dir, file).toPath()));
	}

	/** Run a statement on the stand-in object manager of an address. */
	CMInstanceTable sql(String address, String statement) throws Exception {
		// A fresh connection for each statement, closed in finally even when the statement throws.
		CMConnection connection = new CMConnection(address + ":" + port);
		try {
			return new CMContext().execSQL(connection, statement);
		} finally {
			connection.disconnect();
		}
	}

	/** A property of the first instance a statement on the local stand-in selects. */
	Object local(String statement, String property) throws Exception {
		return sql(LOCAL, statement).get(property);
	}

	Object westStatus() throws Exception {
		return local("select clusterStatus from DRContinentalClusterClusterContainment"
				+ " where id = \"cc-c2\"", "clusterStatus");
	}

	Object recoveryState() throws Exception {
		// No where clause: the status of the first connection selected.
		return local("select status from DRClusterRecoveryConnection", "status");
	}

	static void waitFor(String what, long millis, Callable<Boolean> condition)
			throws Exception {
		long end = System.currentTimeMillis() + millis;
		// The condition is checked before any sleep, so a condition that already holds returns at
		// once; an exception from it ends the wait and fails the test.
		while (!condition.call()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}

	/** Wait until the west cluster's recorded status is the one given. */
	void waitForWest(String status) throws Exception {
		waitFor("west " + status, 20000, () -> status.equals(westStatus()));
	}

	void close() throws Exception {
		for (Process daemon : daemons) {
			// Daemons are killed before the servers they poll.
			daemon.destroyForcibly().waitFor();
		}
		for (Process server : servers.values()) {
			server.destroyForcibly().waitFor();
		}
	}

}
