/*
 * Makes one attempt to open and authenticate a CMConnection to a cluster address, then reports the
 * outcome back to that ClusterAddress. The attempt runs on a thread started at construction. The
 * cluster's mutex is held while the destroyed flag or the connection field is read or handed on,
 * and it is released around the blocking connect. destruct() cancels an attempt: the thread checks
 * the flag after each relock and then returns without notifying the address. A static counter of
 * live instances logs a warning when more than 32 exist.
 */
package dr.sentryd;

import com.hp.cmomc.CMBadProtocolException;
import com.hp.cmomc.CMConnection;
import com.hp.cmomc.CMException;
import com.hp.cmomc.CMHostBasedAuthenProvider;
import com.hp.cmomc.TestCMConnection;

import dr.common.DRLog;
import dr.common.Mutex;
import dr.common.Program;
import dr.test.TestDriver;

import java.io.IOException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicInteger;

public class AddressConnection implements Runnable {

	private ClusterAddress clusterAddress;
	private CMConnection connection;
	/**
	 * Set by destruct(). Once it is true, run() reports nothing to clusterAddress and disconnects
	 * any connection it made.
	 */
	private boolean destroyed;
	/**
	 * Milliseconds that run() sleeps before connecting; zero or less skips the sleep.
	 */
	private int delay;

	// Used to detect memory leaks
	private static AtomicInteger objectCount = new AtomicInteger(0);
	private static final int MAXCONCURRENTOBJECTS = 32;

	private Thread thread_;
	private Thread thread() { return thread_; }
	private void thread(Thread arg) { thread_ = arg; }

	/// Create an address connection object
	public AddressConnection(ClusterAddress clusterAddress) {
		initialize(clusterAddress, 0);
	}

	/// Create an address connection object
	public AddressConnection(ClusterAddress clusterAddress, int delay) {
		initialize(clusterAddress, delay);
	}

	/// Create an address connection object
	private void initialize(ClusterAddress clusterAddress, int delay) {
		// Counted here and uncounted in finalize, so the count exceeds 32 only when that many
		// instances are still unreclaimed.
		objectCount.incrementAndGet();
		Program.checkObjectCount(
			objectCount, MAXCONCURRENTOBJECTS, "AddressConnection"
		);

		this.clusterAddress = clusterAddress;
		connection = null;

		destroyed = false;
		thread(new Thread(this));

		// Assigned before start() because the new thread reads delay at once.
		this.delay = delay;
		thread().start();

		DRLog.log(5, 
			"Started connection to " + this.clusterAddress.getAddress()
		);
	}

	/// Required when trying to detect memory leaks
	protected void finalize() throws Throwable {
		objectCount.decrementAndGet();
	}

	/// Try to create a connection to the cluster address.  If we succeed,
	/// go ahead and get authenticated.  If any errors occur, notify the
	/// cluster address of what happened and what we are doing about it
	public void run() {
		// This local shadows the field, which is set only under the mutex so that destruct() can
		// see and disconnect it.
		CMConnection connection = null;

		if (delay > 0) {
			try {
				Thread.sleep(delay);
			}
			catch (InterruptedException e) {
				Program.abort("Abruptly awakened during connect delay");
			}
		}

		Mutex mutex = clusterAddress.getCluster().getMutex();
		mutex.lock();
		DRLog.log(6, 
			"Starting address connection " + clusterAddress.getAddress()
		);

		try {
			String probePort = System.getProperty("PROBE_PORT");

			String address;
			// With PROBE_PORT set to 5000, the address host becomes host:5000.
			if (probePort == null) {
				address = clusterAddress.getAddress();
			}
			else {
				address = clusterAddress.getAddress() + 
						  ":" + probePort;
			}

			DRLog.log(6, "Connecting to " + address);

			// Returning here still passes through finally, which releases the mutex.
			if (destroyed) {
				return;
			}
			// Unlocked while connecting and authenticating so these blocking calls do not hold up
			// other users of the cluster mutex.
			mutex.unlock();
			if (TestDriver.instance().getTesting()) {
				connection = new TestCMConnection(address);
			}
			else {
				connection = new CMConnection(address);
			}
			connection.getAuthentication(new CMHostBasedAuthenProvider());

			DRLog.log(5, 
				"Connection to " + clusterAddress.getAddress() + " completed"
			);

			// Give connection object to address
			mutex.lock();
			this.connection = connection;

			// destruct() may have run while the mutex was unlocked; in that case the finally block
			// disconnects the new connection.
			if (destroyed) {
				return;
			}

			clusterAddress.connectionDone(this.connection);
		}
		catch (UnknownHostException e) {
			mutex.lock();
			this.connection = connection;
			if (destroyed) {
				return;
			}
			if (connection != null) {
				connection.disconnect();
			}
			DRLog.logException(4, e, 
				"Error connecting to address " + clusterAddress.getAddress()
			);
			clusterAddress.connectionError();
		}
		catch (NoRouteToHostException e) {
			mutex.lock();
			this.connection = connection;
			if (destroyed) {
				return;
			}
			if (connection != null) {
				connection.disconnect();
			}
			DRLog.logException(4, e, 
				"Error connecting to " + clusterAddress.getAddress()
			);
			clusterAddress.connectionTimedOut();
		}
		catch (IOException e) {
			mutex.lock();
			this.connection = connection;
			if (destroyed) {
				return;
			}
			if (connection != null) {
				connection.disconnect();
			}
			DRLog.logException(4, e, 
				"Error connecting to " + clusterAddress.getAddress()
			);
			clusterAddress.connectionFailed();
		}
		catch (CMBadProtocolException e) {
			mutex.lock();
			this.connection = connection;
			if (destroyed) {
				return;
			}
			if (connection != null) {
				connection.disconnect();
			}
			DRLog.logException(2, e, 
				"Error connecting to " + clusterAddress.getAddress()
			);
			clusterAddress.connectionError();
		}
		catch (InterruptedException e) {
			mutex.lock();
			this.connection = connection;
			if (destroyed) {
				return;
			}
			if (connection != null) {
				connection.disconnect();
			}
			DRLog.logException(2, e, 
				"Error connecting to " + clusterAddress.getAddress()
			);
			clusterAddress.connectionError();
		}
		catch (CMException e) {
			mutex.lock();
			this.connection = connection;
			if (destroyed) {
				return;
			}
			if (connection != null) {
				connection.disconnect();
			}
			DRLog.logException(2, e, 
				"Error connecting to " + clusterAddress.getAddress()
			);
			clusterAddress.connectionError();
		}
		catch (Exception e) {
			Program.abort(e, 
				"Unexpected exception while connecting to " +
				clusterAddress.getAddress()
			);
		}
		finally {
			// a connection made after destruct() is not handed on
			if (destroyed && connection != null) {
				connection.disconnect();
			}
			// Cleared before unlocking so a later destruct() finds no connection to disconnect.
			this.connection = null;
			mutex.unlock();
			thread(null);
		}
	}

	public void destruct() {
		DRLog.log(5, 
			"Aborting connection attempt to address " + 
			clusterAddress.getAddress()
		);
		destroyed = true;
		if (connection != null) {
			connection.disconnect();
		}
	}

}
