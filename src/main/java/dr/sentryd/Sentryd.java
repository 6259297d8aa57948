/*
 * Starts the monitoring daemon and keeps it alive. Construction records the object as the
 * singleton, parses the options, finds the local cluster id, inserts a row with the daemon's start
 * time and builds the continental cluster from the configured one. A missing cluster, a failed
 * insert or a missing continental cluster ends the program. main then registers with the monitor
 * daemon, starts monitoring and parks the main thread for good, leaving the work to other threads.
 * updateSentryd is called on each poll to refresh the daemon row's last update time.
 */
package dr.sentryd;

import com.hp.cmomc.CMInstance;
import com.hp.cmomc.CMInstanceTable;

import dr.common.DRLog;
import dr.common.DRProviderException;
import dr.common.LocalOM;
import dr.common.Program;

import java.util.Date;
import java.util.StringTokenizer;

public class Sentryd {
    
    // contains state information about the local cluster
    private ContinentalCluster continentalCluster;
    /**
     * True unless the -1 option is given; QueryTimer logs its start message only when this flag is
     * false.
     */
    private boolean restarted;

    private final long DEFAULTRESTARTINTERVAL =  82860000; // 23 hours 1 minute
    private long daemonRestartInterval;
    
    private final long DEFAULTMAXTIMETOSTARTUP = 600000; // 10 minutes
    private long maxTimeToStartup;
    
    private static Sentryd sentryd = null;
    public static Sentryd instance() {return sentryd;}

    /**
     * Creates a new instance of sentryd
     */
    public Sentryd(String argv[]) {
        initialize(argv);
	System.gc();
    }
    
    private void initialize(String argv[]) {
        DRLog.setArea("dr.sentryd");
        DRLog.log(6, "Initializing sentryd");

        // Set before parseArgs and the database steps, so instance() already returns this object
        // while construction is still running.
        sentryd = this;
	
        parseArgs(argv);
        
        CMInstanceTable clusters = LocalOM.instance().runSQL("select id from SGCluster");
        
        // Zero rows means this node is not part of a cluster, so the daemon exits with status 1.
        if (clusters.size() == 0) {
            Program.exit(1, "cmclsentryd must be run from a node in a cluster");
        }
        // get the id of the cluster that we belong to (don't really care about the name)
        String localClusterId = (String) clusters.get("id");
        DRLog.log(6, "Local cluster has id " + localClusterId);
	
        LocalOM.instance().setLocalClusterId(localClusterId);
	
        // record that this sentryd is running on this machine
        String startTime = (new Date()).toString();
        try {
            // Both time columns start at the same value; updateSentryd later refreshes only
            // lastUpdateTime.
            LocalOM.instance().drSQL("insert DRSentryDaemon (dataVersion, startTime, lastUpdateTime) values (0, \"" +
                                     startTime + "\", \"" + startTime + "\")");
	} catch (DRProviderException dre) {
            Program.exit(1, dre, "Failed to initialize sentry daemon");
	} 

        // Get our continental cluster
        CMInstanceTable continentalClusters = LocalOM.instance().runSQL("select * from DRContinentalCluster");
	
        // there should really never be more than one instance in DRContinentalCluster
        if (continentalClusters.size() == 0) {
            String message = ("No continental cluster found on this node.\nPlease issue cmapplyconcl on this node\n" +
                              "and restart the ccmonpkg monitor package.\n");
	    System.err.print(message);
            Program.exit(1, message);
        } else if (continentalClusters.size() > 1) {
            // More than one row is only logged, and the program continues with the instance the
            // table returns.
            DRLog.log(2,  "More than one continental cluster defined on this node.  Using the first one.");
        }
	
        CMInstance continentalClusterState = continentalClusters.getInstance();
        
        continentalCluster = new ContinentalCluster(continentalClusterState);
    }

    private void parseArgs(String argv[]) {
	// using default arguments
	restarted = true;
        maxTimeToStartup = DEFAULTMAXTIMETOSTARTUP;
        daemonRestartInterval = DEFAULTRESTARTINTERVAL;
	
        // Only arguments that begin with a dash are examined, and the others are skipped. An
        // option's value has to be in the same argument after a space, because each option is
        // tokenized on its own.
        for (int i = 0; i < argv.length; i++) {
            String opt = argv[i];
            if (opt.startsWith("-")) { // an option, not a value
		
                DRLog.log(6, "Examining arg \"" + opt + "\"");
                switch (opt.charAt(1)) {
                    case '1':
                        restarted = false;
                        break;
                    case 'R':
                    {
                        // Splits on spaces and colons, so the argument "-R 23:1" gives hours 23
                        // and minutes 1, and (23 * 60 + 1) * 60 * 1000 = 82,860,000 ms, the same
                        // as the default. A missing or non-numeric part reaches usage.
                        StringTokenizer st = new StringTokenizer(opt, " :");
			
			st.nextToken();
			try {
			    int hours = Integer.parseInt(st.nextToken());
			    DRLog.log(6,  "Restart hours: " + hours);
			    daemonRestartInterval = (hours * 60);
			    
			    int minutes = Integer.parseInt(st.nextToken());
			    DRLog.log(6,  "Restart minuts: " + minutes);
			    daemonRestartInterval += minutes;
			    
			    daemonRestartInterval *= (60 * 1000); // convert to msec
			} catch (Exception nfe) {
                            DRLog.log(2, "Bad restart time: " +
                                      argv[i]);
                            usage();
			}
                    }
		    break;
                    case 'S':
                    {
                        // "-S 10" gives 10 * 60 * 1000 = 600,000 ms, the default maximum startup
                        // time; a bad or missing number reaches usage.
                        StringTokenizer st = new StringTokenizer(opt, " ");
			
			st.nextToken();

			try {
			    maxTimeToStartup = Integer.parseInt(st.nextToken()) * 60 * 1000; // convert to msec
			} catch (Exception nfe) {
                            DRLog.log(2,
                                      "Bad status expire time: " + argv[i]);
                            usage();
			}
		    }
		    break;
                    // Any other character after the dash, including a digit other than 1, ends the
                    // program through usage.
                    default:
                        DRLog.log(2, "Invalid option " + opt);
                        usage();
                }
            }
        }
	
        DRLog.log(5,  "Using restart interval " + daemonRestartInterval);
        DRLog.log(5,  "Using max startup time " + maxTimeToStartup);
    }
    
    private void usage() {
        Program.exit(1, "Valid options are:\n     -1\n     -R " +
                     "<hours:minutes before restart>");
    }
	
    /**
     * @param argv the command line arguments
     */
    public static void main(String[] argv) {
        // The constructor assigns the static sentryd field, which the following calls go through.
        new Sentryd(argv);
        
        // don't really do anything here; it's all done in the background
        
        sentryd.connectToEmsMonitor();
	
        sentryd.continentalCluster.startMonitoring();
        // Blocks the main thread on this object's monitor, and an interrupt aborts the program.
        sentryd.waitForever();
    }
    
    private synchronized void waitForever() {
        // this is never notified, thus waitForever
        DRLog.log(6, "Sentryd waiting");
        try {
            wait();
        } catch (InterruptedException e) {
            Program.abort("main: unexpected interruption");
        }
    }
    
    /**
     * Connect to the EMS Monitor daemon
     */
    private void connectToEmsMonitor() {
        DRLog.log(6, "Connecting to EMS Monitor");
	LocalOM.instance().runSQL("insert DREmsMonitorDaemon (dataVersion) values (0)");
    }
    
    /**
     * Set the lastUpdateTime 
     */
    public static void updateSentryd() {
        // Called from QueryTimer.run on each poll; a database failure here ends the program with
        // status 1.
        String updateTime = (new Date()).toString();
        try {
            LocalOM.instance().drSQL("update DRSentryDaemon set lastUpdateTime = \"" + updateTime + "\"");	
        } catch (DRProviderException dre) {
            Program.exit(1, dre, "Problem with routine components check");
        }
    }

    public boolean getRestarted() {
	return restarted;
    }

    public long getMaxTimeToStartup() {
	return maxTimeToStartup;
    }

    public long getDaemonRestartInterval() {
        return daemonRestartInterval;
    }
}
