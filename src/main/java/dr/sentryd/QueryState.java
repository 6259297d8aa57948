package dr.sentryd;

/**
 * This class represents the state of a query that sentryd is working on.
 * <p> The query states are:
 * <li>idle - No query submitted </li>
 * <li>querying - Query submitted but no response yet</li>
 * <li>completingquery - The query timed out and is being completed</li>
 */

public abstract class QueryState
{
    protected String stateString;
    
    public abstract QueryState submitQuery(Query query);
    public abstract QueryState queryTimedOut(Query query);
    public abstract QueryState querySucceeded(Query query, String response);
    public abstract QueryState queryFailed(Query query);
    public abstract QueryState queryError(Query query);

    public String getStateString()
    {
        return stateString;
    }
}
