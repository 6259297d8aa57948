package com.hp.cmomc;

import dr.common.DRLog;
import dr.common.Program;
import dr.test.TestDriver;

import java.io.IOException;

/**
 * This class subclasses CMContext.  Its purpose is to override methods
 * so that queries can be tested.
 * TestCMContext checks with TestDriver to see what should done for the
 * next tested operation.  It may succeed, throw an exception, or hang.
 */
public class TestCMContext extends CMContext {
    
    /**
     * Passed to the connection's DRsetupContext before every successful query.
     */
    private String clusterId;

    /**
     * Prepare a Test context with the cluster ID of the cluster for which
     * testing is to be done.
     */
    public TestCMContext(String clusterId) {
	initialize(clusterId);
    }

    private void initialize(String clusterId) {
	// Make sure we don't instantiate a TestCMContext while not testing
	if (!TestDriver.instance().getTesting()) {
	    // Exits the whole program, so a TestCMContext can only exist during a test run.
	    Program.exit(1, "Initializing TestCMContext while not testing");
	}
	this.clusterId = clusterId;
	DRLog.log(5, "Initialized test context for cluster "
		+this.clusterId);
    }

    /**
     * Perform a query according to testing specifications.  This method
     * checks the TestDriver to decide whether to succeed, throw an
     * exception, or hang.  To succeed, it has the
     * <code>TestCMConnection</code> set up its context for this
     * cluster ID, then runs the query.  The connection must be a
     * <code>TestCMConnection</code>.
     */
    public CMInstanceTable execSQL(CMConnection connection, String sql)
	    throws CMBadSyntaxException, IOException,
	    CMException, CMObjectExistsException,
	    CMObjectNotFoundException, CMTransactionConflictException,
	    InterruptedException, CMUnsetQueryVariableException {
	// Throws ClassCastException if a plain CMConnection is passed.
	TestCMConnection testConnection =
	    (TestCMConnection) connection;
	String address = testConnection.DRgetAddress();
	CMInstanceTable returnTable = null;
	String sqlAction =
	    TestDriver.instance().getSqlAction(address);
	DRLog.log(5, "Address "+address
		+" sql "+sqlAction);
	// Only this path runs the real query. Its failures abort instead of propagating, so the
	// declared exceptions reach callers only from the test actions below.
	if (sqlAction.equals("succeed")) {
	    int addressIndex =
		TestDriver.instance().getAddressIndex(address);
	    DRLog.log(5, "Test query to address "+address
		     +" ("+addressIndex+")");
	    // First we set up the connection's context for this query,
	    // then run the query and return the result.
	    try {
		// Must run before super.execSQL so that the SGCluster table holds this address's row with
		// this cluster ID.
		testConnection.DRsetupContext(clusterId);
		returnTable = super.execSQL(connection, sql);
		Program.assert_(returnTable != null && returnTable.size() == 1,
			"Null table or bad size from query");	
		DRLog.log(6, "Got status "
			+(String) returnTable.get("status")
			+" for address "+address);
	    } catch (Exception e) {
		Program.abort(e, "Unexpected exception in TestCMContext.execSQL()");
	    }
	} else if (sqlAction.equals("hang")) {
	    // Each DRhang waits at most 1000000 ms (1000 s, about 16.7 minutes), and the loop repeats
	    // it, so a "hang" action never returns.
	    boolean forever = true;
	    while (forever) {
		DRhang(1000000);
	    }
	} else if (sqlAction.equals("CMBadSyntaxException")) {
	    throw new CMBadSyntaxException("Test Exception");
	} else if (sqlAction.equals("CMObjectExistsException")) {
	    throw new CMObjectExistsException("Test Exception");
	} else if (sqlAction.equals("CMObjectNotFoundException")) {
	    throw new CMObjectNotFoundException("Test Exception");
	} else if (sqlAction.equals("CMTransactionConflictException")) {
	    throw new CMTransactionConflictException("Test Exception");
	} else if (sqlAction.equals("CMUnsetQueryVariableException")) {
	    throw new CMUnsetQueryVariableException("Test Exception");
	} else if (sqlAction.equals("CMException")) {
	    // Watch out--CMException is the parent class of many
	    // other exceptions.  If we test for other types of
	    // CMException's here, we have to be sure to test for
	    // children before their parents.
	    throw new CMException("Test Exception");
	} else if (sqlAction.equals("IOException")) {
	    throw new IOException("Test Exception");
	} else if (sqlAction.equals("InterruptedException")) {
	    throw new InterruptedException("Test Exception");
	} else {
	    Program.exit(1, "Don't understand sql action "
		    +sqlAction
		    +" for address "+address);
	}
	// Non-null only on the "succeed" path.
	return returnTable;
    }


    /**
     * Wait for a given period of time, ignoring any interrupt.
     */
    private synchronized void DRhang(int waitTime) {
	// Returns after a single wait; callers supply any repetition.
	try {
	    wait(waitTime);
	} catch (InterruptedException e) {}
    }
}
