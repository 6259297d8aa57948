/*
 * Holds one object-manager context and one connection to a host, and runs SQL queries over the
 * pair. A caller or subclass must connect first, through the address constructor or
 * initialize(address), and then authenticate, because connect itself does no authentication.
 * runSQL and drSQL both send queries through context.execSQL on the shared connection and differ
 * only in how they turn failures into exceptions. runSQL wraps communication, provider and
 * security failures as EnvironmentException, while drSQL keeps provider failures apart as
 * DRProviderException. connect records fullAddress, which later log and error text reuse.
 */
package dr.common;

import com.hp.cmomc.CMAuthenProvider;
import com.hp.cmomc.CMBadProtocolException;
import com.hp.cmomc.CMConnection;
import com.hp.cmomc.CMContext;
import com.hp.cmomc.CMInstanceTable;
import com.hp.cmomc.CMProviderException;
import com.hp.cmomc.CMSecurityException;

import java.io.IOException;
import java.net.UnknownHostException;

/**
 * This class encapsulates the CM object manager's context and
 * connection to a host, and runs SQL queries over them.
 */

public abstract class GeneralOM {
    protected CMContext context;
    protected CMConnection connection;
    protected String fullAddress; // for logging
    /**
     * The connection is left null, so initialize(address) or connect must run before authenticate
     * or any query.
     */
    public GeneralOM() {
	initialize();
    }

    public GeneralOM(String address)
	    throws EnvironmentException {
	initialize(address);
	System.gc();
    }

    private void initialize() {
	context = new CMContext();
	connection = null;
    }

    /**
     * A new context replaces the old one before connecting, so each call starts from a fresh
     * context and a fresh connection.
     */
    protected void initialize(String address)
	    throws EnvironmentException {
	DRLog.log(6, "Initializing general OM for "
		+address);
	initialize();
	connect(address);
	DRLog.log(6, "General OM initialized for "
		+fullAddress);
    }

    public void connect(String address) throws EnvironmentException {
	// If the PROBE_PORT property is set, we append it
	// to the current address.
	String probePort = System.getProperty("PROBE_PORT");
	// With PROBE_PORT set to 5000, address nodeA becomes nodeA:5000; without the property, the
	// address is used as given.
	if (probePort == null) {
	    fullAddress = address;
	} else {
	    fullAddress = address+":"+probePort;
	}
	// UnknownHostException has to be caught before IOException, its parent. Any failure not listed
	// here goes to Program.abort instead of reaching the caller.
	try {
	    connection =
		new CMConnection(fullAddress, DRLog.getDefaultCategory(),
			"provider:drprovider", DRLog.getLog());
	    // No need to getAuthentication(). We do that in authenticate()
	} catch (UnknownHostException e) {
	    throw new EnvironmentException("Error connecting to host "
		    +fullAddress,e);
	} catch (IOException e) {
	    throw new EnvironmentException("Error connecting to host "
		    +fullAddress, e);
	} catch (CMBadProtocolException e) {
	    throw new EnvironmentException("Error connecting to host "
		    +fullAddress, e);
	} catch (CMSecurityException e) {
	    throw new EnvironmentException("Error connecting to host "
		    +fullAddress, e);
	} catch (Exception e) {
	    Program.abort(e, "Error connecting to host "+fullAddress);
	}
    }

    /**
     * This needs a connection made by connect; if the connection is still null, the resulting
     * failure falls to the last catch.
     */
    public void authenticate(CMAuthenProvider authenticator)
	    throws EnvironmentException {
	try {
	    connection.getAuthentication(authenticator);
	} catch (IOException e) {
	    throw new EnvironmentException(
		    "Local authentication failed", e);
	} catch (CMSecurityException e) {
	    throw new EnvironmentException(
		    "Local authentication failed", e);
	} catch (Exception e) {
	    Program.abort(e, "LocalOM authentication failed");
	}
    }

    /**
     * Run a query over this object's connection.  Communication,
     * provider and security failures are thrown as
     * <code>EnvironmentException</code>; any other failure aborts.
     */
    protected CMInstanceTable runSQL(String SQLString)
	    throws EnvironmentException {
	DRLog.log(6, "SQL: "+SQLString);
	try {
	    // Every query uses the shared context and connection, so the object must be connected and
	    // authenticated first.
	    CMInstanceTable iTable = context.execSQL(connection,SQLString);
	    return iTable;
	} catch (IOException e) {
	    throw new EnvironmentException(SQLString, e);
	} catch (CMProviderException e) {
	    throw new EnvironmentException(SQLString, e);
	} catch (CMSecurityException e) {
	    throw new EnvironmentException(SQLString, e);
	} catch (Exception e) {
	    Program.abort(e, "SQL "+SQLString+" failed");
	    // This return is required for the method to compile, since the compiler cannot see what
	    // abort does; null reaches the caller only if abort returns.
	    return null;
	}
    }

    protected CMInstanceTable drSQL(String SQLString)
	    throws EnvironmentException, DRProviderException {
	DRLog.log(6, "SQL: "+SQLString);
	try {
	    CMInstanceTable iTable = context.execSQL(connection,SQLString);
	    return iTable;
	} catch (IOException e) {
	    throw new EnvironmentException("SQL "+SQLString+" failed", e);
	} catch (CMProviderException e) {
	    // Unlike runSQL, provider failures here keep their own type and the SQL text. Security
	    // failures are not mapped and fall through to abort.
	    throw new DRProviderException("SQL to "+fullAddress+"failed", e, SQLString);
	} catch (Exception e) {
	    Program.abort(e, "SQL "+SQLString+" failed");
	    return null;
	}
    }


}
