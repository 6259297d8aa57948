/*
 * Singleton state for a query that has been submitted but not yet answered. Success, failure and
 * error each report to the query's notifier and return the idle state. A timeout reports to the
 * notifier and moves to the completing state, and a further submit aborts the program.
 */
package dr.sentryd;

import dr.common.Program;

public class QueryingQueryState extends QueryState
{
    private static QueryingQueryState instance_ = null;
    /**
     * Creates the shared instance on the first call and returns that same object afterwards.
     */
    public static QueryingQueryState instance()
    {
        if (instance_ == null) {
            instance_ = new QueryingQueryState();
        }
        return instance_;
    }
    
    public QueryingQueryState()
    {
        initialize();
    }

    private void initialize()
    {
        stateString = "Querying";
    }
    
    public QueryState submitQuery(Query query)
    {
        Program.abort("Querying submitQuery bad state");
        return null;
    }
    
    public QueryState queryTimedOut(Query query)
    {
        query.getNotifier().queryTimedOut();
        return CompletingQueryState.instance();
    }
    
    public QueryState querySucceeded(Query query, String response)
    {
        query.getNotifier().querySucceeded(response);
        return IdleQueryState.instance();
    }
    
    public QueryState queryFailed(Query query)
    {
        query.getNotifier().queryFailed();              
        return IdleQueryState.instance();
    }
    
    public QueryState queryError(Query query)
    {
        query.getNotifier().queryError();
        return IdleQueryState.instance();
    }
}
