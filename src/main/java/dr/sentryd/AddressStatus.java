/*
 * Runs one cluster status query over an existing connection on a thread started at construction,
 * and reports the result to the ClusterAddress. Raw statuses up and reforming are reported as up,
 * and starting and down as down; an empty result, a missing status or any other value gives
 * queryError. I/O failures give queryFailed and CM errors give queryError. A runtime error exits
 * the program unless the query was aborted, and any other exception aborts it. abort() can cancel
 * at any point: the thread checks the flag under the cluster mutex before reporting, and whichever
 * side sees the connection free after the abort disconnects it.
 */
package dr.sentryd;

import com.hp.cmomc.CMBadSyntaxException;
import com.hp.cmomc.CMConnection;
import com.hp.cmomc.CMException;
import com.hp.cmomc.CMInstanceTable;
import com.hp.cmomc.CMObjectExistsException;
import com.hp.cmomc.CMObjectNotFoundException;
import com.hp.cmomc.CMTransactionConflictException;
import com.hp.cmomc.CMUnsetQueryVariableException;

import dr.common.DRLog;
import dr.common.Mutex;
import dr.common.Program;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class AddressStatus implements Runnable {

	private ClusterAddress clusterAddress;  ///< The address to get status from
	private boolean aborted;                ///< We are to stop what we are doing
	private CMConnection connection;        ///< Connection to query through
	/**
	 * True from construction until run() finishes; while it is true, abort() leaves the disconnect
	 * to run().
	 */
	private boolean isConnectionUsed;       ///< The connection is in use by the query

	// Used to detect memory leaks
	private static AtomicInteger objectCount = new AtomicInteger(0);
	private static final int MAXCONCURRENTOBJECTS = 32;

	private Thread thread_;
	public Thread thread() { return thread_; }
	public void thread(Thread arg) { thread_ = arg; }

	/// Instantiate an AddressStatus object
	public AddressStatus(
		ClusterAddress clusterAddress, CMConnection connection
	) {
		initialize(clusterAddress, connection);
	}

	/// Initialize an AddressStatus object
	private void initialize(
		ClusterAddress clusterAddress, CMConnection connection
	) {
		// Counted here and uncounted in finalize; more than 32 uncollected instances makes
		// checkObjectCount log a warning.
		objectCount.incrementAndGet();
		Program.checkObjectCount(
			objectCount, MAXCONCURRENTOBJECTS, "AddressStatus"
		);

		DRLog.log(6, "initializing address status query to " +
			clusterAddress.getAddress()
		);

		this.clusterAddress = clusterAddress;
		aborted = false;
		this.connection = connection;
		// Set before the thread starts so an abort() arriving at once never disconnects a
		// connection the query may still use.
		isConnectionUsed = true;

		thread(new Thread(this));
		thread().start();
	}

	/// Required when trying to detect memory leaks
	protected void finalize() throws Throwable {
		objectCount.decrementAndGet();
	}

	/// Because this AddressStatus object is executed as a separate
	///   thread, the result of the query is notified this way.
	public void run() {
		Mutex mutex = clusterAddress.getCluster().getMutex();
		mutex.lock();
		// Aborted before starting. This check sits outside the try, so the mutex has to be
		// released by hand.
		if (aborted) {
			DRLog.log(6, "Address status query to " + 
			clusterAddress.getAddress() + " aborted early");
			mutex.unlock();
			return;
		}

		try {
			// Released for the blocking query; each handled path relocks before reporting, and
			// finally unlocks.
			mutex.unlock();
			DRLog.log(5, 
				"Querying status of cluster " + clusterAddress.getCluster().getName() + 
				" through address " + clusterAddress.getAddress()
			);

			CMInstanceTable table;

			try {
				table = clusterAddress.runClusterStatusQuery();
			}
			catch (RuntimeException e) {
				mutex.lock();
				if (aborted) {
					DRLog.log(5, "Aborted query hit runtime exception");
					DRLog.logException(5, e);
				}
				else {
					Program.exit(1, e, "Runtime exception hit during query");
				}
				return;
			}

			// Held from here until finally, covering the aborted check and the notification to
			// clusterAddress.
			mutex.lock();
			if (aborted) {
				DRLog.log(6, 
					"Status query to address " + clusterAddress.getAddress() + 
					" aborted after query succes"
				);
				return;
			}

			// No rows means the address does not know this cluster.
			if (table.size() == 0) {
				DRLog.log(2, "Cannot find cluster " + 
						  clusterAddress.getCluster().getName() +
						  " at address " + 
						  clusterAddress.getAddress()
				);
				clusterAddress.queryError();
				return;
			}

			String rawClusterStatus = (String) table.get("status");
			if (rawClusterStatus == null) {
				DRLog.log(2, "No status from query to address " +
						  clusterAddress.getAddress()
				);
				clusterAddress.queryError();
				return;
			}

			DRLog.log(5, 
				"Query of cluster at address " + clusterAddress.getAddress() + 
				" got raw status of " + rawClusterStatus
			);
			// For example, reforming reports up and starting reports down; any other text is
			// logged at priority 2 and reports queryError.
			if (rawClusterStatus.equals("up") || 
				rawClusterStatus.equals("reforming"))
			{
				clusterAddress.queryDone("up");
			} else if (
				rawClusterStatus.equals("starting") || 
				rawClusterStatus.equals("down"))
			{
				clusterAddress.queryDone("down");
			} else {
				DRLog.log(2,
					"Bad cluster status " + rawClusterStatus +
					" for cluster " + clusterAddress.getCluster().getName() +
					" from address " + clusterAddress.getAddress()
				);
				clusterAddress.queryError();
			}
			// Returning runs finally, which frees the connection and releases the mutex.
			return;

		}
		catch (CMBadSyntaxException e) {
			mutex.lock();
			if (aborted) {
				DRLog.log(6, 
					"Address status query to " + clusterAddress.getAddress() + 
					" aborted after bad syntax"
			 	);
				return;
			}
			DRLog.logException(2, e,
				"Error while querying address " + clusterAddress.getAddress()
			);
	  		clusterAddress.queryError();
		}
		catch (CMUnsetQueryVariableException e) {
			mutex.lock();
			if (aborted) {
				DRLog.log(6, 
					"Address status query to " + clusterAddress.getAddress() + 
					" aborted after uqv"
			 	);
				return;
			}
			DRLog.logException(2, e,
				"Error while querying address " + clusterAddress.getAddress()
			);
	  		clusterAddress.queryError();
		}
		catch (IOException e) {
			mutex.lock();
			if (aborted) {
				DRLog.log(6, 
					"Address status query to " + clusterAddress.getAddress() + 
					" aborted after IOExcept"
			 	);
				return;
			}
			DRLog.logException(4, e,
				"Error while querying address " + clusterAddress.getAddress()
			);
	  		clusterAddress.queryFailed();
		}
		catch (CMException e) {
			mutex.lock();
			if (aborted) {
				DRLog.log(6, 
					"Address status query to " + clusterAddress.getAddress() + 
					" aborted after CMExcept"
			 	);
				return;
			}
			DRLog.logException(2, e,
				"Error while querying address " + clusterAddress.getAddress()
			);
	  		clusterAddress.queryError();
		}
		catch (CMObjectNotFoundException e) {
			mutex.lock();
			if (aborted) {
				DRLog.log(6, 
					"Address status query to " + clusterAddress.getAddress() + 
					" aborted after ONF"
			 	);
				return;
			}
			DRLog.logException(2, e,
				"Error while querying address " + clusterAddress.getAddress()
			);
	  		clusterAddress.queryError();
		}
		catch (CMObjectExistsException e) {
			mutex.lock();
			if (aborted) {
				DRLog.log(6, 
					"Address status query to " + clusterAddress.getAddress() + 
					" aborted after OEE"
			 	);
				return;
			}
			DRLog.logException(2, e,
				"Error while querying address " + clusterAddress.getAddress()
			);
	  		clusterAddress.queryError();
		}
		catch (CMTransactionConflictException e) {
			mutex.lock();
			if (aborted) {
				DRLog.log(6, 
					"Address status query to " + clusterAddress.getAddress() + 
					" aborted after TC"
			 	);
				return;
			}
			DRLog.logException(2, e,
				"Error while querying address " + clusterAddress.getAddress()
			);
	  		clusterAddress.queryError();
		}
		catch (InterruptedException e) {
			mutex.lock();
			if (aborted) {
				DRLog.log(6, 
					"Address status query to " + clusterAddress.getAddress() + 
					" aborted after interrupt"
			 	);
				return;
			}
			DRLog.logException(2, e,
				"Error while querying address " + clusterAddress.getAddress()
			);
	  		clusterAddress.queryError();
		}
		catch (Exception e) {
			Program.abort(e,
				"Unexpected exception while querying address " + 
				clusterAddress.getAddress()
			);
		}
		finally {
			// If abort() came during the query it skipped the disconnect, so the disconnect
			// happens here instead.
			isConnectionUsed = false;
			if (aborted && connection != null) {
				connection.disconnect();
				connection = null;
			}
			mutex.unlock();
			thread(null);
		}

	}

	/// Abort (request that we stop) needed work on this object.
	public void abort() {
		DRLog.log(5, 
			"Aborting cluster status query to " + clusterAddress.getAddress()
		);

		// If run() is done with the connection, it is disconnected now; otherwise the finally
		// block in run() does it.
		aborted = true;
		if (!isConnectionUsed && connection != null) {
			connection.disconnect();
			connection = null;
		}
	}

}
