/*
 * Tracks one network address of a cluster and runs status queries through it, one at a time.
 * queryClusterStatus either reuses an open connection or starts an AddressConnection;
 * connectionDone then issues an AddressStatus query. The connection and query handlers (queryDone,
 * queryError, queryFailed) report back to the owning Cluster through cluster.queryDone. The
 * querying flag and clusterStatus together hold the query's progress, with clusterStatus null
 * while a result is pending. completeClusterStatusQuery turns a missing or "failed" result into
 * "unreachable" and drops the connection on "error" or "unreachable".
 */
package dr.sentryd;

import com.hp.cmomc.CMBadSyntaxException;
import com.hp.cmomc.CMConnection;
import com.hp.cmomc.CMException;
import com.hp.cmomc.CMInstance;
import com.hp.cmomc.CMInstanceTable;
import com.hp.cmomc.CMObjectExistsException;
import com.hp.cmomc.CMObjectNotFoundException;
import com.hp.cmomc.CMTransactionConflictException;
import com.hp.cmomc.CMUnsetQueryVariableException;

import dr.common.DRLog;
import dr.common.Program;

import java.io.IOException;

public class ClusterAddress {

  /**
   * Null while a query is pending or after a cancel, otherwise a status string such as
   * "unreachable", "failed", "error" or the value passed to queryDone; getClusterStatus asserts it
   * is non-null.
   */
  private String clusterStatus;
  private String address;
  private Cluster cluster;
  private AddressConnection addressConnection;
  private AddressStatus addressStatus;
  /**
   * Open connection kept across queries so later queries skip the connect step; set by
   * connectionDone and cleared by deleteConnection.
   */
  private CMConnection connection;
  private ClusterStatusQuery clusterStatusQuery;
  /**
   * True from queryClusterStatus until queryDone, queryError, completeClusterStatusQuery or
   * cancelClusterStatusQuery; a second query while it is set fails the assertion in
   * queryClusterStatus.
   */
  private boolean querying;


  public ClusterAddress(CMInstance clusterAddressInstance, Cluster cluster) {
    initialize(clusterAddressInstance, cluster);
    System.gc();
  }


  private void initialize(CMInstance clusterAddressInstance, Cluster cluster) {
    DRLog.log(6, "Initializing address for cluster " + cluster.getName());
    // Starts as "unreachable", so an address that has never answered reports no reachable cluster.
    clusterStatus = "unreachable";
    address = (String) clusterAddressInstance.get("address");
    this.cluster = cluster;
    addressConnection = null;
    addressStatus = null;
    connection = null;
    querying = false;

    clusterStatusQuery = cluster.getQueryTimer().getClusterStatusQuery();
    DRLog.log(5, "Initialized address " + address + " for cluster " + cluster.getName());
  }


  public void queryClusterStatus() {
    DRLog.log(6, "Querying cluster status at address " + address);
    Program.assert_(! isQuerying(), "Query request while querying cluster");

    querying = true;
    // Null marks the result as pending; completeClusterStatusQuery treats a still-null status as a
    // timeout.
    clusterStatus = null;

    // With an existing connection the query is issued at once; otherwise connectionDone issues it
    // once the new connection is up.
    if (connection != null)
      query();
    else
      connect();
  }


  private void connect() {
    addressConnection = new AddressConnection(this);
  }


  private void connect(int timeout) {
    addressConnection = new AddressConnection(this, timeout);
  }


  private void query() {
    DRLog.log(6, "Issuing query from address " + address);
    addressStatus = new AddressStatus(this, connection);
  }


  public CMInstanceTable runClusterStatusQuery() throws CMBadSyntaxException, IOException, CMException, CMObjectNotFoundException, CMObjectExistsException,
      CMUnsetQueryVariableException, CMTransactionConflictException, InterruptedException {
    // Clears the connection's cache before each execution of the status select.
    clearCache();
    DRLog.log(6, getQueryString());
    return cluster.getContext().execSQL(connection, getQueryString());
  }


  /**
   * Ends the current query round. Example: after queryFailed set "failed", this reports
   * "unreachable" and deleteConnection also destroys the retry connector that queryFailed started;
   * an "up" result passes through unchanged and keeps the connection.
   */
  public String completeClusterStatusQuery() {
    if (clusterStatus == null || clusterStatus.equals("failed")) {
      DRLog.log(6, "Query to address " + address + " timed out");
      clusterStatus = "unreachable";
    }

    DRLog.log(5, "Address " + address + " shows cluster status as " + clusterStatus + " for cluster " + cluster.getName());

    // Lost the connection
    if (clusterStatus.equals("error") || clusterStatus.equals("unreachable")) deleteConnection();
    querying = false;
    return clusterStatus;
  }


  public void cancelClusterStatusQuery() {
    deleteConnection();
    querying = false;
    clusterStatus = null;
  }


  private void clearCache() throws IOException, CMException, InterruptedException {
    if (connection != null) {
      DRLog.log(6, "Clearing cache of OM at " + address);
      connection.clearCache();
    }
  }


  /**
   * An open connection is disconnected directly only when no AddressStatus holds it; otherwise the
   * AddressStatus is aborted instead. Any pending connector is destroyed as well.
   */
  private void deleteConnection() {
    DRLog.log(6, "Deleting connection to " + address);
    if (connection != null) {
      if (addressStatus == null) connection.disconnect();
      connection = null;
    }

    if (addressStatus != null) {
      addressStatus.abort();
      addressStatus = null;
    }

    if (addressConnection != null) {
      addressConnection.destruct();
      addressConnection = null;
    }
  }


  /**
   * Keeps the new connection, drops the connector and immediately issues the query, so querying
   * stays true across the whole connect-then-query path.
   */
  public void connectionDone(CMConnection connection) {
    DRLog.log(6, "Connection completed to " + address);
    this.connection = connection;
    addressConnection = null;
    query();
  }


  public void connectionFailed() {
    DRLog.log(6, "Connection failed to " + address);
    queryFailed();
  }


  /**
   * Tears down and reconnects with the default timeout; querying stays set and the cluster is not
   * notified.
   */
  public void connectionTimedOut() {
    DRLog.log(6, "Connection to " + address + " timed out");
    deleteConnection();
    connect();
  }


  public void connectionError() {
    DRLog.log(6, "Connection error to " + address);
    queryError();
  }


  /**
   * querying is cleared before cluster.queryDone, so the cluster sees this address as finished.
   */
  public void queryDone(String clusterStatus) {
    DRLog.log(5, "Query of cluster " + cluster.getName() + " through address " + address + " got status " + clusterStatus);
    addressStatus = null;
    querying = false;
    this.clusterStatus = clusterStatus;
    cluster.queryDone(this);
  }


  public void queryError() {
    DRLog.log(4, "Status query of cluster " + cluster.getName() + " through address " + address + " failed.");
    deleteConnection();
    querying = false;
    clusterStatus = "error";
    cluster.queryDone(this);
  }


  /**
   * When the query timer disables timeouts, a retryable failure is escalated to an error.
   * Otherwise the status becomes "failed", a reconnect with a 1000 timeout starts and the cluster
   * is notified while querying stays true.
   */
  public void queryFailed() {
    DRLog.log(6, "Query to address " + address + " had a retryable failure.");
    if (cluster.getQueryTimer().getNoQueryTimeouts()) {
      queryError();
      return;
    }

    deleteConnection();
    clusterStatus = "failed";
    connect(1000);
    cluster.queryDone(this);
  }


  public boolean isQuerying() {
    return querying;
  }


  /**
   * Only true after cancelClusterStatusQuery, because the constructor sets "unreachable" and every
   * completion path sets a non-null status.
   */
  public boolean isUnqueried() {
    if (!querying && clusterStatus == null) return true;
    return false;
  }


  public String getAddress() {
    return address;
  }


  public Cluster getCluster() {
    return cluster;
  }


  public String getClusterStatus() {
    Program.assert_(clusterStatus != null, "Null cluster status");
    return clusterStatus;
  }


  public CMConnection getConnection() {
    return connection;
  }


  public String getQueryString() {
    return clusterStatusQuery.getSelectString();
  }

}
