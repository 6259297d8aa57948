/*
 * Represents the move of a timed-out timer to another status. The target StatusTimer is looked up
 * once, at construction. When it fires, it inserts a status event carrying the new status and the
 * watch request id through the local object manager, and records that insert with the test driver.
 */
package dr.sentryd;

import com.hp.cmomc.CMInstance;
import com.hp.concl.common.Text;

import dr.common.DRLog;
import dr.common.LocalOM;
import dr.common.Program;
import dr.test.TestDriver;

public class TimeoutAbort {

    private String notifyInsertString;
    private StatusTimer newStatusTimer;

    // CONSTRUCTORS

    // constructor from CMInstance
    public TimeoutAbort (
	CMInstance	statusChange,
	StatusNotifier	statusNotifier
    ) {
	// Reads only the condition's newStatusValue; the condition's other fields are not used here.
	this (
	    (String) statusChange.get ("newStatusValue"),
	    statusNotifier
	);
    } // TimeoutAbort

    // constructor from explicit new status (default)
    public TimeoutAbort (
	String		newStatusValue,
	StatusNotifier	statusNotifier
    ) {
	initialize (newStatusValue, statusNotifier);
	System.gc();
    } // TimeoutAbort

    // INSTANCE METHODS

    // initailize an instance
    private void initialize (
	String		newStatusValue,
	StatusNotifier	statusNotifier
    ) {
	DRLog.log (
	    6,
	    "creating TimeoutAbort for status change to " + newStatusValue
	);
	// The notifier must already hold a timer for this status; otherwise Program.abort is called.
	newStatusTimer = statusNotifier.findTimer (newStatusValue);
	if (newStatusTimer == null) {
	    Program.abort (
		"Missing timer for abort to status "
		    + newStatusValue
	    );
	}
    } // initialize

    // issue a notification
    public void issueNotification(
	) {
	Program.assert_ (
	    newStatusTimer != null,
	    "Null newStatusTimer"
	);
	// Timestamped when the abort fires, not when it was created; the field keeps the last
	// statement sent.
	notifyInsertString = newInsertString (System.currentTimeMillis ());
	DRLog.log (
	    6,
	    "TimeoutAbort notify: "
	    + notifyInsertString
	);
	LocalOM.instance().runSQL( notifyInsertString );
	TestDriver.instance().recordNotifyEvent( notifyInsertString );
    } // issueNotification

    // get the new status
    public String getNewStatus () {
	// Derived from the target timer, and matched by StatusTimeout.findAbort.
	return newStatusTimer.getStatusValue ();
    } // getNewStatus

    private String newInsertString (
	long ts
    ) {
	// Uses the same 20-digit zero padding of the timestamp as StatusTimeout.
	return "insert DRStatusEvent (timestamp, currentValue, source) values (\""
		+ Text.repeatChars( '0', 20 - Long.toString( ts ).length() ) + Long.toString( ts ) + "\", \""
		+ getNewStatus ()
		+ "\", \""
		+ newStatusTimer.getStatusNotifier().getWatchRequestId()
		+ "\")";
    }
} // TimeoutAbort
