/*
 * Base for states that return their successor from each transition call: a new status, a timeout
 * or a failure. Each construction logs the state name, raises a static live-object count shared by
 * all subclasses and checks it against a limit of four, and finalization lowers that count again.
 */
package dr.sentryd;

import dr.common.DRLog;
import dr.common.Program;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class MonitoredState
{
    String state;

    private static AtomicInteger objectCount = new AtomicInteger(0);
    private static final int MAXCONCURRENTOBJECTS = 4;

    protected MonitoredState(String state)
    {
        DRLog.log(6, "Entering " + state + " monitored state");
        this.state = state;
        objectCount.incrementAndGet();
	Program.checkObjectCount(objectCount, MAXCONCURRENTOBJECTS,
				 this.state + "MonitoredState");
    }

    protected void finalize() throws Throwable
    {
        objectCount.decrementAndGet();
        super.finalize();
    }

    public abstract MonitoredState newStatus(String newStatus);
    public abstract MonitoredState statusTimeout(String oldStatus);
    public abstract MonitoredState statusFailure(String oldStatus);
    
    public String getState()
    {
        return state;
    }
}
