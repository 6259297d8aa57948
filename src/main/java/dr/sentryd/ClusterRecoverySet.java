/*
 * Represents one recovery relationship from a primary cluster to a backup cluster and keeps its
 * state string in the DRClusterRecoveryConnection table of the local OM. Construction resolves
 * both cluster ids through the continental cluster and exits the program if either is unknown. The
 * state starts as "Unmonitored" and, only after a restart, may be restored from the saved row if
 * its timestamps are consistent and unexpired. clusterStatusEvent then passes status changes of
 * the primary cluster, and only when the local cluster is the backup, to saveNewPrimaryState,
 * which maps them to primaryEnabled, primaryTimedout or primaryFailed and writes them back with a
 * fresh expiry through setState.
 */
package dr.sentryd;

import com.hp.cmomc.CMInstance;
import com.hp.cmomc.CMInstanceTable;
import com.hp.concl.common.Text;

import dr.common.DRLog;
import dr.common.LocalOM;
import dr.common.Program;
import dr.test.TestDriver;

import java.util.Date;

public class ClusterRecoverySet {

  /**
   * "Unmonitored", a state restored from the saved row, or one of primaryEnabled, primaryTimedout
   * and primaryFailed.
   */
  private String state;
  private String id;
  private Cluster primaryCluster;
  private Cluster backupCluster;


  public ClusterRecoverySet(CMInstance recoverySetInstance, ContinentalCluster continentalCluster) {
    initialize(recoverySetInstance, continentalCluster);
    System.gc();
  }


  private void initialize(CMInstance recoverySetInstance, ContinentalCluster continentalCluster) {
    DRLog.log(6, "initializing cluster recovery set");

    id = (String) recoverySetInstance.get("id");
    String primaryClusterId = (String) recoverySetInstance.get("objectId1");
    String backupClusterId = (String) recoverySetInstance.get("objectId2");
    DRLog.log(6, "primary cluster " + primaryClusterId + ", backup cluster " + backupClusterId);

    primaryCluster = continentalCluster.findClusterWithId(primaryClusterId);

    if (primaryCluster == null) {
      Program.exit(1, "Bad cluster id " + primaryClusterId + " for primary cluster");
    }

    backupCluster = continentalCluster.findClusterWithId(backupClusterId);

    if (backupCluster == null) {
      Program.exit(1, "Bad cluster id " + backupClusterId + " for backup cluster");
    }

    DRLog.log(5, "Initialized recovery relationship from cluster " + primaryCluster.getName() + " to " + backupCluster.getName());

    initializeState();
  }


  private void initializeState() {
    // Every early return below leaves the state as "Unmonitored".
    state = "Unmonitored";
    if (!Sentryd.instance().getRestarted()) {
      return;
    }

    try {
      CMInstanceTable recoveryConnectionTable = LocalOM.instance().runSQL("select * from DRClusterRecoveryConnection where id = \"" + id + "\"");
      String status = (String) recoveryConnectionTable.get("status");

      if (status == null || status.length() == 0) {
        DRLog.log(6, "Null or empty crc.status");
        return;
      }

      String timeStatusLastSeenString = (String) recoveryConnectionTable.get("timeStatusLastSeen");
      if (timeStatusLastSeenString == null || timeStatusLastSeenString.length() == 0) {
        DRLog.log(6, "Null or empty crc.timeStatusLastSeen");
        return;
      }
      long timeStatusLastSeen = 0;
      try {
        timeStatusLastSeen = Long.parseLong(timeStatusLastSeenString);
      } catch (NumberFormatException exc) {
        DRLog.log(2, "Invalid value for recovery status time: " + timeStatusLastSeenString);
        return;
      }

      String timeStatusExpiresString = (String) recoveryConnectionTable.get("timeStatusExpires");
      if (timeStatusExpiresString == null || timeStatusExpiresString.length() == 0) {
        DRLog.log(6, "Null or empty crc.timeStatusExpires");
        return;
      }
      long timeStatusExpires = 0;
      try {
        timeStatusExpires = Long.parseLong(timeStatusExpiresString);
      } catch (NumberFormatException exc) {
        DRLog.log(2, "Invalid value for recovery status expiration time: " + timeStatusExpiresString);
        return;
      }

      long now = 0;
      // The reference time is the row's queryTime value when the result carries that property,
      // otherwise the local clock.
      if (recoveryConnectionTable.getProperty("queryTime") == null) {
        now = System.currentTimeMillis();
      } else {
        String queryTimeString = (String) recoveryConnectionTable.get("queryTime");
        if (queryTimeString == null || queryTimeString.length() == 0) {
          DRLog.log(6, "Null or empty queryTime");
          return;
        }
        try {
          now = Long.parseLong(queryTimeString);
        } catch (NumberFormatException exc) {
          DRLog.log(2, "Invalid value for recovery query time: " + queryTimeString);
          return;
        }
      }

      // Invalid timestamps?
      if (timeStatusLastSeen == 0 || timeStatusLastSeen > now) {
        DRLog.log(6, "crs.timeStatusLastSeen = " + timeStatusLastSeen + ", now = " + now);
        return;
      }

      // No expiration timestamp? Sorry...
      if (timeStatusExpires == 0 || timeStatusExpires < timeStatusLastSeen) {
        DRLog.log(6, "Zero recovery status expires");
        return;
      }

      // Has the saved status expired?
      if (now > timeStatusExpires) {
        DRLog.log(5, "Saved recovery status has expired");
        return;
      }

      DRLog.log(5, "Using saved recovery status " + status + " which was last detected on " + new Date(timeStatusLastSeen));
      state = status;
    } catch (Exception exc) {
      Program.abort(exc, "Could not initialize recovery state");
    }
  }


  public boolean isPrimaryCluster(Cluster cluster) {
    // Compares Cluster objects by identity, unlike clusterStatusEvent, which compares ids.
    return cluster == primaryCluster;
  }


  public boolean isBackupCluster(Cluster cluster) {
    return cluster == backupCluster;
  }


  public Cluster getPrimaryCluster() {
    return primaryCluster;
  }


  public Cluster getBackupCluster() {
    return backupCluster;
  }


  /**
   * Acts only when the local cluster is the backup and the event comes from the primary; every
   * other combination is logged and ignored.
   */
  public void clusterStatusEvent(Cluster cluster, long timeFound) {
    DRLog.log(6, "New state " + cluster.getMonitoredStateString() + " from cluster " + cluster.getName());

    String clusterStatus = cluster.getMonitoredStateString();
    String localid = LocalOM.instance().getLocalClusterId();

    // The local cluster is the backup cluster?
    if (localid.equals(backupCluster.getId())) {
      if (cluster.getId().equals(primaryCluster.getId())) {
        saveNewPrimaryState(clusterStatus, timeFound);
      } else {
        DRLog.log(6, "New state " + clusterStatus + " for backup cluster " + cluster.getName() + " ignored");
      }
    } else {
      if (cluster.getId().equals(backupCluster.getId()))
        DRLog.log(6, "New state " + clusterStatus + " for backup cluster " + cluster.getName() + " ignored");
      else
        DRLog.log(6, "New state " + clusterStatus + " for primary cluster " + cluster.getName() + " ignored");
    }
  }


  /**
   * Maps the primary's monitored state to a recovery state. Leaving primaryFailed logs that
   * recovery is disabled, and entering "failed" from any other state logs that it is enabled; an
   * unknown status aborts.
   */
  private void saveNewPrimaryState(String clusterStatus, long timeFound) {
    if (clusterStatus.equals("enabled")) {
      if (state != null) {
        if (state.equals("primaryFailed")) {
          DRLog.log(4, "Recovery of cluster " + primaryCluster.getName() + " to cluster " + backupCluster.getName() + " is now disabled");
        }
      }
      setState("primaryEnabled", timeFound);
    } else if (clusterStatus.equals("timed out")) {
      setState("primaryTimedout", timeFound);
    } else if (clusterStatus.equals("failed")) {
      if (state != null) {
        if (!state.equals("primaryFailed")) {
          DRLog.log(4, "Recovery of cluster " + primaryCluster.getName() + " to cluster " + backupCluster.getName() + " is now enabled");
        }
      }
      setState("primaryFailed", timeFound);
    } else {
      Program.abort("Unknown cluster state " + clusterStatus);
    }
  }


  private void setState(String newState, long timeState) {
    // The expiry is the event time plus the primary cluster's saved status expiration. Both times
    // are left-padded with zeros to 20 digits, enough for any non-negative long; 123456 becomes
    // fourteen zeros then 123456, which Long.parseLong reads back on restart.
    long timeStateExpires = timeState + primaryCluster.getSavedStatusExpiration();
    String timeStateString = Long.toString(timeState);
    timeStateString = Text.repeatChars('0', 20 - timeStateString.length()) + timeStateString;
    String timeStateExpiresString = Long.toString(timeStateExpires);
    timeStateExpiresString = Text.repeatChars('0', 20 - timeStateExpiresString.length()) + timeStateExpiresString;

    DRLog.log(5, "Saving recovery state " + newState + ", old state was " + state + ", last seen = " + new Date(timeState) + ", expires " + new Date(timeStateExpires));
    // status and lastKnownStatus are both written with the new state.
    LocalOM.instance().runSQL(
        "update DRClusterRecoveryConnection set " + "status = \"" + newState + "\"" + " , timeStatusLastSeen = \"" + timeStateString + "\"" + " , lastKnownStatus = \"" + newState + "\""
            + " , timeStatusExpires = \"" + timeStateExpiresString + "\"" + " where id = \"" + id + "\"");

    /**
     * Record notification of new CRS state
     */
    TestDriver.instance().recordNotifyCRSState(newState);

    // The field changes only after the row is written, so the log line above still shows the old
    // state.
    state = newState;
  }


  public String getState() {
    return state;
  }

}
