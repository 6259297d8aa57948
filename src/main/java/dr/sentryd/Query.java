/*
 * Holds one monitoring query read from a configuration instance and tracks its progress through
 * QueryState objects. The instance supplies the select text, the request id and a polling interval
 * that is converted from seconds to milliseconds, so 30 becomes 30000. Each event method passes
 * this query to the current state and replaces the state with the one returned, so the transition
 * rules live in the state classes. The querying state reports outcomes through the notifier, which
 * this class never assigns, so it has to be set before results arrive.
 */
package dr.sentryd;

import com.hp.cmomc.CMInstance;

import dr.common.DRLog;

public abstract class Query
{
    protected QueryState currentState;
    protected String selectString;
    protected int queryInterval;
    protected Notifier notifier;
    protected Cluster targetCluster;
    protected String watchRequestId;

    public Query(CMInstance query, Cluster targetCluster)
    {
        initialize(query, targetCluster);
        System.gc();
    }

    private void initialize(CMInstance query, Cluster targetCluster)
    {
        DRLog.log(6, "Initializing query for cluster " +
                  targetCluster.getName());
        
        this.targetCluster = targetCluster;
        selectString = (String) query.get("queryString");

        // pollingInterval is in seconds, while queryInterval is in msec.
        queryInterval = ((Integer) query.get("pollingInterval")).intValue() *
            1000;
        watchRequestId = (String) query.get("id");

        // A new query starts idle, and the idle state's submitQuery decides the first transition.
        currentState = IdleQueryState.instance();

        DRLog.log(5, "Initialized Query for cluster " +
                  targetCluster.getName());
        DRLog.log(6, "Interval=" + queryInterval + ", State=" +
                  currentState.getStateString() + ", id=" + watchRequestId);
        DRLog.log(6, "Query: " + selectString);
    }

    public void submitQuery()
    {
        DRLog.log(6, "Submitting query");
        // The state object returns the next state; submitting while already in the querying state
        // aborts the program.
        currentState = currentState.submitQuery(this);
        DRLog.log(6, "New query state is "
                  + currentState.getStateString());
    }

    /**
     * No-op here; QueryTimer.run calls it through its ClusterStatusQuery when the query has not
     * completed by the halfway check time.
     */
    public void checkQuery()
    {
    }

    public void querySucceeded(String response)
    {
        DRLog.log(6, "Query result: " + response);
        currentState = currentState.querySucceeded(this, response);
        DRLog.log(6, "New query state is "
                  + currentState.getStateString());
    }

    public void queryError()
    {
        DRLog.log(6, "Query error");
        currentState = currentState.queryError(this);
        DRLog.log(6, "New query state is "
                  + currentState.getStateString());
    }

    public void queryFailed()
    {
        DRLog.log(6, "Query failed");
        currentState = currentState.queryFailed(this);
        DRLog.log(6, "New query state is "
                  + currentState.getStateString());
    }
    
    public abstract MonitoredItem getMonitoredItem();
    
    public String getSelectString()
    {
        return selectString;
    }

    public Notifier getNotifier()
    {
        return notifier;
    }
    
    public int getQueryInterval()
    {
        return queryInterval;
    }

    public Cluster getTargetCluster()
    {
        return targetCluster;
    }

    public String getWatchRequestId()
    {
        return watchRequestId;
    }
}
