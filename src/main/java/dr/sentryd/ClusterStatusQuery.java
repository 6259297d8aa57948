/*
 * Query subclass that drives the status polling of one cluster. submitQuery starts the cluster's
 * address queries before the base class moves its query state, and checkQuery lets the cluster
 * decide whether more addresses need querying. completeQuery turns the cluster's combined result
 * into a state transition. Success and error results are also reported to the query timer through
 * clusterStatusQueryDone and to TestDriver.
 */
package dr.sentryd;

import com.hp.cmomc.CMInstance;

import dr.common.DRLog;
import dr.common.Program;
import dr.test.TestDriver;

public class ClusterStatusQuery extends Query {

  public ClusterStatusQuery(CMInstance clusterStatusQueryInstance, Cluster cluster) {
    super(clusterStatusQueryInstance, cluster);
    initialize(clusterStatusQueryInstance);
    System.gc();
  }


  private void initialize(CMInstance clusterStatusQueryInstance) {
    DRLog.log(6, "Initializing cluster status notifier for cluster " + targetCluster.getName());

    notifier = new StatusNotifier(this, clusterStatusQueryInstance);
  }


  public void submitQuery() {
    DRLog.log(6, "Time to query status of cluster " + targetCluster.getName());
    // The cluster's queries start before super.submitQuery advances the query state.
    targetCluster.queryClusterStatus();
    super.submitQuery();
  }


  public void checkQuery() {
    DRLog.log(6, "Time to check if more nodes need to be queried");
    targetCluster.checkClusterStatusQuery();
  }


  public void completeQuery() {
    DRLog.log(6, "Status query of cluster " + targetCluster.getName() + " timed out");
    String clusterStatus = targetCluster.completeClusterStatusQuery();

    // "unreachable" goes through the current QueryState as a timeout and does not call
    // clusterStatusQueryDone; "error", "up" and "down" go to the matching handlers, and any other
    // value aborts.
    if (clusterStatus.equals("unreachable")) {
      currentState = currentState.queryTimedOut(this);
      TestDriver.instance().evaluateClusterStatusTestResult(clusterStatus);
      TestDriver.instance().recordNotifyClusterStatus(clusterStatus);
    } else if (clusterStatus.equals("error")) {
      queryError();
    } else if (clusterStatus.equals("up") || clusterStatus.equals("down")) {
      querySucceeded(clusterStatus);
    } else {
      Program.abort("Bad cluster status " + clusterStatus + " for cluster " + targetCluster.getName());
    }
  }


  public void querySucceeded(String clusterStatus) {
    DRLog.log(6, "Cluster status query succeeded with " + clusterStatus);
    super.querySucceeded(clusterStatus);
    targetCluster.getQueryTimer().clusterStatusQueryDone();
    TestDriver.instance().evaluateClusterStatusTestResult(clusterStatus);
    TestDriver.instance().recordNotifyClusterStatus(clusterStatus);
  }


  /**
   * A cluster status query has no retryable failure path, so this aborts the program.
   */
  public void queryFailed() {
    Program.abort("Cluster Status Query failed");
  }


  public void queryError() {
    DRLog.log(6, "Cluster status query had an error");
    super.queryError();
    targetCluster.getQueryTimer().clusterStatusQueryDone();
    TestDriver.instance().evaluateClusterStatusTestResult("error");
    TestDriver.instance().recordNotifyClusterStatus("error");
  }


  public MonitoredItem getMonitoredItem() {
    return targetCluster;
  }

}
