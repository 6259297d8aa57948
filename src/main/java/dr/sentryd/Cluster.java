/*
 * Tracks one member cluster of a continental cluster: it loads the cluster's addresses and
 * status-watch query from the local object store, sends status queries to every address until one
 * answers "up", then remembers that connected address and re-queries only it. Address completions
 * arrive through queryDone, which cancels the other queries on success or, once no address is
 * still querying, combines their statuses and reports to the ClusterStatusQuery held by the
 * QueryTimer. The newStatus, statusUpdate, statusTimeout and statusFailure entry points persist
 * status and times to the containment row and move the MonitoredState, notifying each
 * ClusterRecoverySet. After a restart, a persisted status and monitored state are restored when
 * they are still valid.
 */
package dr.sentryd;

import com.hp.cmomc.CMContext;
import com.hp.cmomc.CMInstance;
import com.hp.cmomc.CMInstanceTable;
import com.hp.cmomc.TestCMContext;
import com.hp.concl.common.Text;

import dr.common.DRLog;
import dr.common.LocalOM;
import dr.common.Mutex;
import dr.common.Program;
import dr.test.TestDriver;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class Cluster
    implements MonitoredItem
{
    /**
     * Taken from the clusterName attribute; used in log text and in getMonitoredItemName.
     */
    private String name;
    /**
     * Taken from the containeeId attribute; it is the key matched in the address, status-watch and
     * recovery-connection queries.
     */
    private String id;
    // id that lets us manipulate the containment relationship
    private String containmentId;
    // the continental cluster we belong to.
    private ContinentalCluster continentalCluster;
    // connected Address, or null if not connected
    private ClusterAddress connectedAddress;
    // manages repeated querying of addresses
    private QueryTimer queryTimer;
    // used by Contexts for OM stuff.
    private CMContext context;
    // Contains ClusterAddress objects
    private Vector clusterAddresses;
    /**
     * Created once in initialize and handed out by getMutex; nothing in this class locks it.
     */
    private Mutex mutex;
    /**
     * Replaced only through setMonitoredState (or the restart restore), always with the object a
     * transition method returns.
     */
    private MonitoredState monitoredState;

    /**
     * Non-null only when a restart restored a valid saved status; getStatus returns it as is,
     * otherwise null.
     */
    private String savedStatus;
    private long timeSavedStatusFirstFound;

    /**
     * First-found time written back by recordOldClusterStatus; reset to the completion time
     * whenever recordNewClusterStatus runs, and 0 until a status is recorded or restored.
     */
    private long timeClusterStatusFirstFound;
    private long timeSavedStatusLastSeen;
    /**
     * An interval in milliseconds, not a point in time; recordClusterStatus adds it to each query
     * completion time to get the stored expiry.
     */
    private long savedStatusExpiration;

    /**
     * Completion time of the most recently persisted status.
     */
    private long timeQueryRecorded;

    public Cluster(CMInstance clusterCI,
                   ContinentalCluster continentalCluster)
    {
        // All setup is done in initialize, which ends the program if the cluster has no addresses.
        initialize(clusterCI, continentalCluster);
        System.gc();
    }

    /**
     * Order matters: id must be set before the saved-status and watch queries use it, and
     * queryTimer must exist before initializeClusterStatusQuery stores a query in it and before
     * its interval is read for savedStatusExpiration.
     */
    private void initialize(CMInstance clusterCI,
                            ContinentalCluster continentalCluster)
    {
        this.continentalCluster = continentalCluster;

        name = (String) clusterCI.get("clusterName");
        DRLog.log(6, "Initializing cluster " + name);

        id = (String) clusterCI.get("containeeId");
        containmentId = (String) clusterCI.get("id");
        connectedAddress = null;
        // we can't rely on what's in the context
        monitoredState = new UnmonitoredMonitoredState();

        // In test runs the context is built from the cluster id; setContext may replace it later,
        // but only while testing.
        if (TestDriver.instance().getTesting())
            context = new TestCMContext(id);
        else
            context = new CMContext();

        mutex = new Mutex();
        queryTimer = new QueryTimer(this);

        // Will use saved cluster statuses,
        // if the sentryd has just been restarted and the saved status
        // is valid.
        // These calls store the current status in data members.
        initializeSavedStatus(clusterCI);

        // sets the query timer's ClusterStatusQuery.
        initializeClusterStatusQuery();

        // For example, a startup limit of 300000 ms and a query interval of 60000 ms give 360000
        // ms, so a saved status stays usable that long after its last recorded query.
        savedStatusExpiration = Sentryd.instance().getMaxTimeToStartup() +
            queryTimer.getQueryInterval();
        DRLog.log(6,
                  "Saved status expires after " + savedStatusExpiration);

        initializeAddresses(clusterCI);
        DRLog.log(5, "Initialized cluster " + name);
        DRLog.log(6, "id=" + id);
    }


    /**
     * Builds one ClusterAddress per communication-path row linking the continental cluster to this
     * cluster; each address gets this cluster as its back-reference and reports completions
     * through queryDone.
     */
    private void initializeAddresses(CMInstance clusterCI)
    {
        DRLog.log(6, "initializing addresses");
        CMInstanceTable cmt = null;
        // Starts empty and grows by one element per address added.
        clusterAddresses = new Vector(0,1);
        // A failing query or an empty result ends the program with status 1, so a constructed
        // Cluster normally has at least one address.
        try {
            cmt = LocalOM.instance().runSQL
            ("select * from DRClusterCommunicationPathConnection where " +
             "objectId1 = \"" + continentalCluster.getId() + "\" " +
             "and objectId2 = \"" + id + "\"");
        }
        catch(Exception e)
        {
            Program.exit(1, e, "Error initializing addresses for cluster " +
                         name);
        }

        if(cmt.size() == 0) {
            Program.exit(1, "No addresses for cluster " + name);
        }

        ClusterAddress clusterAddress;
        while(cmt.hasMoreElements()) {
            clusterAddress = new ClusterAddress((CMInstance) cmt.nextElement(),
                                                this);
            clusterAddresses.addElement(clusterAddress);
        }
        DRLog.log(6, "initialized addresses");
    }

    /**
     * Finds the watch request in which this cluster is the target and the local cluster is the
     * watcher; with none, the timer is left without a ClusterStatusQuery and the cluster is logged
     * as not monitored (silently after a restart).
     */
    private void initializeClusterStatusQuery()
    {
        DRLog.log(6, "Initializing ClusterStatusQuery for cluster " +
                  getName());
        CMInstanceTable ciTable = null;
        try {
            ciTable = LocalOM.instance().runSQL
            ("select * from DRClusterStatusWatchRequest where " +
             "targetClusterId = \"" + id + "\"" +
             " and watchingClusterId = \"" + LocalOM.instance
             ().getLocalClusterId() + "\"");
        }
        catch(Exception e)
        {
            // Unlike the address loader, this path uses Program.abort rather than Program.exit.
            Program.abort(e, "Error locating status queries for cluster " +
                  name);
        }
        if(ciTable.size() == 0) {
            if(!Sentryd.instance().getRestarted()) {
                DRLog.log(4,
                          "Not monitoring cluster " + name);
            }
            return;
        }
        // Several matching rows are only logged; ciTable.getInstance() decides which single row is
        // wrapped in the ClusterStatusQuery.
        if(ciTable.size() > 1) {
            DRLog.log(2,
                      "Too many status queries configured for cluster " +
                      name);
            DRLog.log(4, "Ignoring all but the first.");
        }
        queryTimer.setClusterStatusQuery
            (new ClusterStatusQuery(ciTable.getInstance(), this));
        DRLog.log(6, "initialized cluster status query");
    }


    // After a restart, restores the saved cluster status
    // if it is complete, consistent and not yet expired.
    private void initializeSavedStatus(CMInstance ci)
    {
        // Clearing these first means any early return below leaves no saved status and a zero
        // first-found time.
        timeSavedStatusFirstFound = 0;
        savedStatus = null;
        timeSavedStatusLastSeen = 0;
        timeClusterStatusFirstFound = 0;
        // Only a restarted daemon looks at persisted status; a fresh start always begins with no
        // saved status.
        if (!Sentryd.instance().getRestarted()) {
            return;
        }

        long currTime = System.currentTimeMillis();

        String clusterStatusLastTimeSeenStr = (String)
            ci.get("timeClusterStatusLastSeen");

        // All four persisted attributes must be present and non-empty; a missing one discards the
        // saved status.
        if(clusterStatusLastTimeSeenStr == null ||
           clusterStatusLastTimeSeenStr.length() == 0)
        {
            DRLog.log(6, "null or empty lastTimeSeen");
            return;
        }

        String clusterStatusStr = (String) ci.get("lastKnownClusterStatus");
        if(clusterStatusStr == null || clusterStatusStr.length() == 0) {
            DRLog.log(6, "null or empty clusterStatus");
            return;
        }

        String clusterStatusFirstTimeFoundStr = (String) ci.get
            ("timeClusterStatusFirstFound");
        if(clusterStatusFirstTimeFoundStr == null ||
           clusterStatusFirstTimeFoundStr.length() == 0)
        {
            DRLog.log(6, "null or empty firstTimeFound");
            return;
        }

        String clusterStatusExpirationStr = (String) ci.get
            ("timeClusterStatusExpires");
        if(clusterStatusExpirationStr == null ||
           clusterStatusExpirationStr.length() == 0)
        {
            DRLog.log(6,
                      "null or empty timeClusterStatusExpires");
            return;
        }

        long lastTimeSeen;
        try {
            // The stored times are 20-digit zero-padded strings; Long.parseLong accepts the
            // leading zeros.
            lastTimeSeen = Long.parseLong(clusterStatusLastTimeSeenStr);
        }
        catch(NumberFormatException nfe)
        {
            DRLog.log(2,
                      "Invalid value for last cluster status time: " +
                      clusterStatusLastTimeSeenStr);
            return;
        }

        long firstTimeFound;
        try {
            firstTimeFound =
                Long.parseLong(clusterStatusFirstTimeFoundStr);
        }
        catch(NumberFormatException nfe)
        {
            DRLog.log(2,
                      "Invalid value for first cluster status time: " +
                      clusterStatusFirstTimeFoundStr);
            return;
        }

        long expiration;
        try {
            expiration =
                Long.parseLong(clusterStatusExpirationStr);
        }
        catch(NumberFormatException nfe)
        {
            DRLog.log(2,
                      "Invalid value for time cluster status expires: " +
                      clusterStatusExpirationStr);
            return;
        }

        // A zero expiry is treated as no saved status at all.
        if(expiration == 0) {
            DRLog.log(6, "timeClusterStatusExpires is 0");
            return;
        }

        // Accepted only if first-found is non-zero and first-found <= last-seen <= now <= expiry;
        // e.g. first 1000, last 5000, expiry 9000 passes at now 7000 but is rejected as expired at
        // now 9500.
        if(lastTimeSeen > currTime || lastTimeSeen > expiration) {
            DRLog.log(6, "lastTimeSeen out of range");
            return;
        }

        // A status recorded before any new status was stored carries an all-zero first-found time
        // and is rejected here.
        if(firstTimeFound == 0 ||
           firstTimeFound > currTime ||
           firstTimeFound > lastTimeSeen)
        {
            DRLog.log(6, "firstTimeFound out of range");
            return;
        }

        if(currTime > expiration) {
            DRLog.log(5, "Saved cluster status has expired");
            return;
        }
        
        DRLog.log(5, "Using saved cluster status " +
                  clusterStatusStr + " first detected on " +
                  new Date(firstTimeFound));
        DRLog.log(5, "and last seen on " +
                  new Date(lastTimeSeen));
        timeSavedStatusFirstFound = firstTimeFound;

        // allow this to persist as this cluster's reference point
        // until a different state is reported / evaluated
        timeClusterStatusFirstFound = firstTimeFound;
        timeSavedStatusLastSeen = lastTimeSeen;

        savedStatus = clusterStatusStr;

        // The monitored state is only restored when the saved status itself was accepted.
        initializeSavedMonitorState();

    }

    /**
     * Reads the recovery connection from this cluster to the local cluster and maps its
     * lastKnownStatus to a MonitoredState; a query exception, no row, or an unrecognised value
     * leaves the unmonitored default.
     */
    private void initializeSavedMonitorState()
    {
        CMInstanceTable instTable = null;
        CMInstance instance = null;
        try {
            instTable = LocalOM.instance().runSQL
                ("select * from DRClusterRecoveryConnection " +
                 "where objectId1 = \"" + id + "\" and objectId2 = \"" +
                 LocalOM.instance().getLocalClusterId() + "\"");
        }
        catch(Exception ex) {
            DRLog.log(6, "Query exception while getting " +
                      "monitored status for cluster" + id);
            DRLog.log(6, "Defaulting to Unmonitored State " +
                      "for cluster" + id);
            return;
        }

        if (instTable.size() == 0) {
            DRLog.log(6,
                      "Cluster " + id + " and Cluster " +
                      LocalOM.instance().getLocalClusterId() +
                      " Have no recovery connection between them");
            DRLog.log(6, "Defaulting to Unmonitored " +
                      "State for cluster" + id);
            return;
        }
        
        // Only the first row is used; the status attribute is read just for logging.
        instance = (CMInstance)instTable.nextElement();
        String primaryStatus            = (String)instance.get("status");
        DRLog.log(6, "Queried RecoveryConnection Status " +
                  primaryStatus);
        String primaryLastKnownStatus   =
            (String)instance.get("lastKnownStatus");
        DRLog.log(6,
                  "Queried RecoveryConnection Last Known Status " +
                  primaryLastKnownStatus);
        
        // Matching is exact and case-sensitive: primaryEnabled, primaryFailed, primaryTimedout and
        // Unmonitored each select their own state class.
        if (primaryLastKnownStatus.equals
            ("primaryEnabled"))
        {
            monitoredState = new EnabledMonitoredState();
            DRLog.log(6, "Restoring Monitored State to " +
                      "primaryEnabled for Cluster" + id);
        }
        else if (primaryLastKnownStatus.equals
                 ("primaryFailed"))
        {
            monitoredState = new FailedMonitoredState();
            DRLog.log(6, "Restoring Monitored State to " +
                      "primaryFailed for Cluster" + id);
        }
        else if (primaryLastKnownStatus.equals
                 ("primaryTimedout"))
        {
            monitoredState = new TimedOutMonitoredState();
            DRLog.log(6, "Restoring Monitored State to " +
                      "primaryTimedout for Cluster" + id);
        }
        else if (primaryLastKnownStatus.equals
                 ("Unmonitored"))
        {
            monitoredState = new UnmonitoredMonitoredState();
            DRLog.log(6, "Restoring Monitored State to " +
                      "Unmonitored for Cluster" + id);
        }
        else
        {
            DRLog.log(4, "Leaving monitored state default " +
                      "to Unmonitired for Cluster" + id);
        }
    }

    /**
     * Starts one round of status queries: a connected address that last reported "up" is
     * re-queried alone; otherwise it is forgotten and every address is queried, with results
     * arriving later through queryDone.
     */
    public void queryClusterStatus()
    {
        DRLog.log(5, "Querying status of cluster " + name);

        // if everything is up as we remembered, re-query.
        if(connectedAddress != null &&
           connectedAddress.getClusterStatus().equals("up"))
        {
            connectedAddress.queryClusterStatus();
        }
        else {
            // connectedAddress is not up.  Forget it.
            if(connectedAddress != null) {
                DRLog.log(6, "Forgetting connected address " +
                          connectedAddress.getAddress());
                connectedAddress = null;
            }

            Program.assert_(clusterAddresses != null,
                            "Null cluster address vector");

            Enumeration enumeration = clusterAddresses.elements();
            Program.assert_(enumeration != null,
                            "Null addresses enumeration");

            ClusterAddress clusterAddress;
            while(enumeration.hasMoreElements())
            {
                clusterAddress = (ClusterAddress) enumeration.nextElement();
                Program.assert_(clusterAddress != null,
                                "Null address from enum");
                clusterAddress.queryClusterStatus();
            }

        }
        DRLog.log(6,
                  "Status queries for cluster " + name + " issued");
    }

    /**
     * Drops the connected address and queries every address that has no query pending, which can
     * include the address just dropped.
     */
    public void checkClusterStatusQuery()
    {
        // drop the connected address and start queries to the others
        if(connectedAddress != null) {
            connectedAddress = null;
            queryOtherAddresses();
        }
    }

    /**
     * Completes a status query that timed out to all nodes and
     * returns the resulting cluster status.
     */
    public String completeClusterStatusQuery()
    {
        DRLog.log(5, "Status query of cluster " + name +
                  " timed out to all nodes");

        // With a connected address, only its result counts; it is kept only if that result is
        // "up".
        if(connectedAddress != null) {
            String status = connectedAddress.completeClusterStatusQuery();
            if(!status.equals("up")) {
                DRLog.log(6, "Forgetting " + status +
                          " connected address " + connectedAddress.getAddress());
                connectedAddress = null;
            }
            return status;
        }

        // Without a connected address, every address is completed and their statuses are combined
        // by evaluateClusterStatus.
        Enumeration enumeration = clusterAddresses.elements();
        ClusterAddress clusterAddress;

        while(enumeration.hasMoreElements()) { 
            clusterAddress =
                (ClusterAddress) enumeration.nextElement();
            clusterAddress.completeClusterStatusQuery();
        }
        String clusterStatus = evaluateClusterStatus();
        // With no connected address the evaluation can only give down, error or unreachable, so
        // "up" here is an internal error.
        Program.assert_ (!clusterStatus.equals("up"),
                         "Up status with no connected address");
        
        // Clears any connected address present at this point so the next round starts from all
        // addresses.
        if (connectedAddress != null) {
            DRLog.log(6, "Forgetting evaluated address " +
                      connectedAddress.getAddress());
            connectedAddress = null;
        }
        return clusterStatus;
    }

    /**
     * Combines the address statuses into a cluster status.
     * Without a connected address, down wins over error,
     * which wins over unreachable.
     */
    public String evaluateClusterStatus()
    {
        DRLog.log(6, "Evaluating status of cluster " + name);
        String clusterStatus = null;

        // A connected address decides the status alone; its result is returned as is.
        if (connectedAddress != null) {
            clusterStatus = connectedAddress.getClusterStatus();
        }
        else {
            // Precedence example: statuses {unreachable, error, down} give "down", {unreachable,
            // error} give "error", and all unreachable (or no addresses) give "unreachable"; any
            // other value, including "up", aborts.
            Enumeration enumeration = clusterAddresses.elements();

            boolean sentryCleanDownPresent = false;
            boolean sentryErrorDownPresent = false;

            while(enumeration.hasMoreElements()) {

                String addressStatus = 
                    ((ClusterAddress) enumeration.nextElement()).
                    getClusterStatus();

                if (addressStatus.equals("down")) {
                    sentryCleanDownPresent = true;
                }
                else if (addressStatus.equals("error")) {
                    sentryErrorDownPresent = true;
                }
                else if (addressStatus.equals("unreachable")) {
                }
                else {
                    Program.abort("Unexpected cluster status " + addressStatus);
                }
            }
            if (sentryCleanDownPresent) {
                clusterStatus = "down";
                }
            else if (sentryErrorDownPresent) {
                clusterStatus = "error";
            }
            else {
                clusterStatus = "unreachable";
            }
        }
        DRLog.log(5, "Cluster " + name +
                  " has status " + clusterStatus);

        return clusterStatus;
    }

    // invoked by one of my ClusterAddress objects
    // when a query completes
    public void queryDone(ClusterAddress clusterAddress)
    {
        // Runs for each address whose query completes; the order of the checks below matters
        // because each reads connectedAddress before it is changed at the end.
        String status = clusterAddress.getClusterStatus();
        DRLog.log(6, "Cluster status query on address " +
                  clusterAddress.getAddress() + 
                  " completed with result " + status);
        
        // only the connected address may complete a query
        // while one is remembered
        if (connectedAddress != null &&
            connectedAddress != clusterAddress)
        {
            DRLog.log(1,
                      "query completion from deleted connection to address " +
                      clusterAddress.getAddress());
            Program.abort("Expected query completion only from address " +
                          connectedAddress.getAddress());
        }

        // Terminate queries to other addresses when
        // there is a successful query.
        if(status.equals("up") &&
           connectedAddress == null)
        {
            cancelQueriesExcept(clusterAddress);
        }

        // If the connectedAddress went down, start queries
        // to other addresses.
        if(!status.equals("up") && connectedAddress != null) {
            queryOtherAddresses();
        }

        // Example: A, B and C are queried and B answers "up" first; A and C are cancelled, B is
        // remembered and the ClusterStatusQuery is told "up".
        if (status.equals("up")) {

            Program.assert_(!anyAddressesQuerying(), 
                            "Queries after up status for cluster " +
                            name);

            Program.assert_(connectedAddress == null ||
                            connectedAddress == clusterAddress,
                            "Up status from address " + clusterAddress +
                            " after up status " + "from address " +
                            connectedAddress);

            DRLog.log(6,
                      "Remembering connected address " +
                      clusterAddress.getAddress());

            DRLog.log(5, "Cluster " + name +
                      " has status " + status);
            connectedAddress = clusterAddress;
            
            queryTimer.getClusterStatusQuery().querySucceeded(status);

        }
        // forget my connected address
        else {
            // Example: A answers "down" while B and C are still querying, so nothing is reported;
            // when the last one answers, the combined status is reported.
            connectedAddress = null;

            // once all queries are answered, report the combined status
            if (!anyAddressesQuerying()) {

                String clusterStatus = evaluateClusterStatus();
                // Only up, down and error are accepted here; "down" is reported as a success and
                // "error" through queryError, while any other evaluated status aborts.
                if(clusterStatus.equals("up") || clusterStatus.equals("down"))
                {
                    queryTimer.getClusterStatusQuery().querySucceeded
                        (clusterStatus);
                }
                else if(clusterStatus.equals("error"))
                {
                    queryTimer.getClusterStatusQuery().queryError();
                }
                else {
                    Program.abort("Bad cluster status result " +
                                  clusterStatus);
                }
            }
        }
    }

    /**
     * Queries each address that isUnqueried reports as having no query; addresses with a query
     * already pending are left alone.
     */
    private void queryOtherAddresses()
    {
        Enumeration enumeration = clusterAddresses.elements();
        ClusterAddress clusterAddress;
        while(enumeration.hasMoreElements())
        {
            clusterAddress = (ClusterAddress) enumeration.nextElement();

            // only addresses without a pending query
            if(clusterAddress.isUnqueried())
            {
                clusterAddress.queryClusterStatus();
            }
        }
    }

    /**
     * Cancels the query of every address except the one passed in, compared by reference.
     */
    private void cancelQueriesExcept(ClusterAddress address)
    {
        Enumeration enumeration = clusterAddresses.elements();
        ClusterAddress clusterAddress;
        while(enumeration.hasMoreElements()) {
            clusterAddress = (ClusterAddress) enumeration.nextElement();
            // if it is not the one that just completed
            if(clusterAddress != address)
            {
                clusterAddress.cancelClusterStatusQuery();
            }
        }
    }

    /**
     * True as soon as one address reports isQuerying; false for an empty address list.
     */
    private boolean anyAddressesQuerying()
    {
        Enumeration enumeration = clusterAddresses.elements();

        while(enumeration.hasMoreElements())
        {
            ClusterAddress clusterAddress = (ClusterAddress)
                enumeration.nextElement();

            if(clusterAddress.isQuerying()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Query timing is delegated entirely to the QueryTimer created in initialize.
     */
    public void startQueries()
    {
        DRLog.log(6,
                  "Starting queries to cluster " + name);
        queryTimer.startTiming();
    }

    public String getMonitoredStateString() {
        return monitoredState.getState();
    }

    /**
     * A status that differs from the last one: the next state comes from the current one, then the
     * status is stored as new, so its first-found time becomes timeQueryDone.
     */
    public void newStatus(String clusterStatus,
                          long timeQueryDone)
    {
        MonitoredState newMonitoredState =
            monitoredState.newStatus(clusterStatus);
        recordNewClusterStatus(clusterStatus, timeQueryDone);
        setMonitoredState(newMonitoredState, timeQueryDone);
    }

    /**
     * The same status seen again: the stored first-found time is kept, and the state is set again
     * even when unchanged so recovery sets still get an event.
     */
    public void statusUpdate(String clusterStatus,
                             long timeQueryDone)
    {
        recordOldClusterStatus(clusterStatus,
                               timeQueryDone);

        // even if state is unmonitored
        // must set it because the available
        // status will not be correct
        // (and the GUI needs to see that)

        if (monitoredState.getState().equals("unmonitored")) {
            setMonitoredState(monitoredState.newStatus
                              (clusterStatus),
                              timeQueryDone);
        }
        else {
            setMonitoredState(monitoredState,
                              timeQueryDone);
        }

    }

    /**
     * Like statusFailure, the transition is computed from the current state first and the status
     * is stored as a repeat, keeping the first-found time.
     */
    public void statusTimeout(String clusterStatus,
                              long timeQueryDone)
    {
        MonitoredState newMonitoredState =
            monitoredState.statusTimeout(clusterStatus);
        recordOldClusterStatus(clusterStatus,
                               timeQueryDone);
        setMonitoredState(newMonitoredState, timeQueryDone);
    }

    public void statusFailure(String clusterStatus,
                              long timeQueryDone)
    {
        MonitoredState newMonitoredState =
            monitoredState.statusFailure(clusterStatus);
        recordOldClusterStatus(clusterStatus,
                               timeQueryDone);
        setMonitoredState(newMonitoredState, timeQueryDone);
    }

    /**
     * MonitoredItem Interface Implementation
     */
    public String getStatus()
    {
        return savedStatus;
    }

    /**
     * Restored first-found time, or 0 when nothing was restored.
     */
    public long getTimeStatusFirstFound()
    {
        return timeSavedStatusFirstFound;
    }

    /**
     * Restored last-seen time, or 0 when nothing was restored.
     */
    public long getTimeStatusLastSeen()
    {
        return timeSavedStatusLastSeen;
    }

    /**
     * MonitoredItem Interface Implementation
     */
    public String getMonitoredItemName()
    { 
        return  "Cluster " + getName();
    }

    /**
     * The time must be positive; the state is replaced before the recovery sets are told, so each
     * one sees the new state, and every call notifies them even if the state did not change.
     */
    private void setMonitoredState(MonitoredState newMonitoredState,
                                   long timeQueryDone)
    {
        
        Program.assert_(timeQueryDone > 0,
                        "timeQueryDone = " + timeQueryDone);
        DRLog.log(5,
            "Cluster " + name +
            " going from state " + monitoredState.getState() + " to " +
                  newMonitoredState.getState());
        monitoredState = newMonitoredState;

            // A null array from the continental cluster means no recovery set is notified.
            ClusterRecoverySet[] clusterRecoverySets =
                continentalCluster.getClusterRecoverySets(this, true);
            if(clusterRecoverySets != null) { 
                for(int i = 0; i < clusterRecoverySets.length; i++) {
                    clusterRecoverySets[i].clusterStatusEvent(this,
                                                              timeQueryDone);
                }
            }
    }

    /**
     * Marks the status as newly found, so both the first-found and last-seen columns get the
     * completion time.
     */
    private void recordNewClusterStatus(String semanticClusterStatus,
                                        long timeQueryDone)
    {
        recordClusterStatus(semanticClusterStatus, timeQueryDone, true);
    }

    /**
     * Marks the status as a repeat, so the first-found column keeps timeClusterStatusFirstFound.
     */
    private void recordOldClusterStatus(String semanticClusterStatus,
                                        long timeQueryDone)
    {
        recordClusterStatus(semanticClusterStatus, timeQueryDone, false);
    }

    /**
     * Persists the cluster status with zero-padded times.
     * @param semanticStatus the cluster status to record
     * @param timeQueryCompleted time the query completed
     * @param newEntry whether the status was newly found
     */
    private void recordClusterStatus(String semanticStatus,
                                     long timeQueryCompleted,
                                     boolean newEntry)
    {
        // Example: completion 1000000 with an expiration interval of 360000 stores an expiry of
        // 1360000.
        long expiresVal = timeQueryCompleted + savedStatusExpiration;
        
        String timeQueryCompletedStr = Long.toString(timeQueryCompleted);

        // Left-pads to 20 digits: 1234567890123 has 13 digits and gets 7 zeros; fixed width makes
        // string order match numeric order for non-negative times.
        timeQueryCompletedStr =
            Text.repeatChars('0', 20 - timeQueryCompletedStr.length()) +
            timeQueryCompletedStr;
        
        String expiresStr = Long.toString(expiresVal);

        expiresStr =
            Text.repeatChars('0', 20 - expiresStr.length()) +
            expiresStr;

        String sql;
        // Both branches write the same five columns of the containment row matched by
        // containmentId; they differ only in the first-found value.
        if (newEntry) {

            sql = new StringBuffer()
                .append("update DRContinentalClusterClusterContainment")
                .append(" set clusterStatus = \"")
                .append(semanticStatus).append("\"")
                .append(" , lastKnownClusterStatus = \"")
                .append(semanticStatus).append("\"")
                .append(" , timeClusterStatusLastSeen = \"")
                .append(timeQueryCompletedStr).append("\"")
                .append(" , timeClusterStatusFirstFound = \"")
                .append(timeQueryCompletedStr).append("\"")
                .append(" , timeClusterStatusExpires = \"")
                .append(expiresStr).append("\"")
                .append(" where id = \"")
                .append(containmentId).append("\"")
                .toString();

            // Later repeat records reuse this time until the next new status.
            timeClusterStatusFirstFound = timeQueryCompleted;

            DRLog.log(5,
                  "Saving new cluster status " + semanticStatus +
                      "for cluster" + name +
                  ", first found " + new Date(timeQueryCompleted) +
                  " and expiration " + new Date(expiresVal));
        }
        else {

            // keep the time the current status was first found
            String timeClusterStatusFirstFoundStr =
                Long.toString(timeClusterStatusFirstFound);

            // If no new status was ever recorded or restored, this writes an all-zero time, which
            // a later restart rejects.
            timeClusterStatusFirstFoundStr =
                Text.repeatChars('0', 20 - timeClusterStatusFirstFoundStr.length()) +
                timeClusterStatusFirstFoundStr;


            sql =  new StringBuffer()
                .append("update DRContinentalClusterClusterContainment")
                .append(" set clusterStatus = \"")
                .append(semanticStatus).append("\"")
                .append(" , lastKnownClusterStatus = \"")
                .append(semanticStatus).append("\"")
                .append(" , timeClusterStatusLastSeen = \"")
                .append(timeQueryCompletedStr).append("\"")
                .append(" , timeClusterStatusFirstFound = \"")
                .append(timeClusterStatusFirstFoundStr).append("\"")
                .append(" , timeClusterStatusExpires = \"")
                .append(expiresStr).append("\"")
                .append(" where id = \"")
                .append(containmentId).append("\"")
                .toString();

            DRLog.log(5,
                  "Saving new cluster status " + semanticStatus +
                      "for cluster" + name +
                  ", first found " + new Date(timeClusterStatusFirstFound) +
                  " and expiration " + new Date(expiresVal));
        }


        // Only runtime exceptions are caught, and any of them aborts the program.
        try {
            LocalOM.instance().runSQL(sql);
        } catch(RuntimeException ex) {
            Program.abort(ex, "Error recording new cluster status");
        }
        // Updated only after the row was written successfully.
        timeQueryRecorded = timeQueryCompleted;
    }

    public QueryTimer getQueryTimer()
    {
        return queryTimer;
    }

    public CMContext getContext()
    {
        return context;
    }

    /**
     * Allowed only in test runs, and the new context must be non-null.
     */
    public void setContext(CMContext context)
    {
        Program.assert_(TestDriver.instance().getTesting(),
                        "setcontext while not testing");
        Program.assert_(context != null, "Setting null context");
        this.context = context;
    }

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public Mutex getMutex()
    {
        return mutex;
    }

    /**
     * Returns the interval computed in initialize, not an absolute expiry time.
     */
    public long getSavedStatusExpiration()
    {
        return savedStatusExpiration;
    }

}
