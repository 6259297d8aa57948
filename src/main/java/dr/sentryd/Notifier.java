/*
 * Abstract receiver of query outcomes: it keeps the Query passed at construction, and subclasses
 * decide what success, failure, error and timeout mean for that query.
 */
package dr.sentryd;

import dr.common.DRLog;

public abstract class Notifier
{
    protected Query query;

    public Notifier(Query query)
    {
        initialize(query);
    }
    
    private void initialize(Query query)
    {
        DRLog.log(6, "initializing notifier");
        this.query = query;
    }

    public abstract void querySucceeded(String response);
    public abstract void queryFailed();
    public abstract void queryError();
    public abstract void queryTimedOut();

    public Query getQuery()
    {
        return query;
    }
}
