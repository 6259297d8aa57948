/*
 * Runs the polling cycle for one cluster on its own thread. Each cycle submits the cluster's
 * status query, checks on it halfway through a timeout window and forces it to complete at the
 * window's end. It then collects garbage, logs memory use and may end the process before sleeping
 * until the next poll. The loop holds the cluster mutex except while sleeping, and it sleeps on
 * this object's monitor so that clusterStatusQueryDone can wake it early. setClusterStatusQuery
 * has to come before startTiming, and system properties can disable timeouts or the restart, or
 * fix the interval.
 */
package dr.sentryd;

import dr.common.DRLog;
import dr.common.Mutex;
import dr.common.Program;
import dr.test.TestDriver;

import java.util.Date;

/**
 * This class represents a timer that periodically submits the status query
 * of a cluster, times it out if it does not complete, and restarts the
 * daemon once the restart interval has passed.
 */

public class QueryTimer implements Runnable
{
    private ClusterStatusQuery clusterStatusQuery;
    private Cluster cluster;

    /**
     * Cleared after each submit and set by clusterStatusQueryDone; run uses it to skip the check
     * and completion steps for a query that has already finished.
     */
    private boolean queryCompleted;
    
    private final int MINNOTIFYTIME = 8000; // 8 seconds
    private final int MINQUERYTIME = 5000; // 5 seconds
    
    /**
     * Poll period in milliseconds; it stays Integer.MAX_VALUE until setClusterStatusQuery or the
     * QUERY_INTERVAL property lowers it.
     */
    private int queryInterval;
    private boolean queryIntervalOverride;
    
    private int minNotifyTime;
    private boolean daemonRestartConfigured;
    private long timingStarted = 0;
    private boolean noQueryTimeouts;
    
    private long loops = 0;
    
    private Thread thread_;
    private Thread thread()
    {
        return thread_;
    }
    private void thread(Thread thread)
    {
        thread_ = thread;
    }

    public QueryTimer(Cluster cluster)
    {
        initialize(cluster);
	System.gc();
    }
    
    private void initialize(Cluster cluster)
    {
        this.cluster = cluster;
        setMinNotifyTime();
        thread(new Thread(this));
        // The restart after the interval is on by default. Only the property value FALSE, in any
        // letter case, turns it off, and any value other than TRUE or FALSE exits with status 1.
        daemonRestartConfigured = true;
        String mlWorkaround = System.getProperty("SENTRYD_MEMLEAK_WORKAROUND");
        if (mlWorkaround != null) {
            String mlWorkaroundUpper = mlWorkaround.toUpperCase();
            if (mlWorkaroundUpper.equals("TRUE")) {
                DRLog.log(4, "Running with memory leak workaround");
                daemonRestartConfigured = true;
            }
            else if (mlWorkaroundUpper.equals("FALSE")) {
                DRLog.log(4, "Running without memory leak workaround");
                daemonRestartConfigured = false;
            }
            else Program.exit(1, "Invalid value for SENTRYD_MEMLEAK_WORKAROUND: " + mlWorkaround);
        }
        
        // SENTRYD_NO_QUERY_TIMEOUTS follows the same rule but defaults to off. When it is on, run
        // waits for each query to finish instead of checking on it and timing it out.
        noQueryTimeouts = false;
        String noQueryTimeoutsProperty = System.getProperty("SENTRYD_NO_QUERY_TIMEOUTS");
        if (noQueryTimeoutsProperty != null) {
            String noQUpper = noQueryTimeoutsProperty.toUpperCase();
            if (noQUpper.equals("TRUE")) {
                DRLog.log(4, "Running without timing out queries");
                noQueryTimeouts = true;
            }
            else if (noQUpper.equals("FALSE")) {
                DRLog.log(4, "Timing out queries as usual");
                noQueryTimeouts = false;
            }
            else Program.exit(1, "Invalid value for SENTRYD_NO_QUERY_TIMEOUTS:" + noQueryTimeoutsProperty);
        }
        
        queryInterval = Integer.MAX_VALUE;
        queryIntervalOverride = false;
	// A non-negative QUERY_INTERVAL fixes the interval, so setClusterStatusQuery will not lower
	// it; a negative number is ignored, and a non-number exits.
	String queryIntervalString = System.getProperty("QUERY_INTERVAL");
	if (queryIntervalString != null) {
            try {
                int qInt = Integer.parseInt(queryIntervalString);
                if (qInt >= 0) {
                    queryIntervalOverride = true;
                    DRLog.log(4, "Monitor interval for cluster "
                              + cluster.getName() + " overridden by "
                              + "command line option to " + qInt);
                    queryInterval = qInt;
                }
            } catch (Exception e) {
                Program.exit(1, "Bad value for monitor interval override: "
                             + queryIntervalString);
            }
        }
        
        DRLog.log(6, "Query timer initialized for cluster " + 
                  cluster.getName());
    }

    /**
     * Thread.start can be called only once, so a second call throws IllegalThreadStateException;
     * with no query set, the cluster is simply not monitored.
     */
    public synchronized void startTiming()
    {
        if (clusterStatusQuery != null) {
            DRLog.log(6, "Starting query timer for cluster " +
                      cluster.getName());
            thread().start();
            timingStarted = System.currentTimeMillis();
        } else {
            DRLog.log(5, "No monitoring of cluster " +
                      cluster.getName());
        }
    }

    public void run()
    {
        // The mutex is held for the whole loop and released only inside checkAndWait and the
        // no-timeout wait, so other users of the cluster mutex get it while this thread sleeps.
        Mutex clusterMutex = cluster.getMutex();

        clusterMutex.lock();
        Program.assert_(clusterStatusQuery != null,
                        "Status Query for cluster " +
                        clusterStatusQuery.getTargetCluster() +
                        " is missing");
        
        // The start message is logged only for a run started with the -1 option, which clears
        // Sentryd's restarted flag.
        if (!Sentryd.instance().getRestarted()) {
            DRLog.log(4, "Starting to monitor cluster " +
                      cluster.getName());
        }
        
        // For example, a 60000 ms interval with the 8000 ms reserve gives a 52000 ms timeout
        // window and a check at 26000 ms. A window under 5000 ms, including a negative one, only
        // produces a warning.
        long queryWakeInterval = queryInterval - minNotifyTime;
        long dataCheckWakeInterval = queryWakeInterval / 2;
        if (queryWakeInterval < MINQUERYTIME) {
            DRLog.log(3, "Monitoring interval " +
                      queryInterval + " is too small.");
        }
        DRLog.log(6, "Query timeout is " +
                  ((float) queryWakeInterval / 1000.) +
                  " seconds");
        long startTime = System.currentTimeMillis();
        long queryWakeTime = startTime;
        // Times advance from the previous scheduled wake rather than from the current time, so a
        // slow cycle does not shift later polls.
        while (true) {
	    // Set the timers for the next iteration
            long dataCheckTime = queryWakeTime + dataCheckWakeInterval;
            long queryTimeoutTime = queryWakeTime + queryWakeInterval;
            queryWakeTime += queryInterval;
            DRLog.log(6, "Query wake: " +
                      new Date(queryTimeoutTime) + "Poll wake: " +
                      new Date(queryWakeTime));

            TestDriver.instance().nextContext();
            clusterStatusQuery.submitQuery();
            setQueryCompleted(false);
            Sentryd.updateSentryd();
            
            if (!noQueryTimeouts) {
                // check query that hasn't completed
                checkAndWait(dataCheckTime, clusterMutex);
                // checkQuery runs only if the query is still open at the halfway point. The second
                // wait covers whatever time is left until the timeout, even when a completion
                // notify ended the first wait early.
                if (!getQueryCompleted()) {
                    clusterStatusQuery.checkQuery(); 
                }
                // make sure that we wake up at the query timeout time
                checkAndWait(queryTimeoutTime, clusterMutex);
                // A query still open at the timeout is forced to complete before the next poll.
                if (!getQueryCompleted()) {
                    clusterStatusQuery.completeQuery(); 
                }
            } else {
                // Without timeouts the loop releases the mutex and blocks until
                // clusterStatusQueryDone sets the flag; the while loop around wait ignores wakeups
                // that come before the flag is set.
                if (!queryCompleted) {
                    try {
                        clusterMutex.unlock();
                    
                        synchronized(this) {
                            while (!queryCompleted) {
                                wait();
                            }
                        }

                        clusterMutex.lock();
                    } catch (Exception e) {
                        Program.abort(e, "Unexpected exception");
                    }
                    Program.assert_(queryCompleted, "Query not completed");
                }
            }
            
            DRLog.log(6, "Taking out the trash...");
	    System.gc();
            checkMemory();
            exitIfRunEnough();
            // wait until the next poll time
            checkAndWait(queryWakeTime, clusterMutex);
        }
    }
    
    /**
     * If the wake time is in the future, it releases the mutex, sleeps for at most the remaining
     * time and then relocks; if the wake time has already passed, it returns at once. With a 60000
     * ms interval, being more than 6000 ms late logs a warning unless timeouts are disabled.
     */
    private void checkAndWait(long wakeupTime, Mutex mutex)
    {
        long waitTime = wakeupTime - System.currentTimeMillis();
        
        if (waitTime > 0) {
            mutex.unlock();
            queryTimerWait(waitTime); // sleep
            mutex.lock();
        } else if (waitTime < -(queryInterval / 10)) {
            // warn when we fell behind by more than a tenth of the interval
            if (!noQueryTimeouts) {
                DRLog.log(3, "Monitoring of cluster " +
                          cluster.getName() + " falling behind by " +
                          ((float) -waitTime / 1000.0) + " seconds");
                DRLog.log(3, "Please increase monitoring interval");
            }
        }
    }

    private synchronized void queryTimerWait(long timeWait)
    {
        DRLog.log(6, "Cluster " + cluster.getName() +
                  "'s monitoring timer sleeping for " + (timeWait/1000) +
                  " seconds");
        try {
            wait(timeWait);
        } catch (InterruptedException e) {
            Program.abort("Unexpected query timer interruption");
        }
    }
    
    /**
     * Sets the completion flag and notifies, waking the timer thread if it is sleeping in
     * queryTimerWait or in the no-timeout wait.
     */
    public synchronized void clusterStatusQueryDone()
    {
        DRLog.log(6, "Cluster " + cluster.getName() +
                  "'s monitoring timer awakened by completion of queries.");
        setQueryCompleted(true);
        
        notify();
    }

    private synchronized void setQueryCompleted(boolean complete)
    {
        queryCompleted = complete;
    }
    
    private synchronized boolean getQueryCompleted()
    {
        return queryCompleted;
    }
 
    private void checkMemory()
    {
        Runtime run = Runtime.getRuntime();
        long freeMem = run.freeMemory();
        long freeMemKbytes = freeMem / 1024;
        long totalMem = run.totalMemory();
        long totalMemKbytes = totalMem / 1024;
        
        long numThreads = Thread.activeCount();

        // loops counts cycles from zero, so the level-4 line is written on cycles 1, 101, 201 and
        // so on, and only when the interval is overridden; the level-5 line below is written every
        // cycle.
        if (loops++ % 100 == 0) { // every 100 times                
            // only when run with an overridden query interval
            if (queryIntervalOverride) {
                DRLog.log(4, "Total memory = " + totalMemKbytes +
                          ", free = " + freeMemKbytes + ", threads = " +
                          numThreads);
            }
        }

        DRLog.log(5, "Total memory = " + totalMemKbytes +
                  ", free = " + freeMemKbytes + ", threads = " +
                  numThreads);
    }

    private void exitIfRunEnough()
    {
        // With the default 82,860,000 ms restart interval, the process exits with status 0 at the
        // end of the first cycle that finishes more than 23 hours and 1 minute after startTiming.
        if (daemonRestartConfigured && (System.currentTimeMillis() > timingStarted + Sentryd.instance().getDaemonRestartInterval())) {
            DRLog.log(4, "cmclsentryd restarting to refresh resources");
            DRLog.log(4, "now=" + System.currentTimeMillis()
                      + ", start=" + timingStarted + ", delta="
                      + Sentryd.instance().getDaemonRestartInterval());
            System.exit(0);
        }
    }

    public void setClusterStatusQuery(ClusterStatusQuery clusterStatusQuery)
    {
        this.clusterStatusQuery = clusterStatusQuery;
        // The smaller of the current interval and the query's interval wins, so the first call
        // replaces the Integer.MAX_VALUE start value; an override from QUERY_INTERVAL is never
        // replaced.
        if (clusterStatusQuery.getQueryInterval() < queryInterval &&
            !queryIntervalOverride) 
        {
            queryInterval = clusterStatusQuery.getQueryInterval();
        }
        DRLog.log(5, "Using monitor interval " + queryInterval +
                  " for cluster " + cluster.getName());
    }

    public ClusterStatusQuery getClusterStatusQuery()
    {
        return clusterStatusQuery;
    }

    public boolean getNoQueryTimeouts()
    {
        return noQueryTimeouts;
    }

    private void setMinNotifyTime()
    {
        String minNotifyTimeProperty = System.getProperty("SENTRYMINNOTIFYTIME");
        if (minNotifyTimeProperty == null) {
            if (TestDriver.instance().getTesting()) {
                minNotifyTime = MINNOTIFYTIME;
            } else {
                minNotifyTime = MINNOTIFYTIME;
            }
        } else {
            minNotifyTime = Integer.valueOf(minNotifyTimeProperty).intValue();
        }
        DRLog.log(6, "Min query time set to "
                  + minNotifyTime);
    }
    
    public long getQueryInterval()
    {
        return queryInterval;
    }
}
