/*
 * Builds the in-memory model of a continental cluster from the local OM. Every contained cluster
 * row becomes a Cluster, and then every recovery connection naming the local cluster at either end
 * becomes a ClusterRecoverySet. Clusters must be built first because each ClusterRecoverySet
 * resolves its ids through findClusterWithId while it is constructed. startMonitoring then starts
 * queries on every cluster, and getClusterRecoverySets lets a cluster find the sets in which it is
 * primary or backup.
 */
package dr.sentryd;

import com.hp.cmomc.CMInstance;
import com.hp.cmomc.CMInstanceTable;

import dr.common.DRLog;
import dr.common.LocalOM;
import dr.common.Program;

import java.util.Enumeration;
import java.util.Vector;

public class ContinentalCluster {

  /**
   * Cluster objects in the order the containment table returns them.
   */
  private Vector clusters;
  private String name;
  private String id;
  /**
   * Sized to the recovery connection row count; null when no recovery connection names the local
   * cluster.
   */
  private ClusterRecoverySet clusterRecoverySets[];


  public ContinentalCluster(CMInstance continentalClusterInstance) {
    initialize(continentalClusterInstance);
    System.gc();
  }


  private void initialize(CMInstance continentalClusterInstance) {
    DRLog.log(6, "initializing Continental Cluster");
    id = (String) continentalClusterInstance.get("id");
    name = (String) continentalClusterInstance.get("name");

    clusters = new Vector();
    CMInstanceTable clusterContainmentTable = LocalOM.instance().runSQL(
        "select * from DRContinentalClusterClusterContainment where " + " containerId = \"" + id + "\"");

    // An empty containment table ends the program with exit code 1.
    if (clusterContainmentTable.size() == 0) {
      Program.exit(1, "No Clusters configured in Continental Cluster " + name);
    }
    while (clusterContainmentTable.hasMoreElements()) {
      Cluster cluster = new Cluster((CMInstance) clusterContainmentTable.nextElement(), this);
      clusters.addElement(cluster);
    }

    CMInstanceTable recoveryConnectionTable = LocalOM.instance().runSQL(
        "select * from DRClusterRecoveryConnection where " + "objectId1 = \"" + LocalOM.instance().getLocalClusterId()
            + "\"" + " OR objectId2 = \"" + LocalOM.instance().getLocalClusterId() + "\"");

    // With no matching recovery connections the array stays null, so getClusterRecoverySets
    // returns null for every cluster.
    if (recoveryConnectionTable.size() > 0) {
      int i = 0;
      clusterRecoverySets = new ClusterRecoverySet[recoveryConnectionTable.size()];

      while (recoveryConnectionTable.hasMoreElements()) {
        ClusterRecoverySet clusterRecoverySet = new ClusterRecoverySet(
            (CMInstance) recoveryConnectionTable.nextElement(), this);
        clusterRecoverySets[i++] = clusterRecoverySet;
      }
    } else {
      DRLog.log(4, "cmrecovercl is disabled on this cluster since no recovery packages are configured");
      clusterRecoverySets = null;
    }

    DRLog.log(5, "Continental Cluster " + name + " initialized");
  }


  public void startMonitoring() {
    DRLog.log(5, "Starting monitoring in continental cluster " + name);
    Enumeration elements = clusters.elements();
    while (elements.hasMoreElements()) {
      ((Cluster) elements.nextElement()).startQueries();
    }
  }


  /**
   * Linear search that returns the first cluster with an equal id, or null; clusterId must be
   * non-null because equals is called on it.
   */
  public Cluster findClusterWithId(String clusterId) {
    Enumeration elements = clusters.elements();
    DRLog.log(6, "Searching " + clusters.size() + " clusters");
    while (elements.hasMoreElements()) {
      Cluster cluster = (Cluster) elements.nextElement();
      if (clusterId.equals(cluster.getId())) {
        return cluster;
      }
    }
    return null;
  }


  /**
   * Returns a new array of matching sets in configuration order. Example: a cluster that is
   * primary in sets 0 and 2 gets an array of length 2. Null is returned both when no sets exist
   * (logged) and when none match (not logged).
   */
  public ClusterRecoverySet[] getClusterRecoverySets(Cluster cluster, boolean primary) {
    if (clusterRecoverySets != null) {
      Vector matchingRecoverySets = new Vector();
      for (int i = 0; i < clusterRecoverySets.length; i++) {
        ClusterRecoverySet clusterRecoverySet = clusterRecoverySets[i];

        if (primary) {
          if (clusterRecoverySet.isPrimaryCluster(cluster)) matchingRecoverySets.addElement(clusterRecoverySet);
        } else {
          if (clusterRecoverySet.isBackupCluster(cluster)) matchingRecoverySets.addElement(clusterRecoverySet);
        }
      }

      if (matchingRecoverySets.size() > 0) {
        ClusterRecoverySet clusterRecoverySetInstance[] = new ClusterRecoverySet[matchingRecoverySets.size()];
        matchingRecoverySets.copyInto(clusterRecoverySetInstance);
        return clusterRecoverySetInstance;
      } else {
        return null;
      }
    }

    DRLog.log(4, "No package recovery groups have been configured in continental cluster " + name);
    return null;
  }


  public String getId() {
    return id;
  }

}
