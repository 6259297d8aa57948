package com.hp.cmomc;

import dr.common.DRLog;
import dr.common.Program;
import dr.test.TestDriver;

import java.io.IOException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;

/**
 * This class overrides some of CMConnection's methods so that testing can
 * be performed on them.  TestCMConnection checks with the
 * TestDriver to see whether to behave normally, throw an exception, or hang.
 */
public class TestCMConnection extends CMConnection {
    
    // The testing address for the connection, as known to the TestDriver.
    private String DRaddress;

    // The CMContext associated with this connection.  It is set by
    // DRsetContext(), which is called during initialization.
    private CMContext DRcontext;

    /**
     *  Constructs a TestCMConnection.  TestDriver uses the address
     * to set the context for its queries.
     * NOTE: This method assumes address != null.
     */
    public TestCMConnection(String address)
	    throws UnknownHostException, IOException,
	    InterruptedException, CMBadProtocolException,
	    CMException {
	// The superclass is built from the TestDriver's context for the
	// address rather than from the address itself.
	super(TestDriver.instance().getAddressContext(address));
	// DRinitialize runs only after super() returns, so the real superclass connection already
	// exists before any test failure or hang is applied.
	DRinitialize(address);

    }

    /**
     * Initialize the connection.  This method mimics the connection
     * process.  It checks the <code>TestDriver</code> to see what type
     * of connection success/failure to mimic for the current test.
     */
    private void DRinitialize(String address) 
	    throws UnknownHostException, IOException,
	    InterruptedException, CMBadProtocolException,
	    CMException {
	// Outside a test run this exits the program rather than acting as a real connection.
	if (TestDriver.instance().getTesting()) {
	    Program.assert_(address != null, "Null address for test connection");
	    DRaddress = address;
	    // DRsetContext looks the context up by DRaddress, so the address must be stored first.
	    DRsetContext();
	    Program.assert_(DRcontext != null, 
		    "Null context for test connection");
	    String connectAction =
		TestDriver.instance().getConnectAction(DRaddress);
	    DRLog.log(5, "Address "+address
		    +" connect "+connectAction);
	    // Actions are matched as exact, case-sensitive strings; any string not listed here exits
	    // the program with status 1.
	    if (connectAction.equals("succeed")) {
		// Authentication is not done here; see getAuthentication().
		return;
	    } else if (connectAction.equals("hang")) {
		// DRhang never returns, so a "hang" action blocks the constructing thread for good.
		DRhang(1000000);
	    } else if (connectAction.equals("UnknownHostException")) {
		throw new UnknownHostException("Test Exception");
	    } else if (connectAction.equals("NoRouteToHostException")) {
		throw new NoRouteToHostException("Test Exception");
	    } else if (connectAction.equals("IOException")) {
		throw new IOException("Test Exception");
	    } else if (connectAction.equals("InterruptedException")) {
		throw new InterruptedException("Test Exception");
	    } else if (connectAction.equals("CMBadProtocolException")) {
		throw new CMBadProtocolException("Test Exception");
	    } else if (connectAction.equals("CMException")) {
		// Watch out--CMException is the parent class of many
		// other exceptions.  If we test for other types of
		// CMException's here, we have to be sure to test for
		// children before their parents.
		throw new CMException("Test Exception");
	    } else {
		Program.exit(1, "Don't understand connect action "
			+connectAction
			+" for address "+DRaddress);
	    }
	} else {
	    Program.exit(1, "Initializing TestCMConnection while not testing");
	}
    }


    //  The following methods mimic those of CMConnection.

    /**
     * Authenticate this connection... Mimics the authentication process
     */
    public void getAuthentication(CMAuthenProvider initAuthenticator)
	    throws IOException, InterruptedException,
	    CMSecurityException, CMException {
	// The superclass is never called here, so on "succeed" no real authentication takes place.
	if (TestDriver.instance().getTesting()) {
	    String authenAction =
		TestDriver.instance().getAuthenAction(DRaddress);
	    // DRaddress is set only by DRinitialize, so this relies on the constructor having run in
	    // testing mode.
	    DRLog.log(5, "Address "+DRaddress
		    +" authen "+authenAction);
	    if (authenAction.equals("succeed")) {
		return;
	    } else if (authenAction.equals("hang")) {
		DRhang(1000000);
	    } else if (authenAction.equals("IOException")) {
		throw new IOException("Test Exception");
	    } else if (authenAction.equals("InterruptedException")) {
		throw new InterruptedException("Test Exception");
	    } else if (authenAction.equals("CMSecurityException")) {
		throw new CMSecurityException("Test Exception");
	    } else if (authenAction.equals("CMException")) {
		// Watch out--CMException is the parent class of many
		// other exceptions.  If we test for other types of
		// CMException's here, we have to be sure to test for
		// children before their parents.
		throw new CMException("Test Exception");
	    } else {
		Program.exit(1, "Don't understand authentication action "
			+authenAction
			+" for address "+DRaddress);
	    }
	} else {
	    Program.exit(1, "Authenticating TestCMConnection while not testing");
	}
    }

    /**
     * Wait for a given period of time over and over, ignoring
     * any notifications or interrupts.  This never returns.
     */
    private synchronized void DRhang(long waitTime) {
	// Each wait is bounded by waitTime, but the loop repeats it and discards interrupts, so the
	// caller never leaves.
	boolean forever = true;
	while (forever) {
	    try {
		// wait() needs this object's monitor, which the synchronized modifier provides.
		wait(waitTime);
	    } catch (InterruptedException e) {}
	}
    }

    public String DRgetAddress() {
	return DRaddress;
    }

    /**
     * Rebuilds the SGCluster table in this connection's context from the AddressAction row for
     * this address, then sets its id to clusterId.
     */
    public void DRsetupContext(String clusterId) {
	Program.assert_(DRcontext != null, "Null TestConnection context");
	DRLog.log(6, "context setup for "
		+DRaddress+" with cluster id "+clusterId);
	try {
	    CMConnection adminConnection =
		new CMConnection(TestDriver.instance().getCurrentContext());
	    DRcontext.beginTransaction();
	    // A connection in the TestDriver's current context is used to
	    // build the SGCluster table, then disconnected.
	    //
	    // First we delete any SGCluster instances that still exist.
	    DRcontext.removeInstanceTable("SGCluster");
	    int addressIndex = TestDriver.instance().getAddressIndex(DRaddress);
	    CMInstanceTable tempTable =
		DRcontext.execSQL(adminConnection, "select status, id from "
			+"AddressAction where index = "
			+addressIndex,
			"SGCluster");
	    // Exactly one row is required, so each address index must match a single AddressAction
	    // row.
	    Program.assert_(tempTable != null && tempTable.size() == 1,
		    "Bad SGCluster table create "+tempTable);	

	    DRLog.log(6, "Set status for address "+DRaddress
		    +" to "+(String) tempTable.get("status"));

	    // clusterId is placed between double quotes in the statement text, so it must not itself
	    // contain a double quote.
	    DRcontext.execSQL("update SGCluster set id = \""
		    +clusterId+"\"");
	    DRLog.log(6, "Set SGCluster id to "
		    +clusterId);

	    DRcontext.commitTransaction();
	    adminConnection.disconnect();
	} catch (Exception e) {
	    // Any failure in the steps above aborts the program; nothing is passed back to the caller.
	    Program.abort(e, "Unexpected exception setting context");
	}
    }

    /**
     * Set this TestCMConnection's context to the one the TestDriver
     * provides for this connection's address.
     */
    public void DRsetContext() {
	DRLog.log(6, "Setting context for address "+DRaddress);
	// The context is looked up again from the TestDriver on every call, replacing any earlier one.
	DRcontext = TestDriver.instance().getAddressContext(DRaddress);
    }

    public CMContext DRgetContext() {
	return DRcontext;
    }
}
