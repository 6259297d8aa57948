package dr.common;

import com.hp.cmomc.CMInstanceTable;
import com.hp.cmomc.CMLocalHostAuthenProvider;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The <code>LocalOM</code> class is a singleton class that represents
 * Continental Cluster objects of the local Continental Cluster.
 */

public class LocalOM extends GeneralOM {

    // The local cluster ID.  There's no guarantee that this value
    // is ever set.
    private String localClusterId = null;

    // The singleton object
    private static LocalOM instance_ = null;

    // Return the singleton LocalOM object
    public static LocalOM instance() {
	// Created on first call. The constructor connects and authenticates, and exits the program if
	// either step fails.
	if (instance_ == null) {
	    // Singleton creation
	    instance_ = new LocalOM();
	}
	return instance_;
    }

    // Connects and authenticates to the local host
    public LocalOM() {
	try {
	    // Always "localhost"; connect() appends PROBE_PORT if that property is set.
	    super.initialize("localhost");
	    authenticate();
	    DRLog.log(5, "Local communication initialized");
	} catch (EnvironmentException e) {
	    Program.exit(1, e, "Local communication initialization failed");
	}
    }

    private void authenticate() {
	try {
	    super.authenticate(new CMLocalHostAuthenProvider());
	} catch (EnvironmentException e) {
	    Program.exit(1, e, "Could not authenticate connection to local host");
	}
    }


    /**
     * Run a query for local administration of the local Continental
     * Cluster.  If the query fails, the program exits, since
     * consistency is then unknown.
     */
    public CMInstanceTable runSQL(String SQLString){
	CMInstanceTable iTable = null;
	try {
	    // An EnvironmentException exits the program and anything else aborts, so callers never see
	    // a failure.
	    iTable = super.runSQL(SQLString);
	} catch (EnvironmentException e) {
	    e.log(6);
	    Program.exit(1, "Operation on local Continental Cluster failed");
	} catch (Exception e) {
	    Program.abort(e, "runSQL unexpected exception");
	}
	return iTable;
    }

    public CMInstanceTable drSQL(String SQLString)
	    throws DRProviderException {
	CMInstanceTable iTable = null;
	try {
	    iTable = super.drSQL(SQLString);
	} catch (DRProviderException e) {
	    // Provider errors are rethrown so callers can examine the errno; communication errors
	    // exit.
	    throw e;
	} catch (EnvironmentException e) {
	    Program.exit(1, e);
	} catch (Exception e) {
	    Program.abort(e, "runSQL unexpected exception");
	}
	return iTable;
    }

    /**
     * This is a method for debugging queries.  It clears the
     * connection's cache before running the query.  Any exception
     * is logged at debug level and null is returned; the program
     * does not exit.  It should not be used for general-purpose
     * queries but rather for testing.
     */
     public CMInstanceTable debugSQL(String sqlString) {
	 CMInstanceTable returnTable = null;
	 try {
	     DRLog.log(6, "Clearing cache");
	     connection.clearCache();
	     returnTable = super.runSQL(sqlString);
	 } catch (Exception e) {
	     debugPrint(e);
	 }
	 return returnTable;
     }

    private void debugPrint(Exception e) {
	DRLog.log(6, e.getMessage());
	StringWriter buffer = new StringWriter();
	e.printStackTrace(new PrintWriter(buffer));
	DRLog.log(6, buffer.toString());
    }
    
    /**
     * Get the local cluster ID for the local Continental Cluster.
     * @return the String representation of the local cluster ID
     */
    public String getLocalClusterId() {
	// Null until setLocalClusterId is called.
	return localClusterId;
    }

    /**
     * Set the local cluster ID for the local Continental Cluster.
     * @param localId the String representation of the local cluster ID
     */
    public void setLocalClusterId(String localId) {
	localClusterId = localId;
    }

}
