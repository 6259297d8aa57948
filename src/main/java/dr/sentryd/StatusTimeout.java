/*
 * Holds one timeout threshold of a StatusTimer, kept in milliseconds. It is either user configured
 * from a condition instance or a default zero-length timeout. When the timer's elapsed time
 * reaches it, issueNotification updates the monitored item and inserts an event through the local
 * object manager. The event is a condition-met event for configured timeouts and a plain status
 * event for defaults. It keeps one TimeoutAbort per target status, and abort fires the abort
 * matching the status the item moved to.
 */
package dr.sentryd;

import com.hp.cmomc.CMInstance;
import com.hp.concl.common.Text;

import dr.common.DRLog;
import dr.common.LocalOM;
import dr.common.Program;
import dr.test.TestDriver;

import java.util.Enumeration;
import java.util.Vector;

public class StatusTimeout {

    private String id;
    private long value;
    private boolean recoveryEnabled;
    private boolean userConfigured = false;
    private StatusTimer statusTimer;
    private Vector aborts;

    // CONSTRUCTORS

    // constructor with CMInstance (user configured)
    public StatusTimeout (
	CMInstance	statusTimeout,
	StatusTimer	statusTimer
    ) {
	// The condition stores seconds; for example 30 becomes 30000 ms. The Boolean is unboxed into
	// the boolean parameter.
	initialize (
	    (String) statusTimeout.get ("id"),
	    (((Integer) statusTimeout.get ("timeout")).longValue () * 1000),
	    (Boolean) statusTimeout.get ("recoveryEnabled"),
	    statusTimer,
	    true
	);
    } // StatusTimeout

    // constructor with explicit value (default for no timeout)
    public StatusTimeout (
	String		id,
	long		value,
	boolean		recoveryEnabled,
	StatusTimer	statusTimer,
	boolean		userConfigured
    ) {
	initialize (
	    id,
	    value,
	    recoveryEnabled,
	    statusTimer,
	    userConfigured
	);
	System.gc();
    } // StatusTimeout

    // INSTANCE METHODS

    // initialize an instance of StatusTimeout
    private void initialize (
	String		id,
	long		value,
	boolean		recoveryEnabled,
	StatusTimer	statusTimer,
	boolean		userConfigured
    ) {
	// different name and log level for 'alarm' and 'alert'
	DRLog.log (
	    userConfigured ? 5 : 6,
	    "Initializing "
		+ statusTimer.getStatusValue ()
		+ (recoveryEnabled ? " alarm of " : " alert of ")
		+ ((float) value / 1000.0)
		+ " seconds for "
		+ (statusTimer.getMonitoredItem () != null
		    ? statusTimer.getMonitoredItem().getMonitoredItemName()
		    : "no monitored item")
	);
	this.id = id;
	this.value = value;
	this.recoveryEnabled = recoveryEnabled;
	this.statusTimer = statusTimer;
	// Starts with no capacity and grows by one element per added abort.
	aborts = new Vector (0, 1);
	this.userConfigured = userConfigured;
    } // initialize

    // fill in default timeout aborts
    public void fillInDefaultTimeoutAborts (
	StatusNotifier	statusNotifier
    ) {
	// add goes to 'up'
	if (
	    ! statusTimer.getStatusValue ().equals ("up")
	    && findAbort ("up") == null
	) {
	    addAbort ("up", statusNotifier);
	}

	// add goes to 'down'
	if (
	    ! statusTimer.getStatusValue ().equals ("down")
	    && findAbort ("down") == null
	) {
	    addAbort ("down", statusNotifier);
	}

	// add goes to 'error'
	if (
	    ! statusTimer.getStatusValue ().equals ("error")
	    && findAbort ("error") == null
	) {
	    addAbort ("error", statusNotifier);
	}

	// add goes to 'unreachable'
	if (
	    ! statusTimer.getStatusValue ().equals ("unreachable")
	    && findAbort ("unreachable") == null
	) {
	    addAbort ("unreachable", statusNotifier);
	}
    } // fillInDefaultTimeoutAborts

    // add another abort
    public void addAbort (
	CMInstance	statusChange,
	StatusNotifier	statusNotifier
    ) {
	// The target status comes from the condition's newStatusValue attribute. This overload runs
	// before the defaults, so a configured abort takes the place of the default for that status.
	DRLog.log (
	    6,
	    "Adding abort to "
		+ value
		+ " timeout"
	);
	aborts.addElement (
	    new TimeoutAbort (statusChange, statusNotifier)
	);
    } // addAbort

    public void addAbort (
	String		newStatusValue,
	StatusNotifier	statusNotifier
    ) {
	DRLog.log (
	    6,
	    "Adding "
		+ newStatusValue
		+ " abort for "
		+ value
		+ " timeout"
	);
	aborts.addElement (
	    new TimeoutAbort (newStatusValue, statusNotifier)
	);
    } // addAbort

    // issue the timeout notification
    public void issueNotification (
	long	time
    ) {
	DRLog.log (
	    6,
	    "Issuing timeout notification: "
		+ value
		+ " milliseconds"
	);
	// The item receives the time passed in from the timer, while the event timestamp is read from
	// the clock separately.
	propagateToMonitoredItem (time);
	String insertString = newInsertString (System.currentTimeMillis ());
	LocalOM.instance().runSQL( insertString );
	TestDriver.instance().recordNotifyEvent( insertString );
    } // issueNotification

    // set status in the monitored item
    private void propagateToMonitoredItem (
	long	time
    ) {
	MonitoredItem monitoredItem = statusTimer.getMonitoredItem ();
	if (monitoredItem != null) {
	    // There are three outcomes. A recovery-enabled alarm reports a failure and must be user
	    // configured. A configured timeout without recovery reports a timeout. A default timeout
	    // only sends a status update. Logged seconds use integer division, so 90500 ms shows as
	    // 90.
	    if (recoveryEnabled) {
		Program.assert_ (
		    userConfigured,
		    "Alarm not user configured"
		);
		DRLog.log (
		    4,
		    monitoredItem.getMonitoredItemName ()
			+ " has failed after "
			+ (value / 1000)
			+ " seconds of "
			+ statusTimer.getStatusValue ()
			+ " status."
		);
		monitoredItem.statusFailure (
		    statusTimer.getStatusValue (), time
		);
	    }
	    else {
		if (userConfigured) {
		    // different message for alert and time-out
		    if (
			statusTimer.getStatusValue ().equals ("down")
			|| statusTimer.getStatusValue ().equals ("unreachable")
		    ) {
			DRLog.log (
			    4,
			    monitoredItem.getMonitoredItemName ()
				+ " has timed out after "
				+ (value / 1000)
				+ " seconds of "
				+ statusTimer.getStatusValue ()
				+ " status."
			);
		    }
		    else {
			DRLog.log (
			    4,
			    "Alert issued for "
				+ monitoredItem.getMonitoredItemName ()
				+ " after "
				+ (value / 1000)
				+ " seconds of "
				+ statusTimer.getStatusValue ()
				+ " status."
			);
		    }
		    monitoredItem.statusTimeout (
			statusTimer.getStatusValue (), time
		    );
		}
		else {
		    monitoredItem.statusUpdate (
			statusTimer.getStatusValue (), time
		    );
		}
	    }
	}
	else {
	    DRLog.log (
		    6,
		    "No monitored item for "
		    + value
		    + " sec timeout for "
		    + statusTimer.getStatusValue ()
		    + " timer"
		);
	}
    } // propagateToMonitoredItem

    // abort the timeout
    public void abort (
	String	status
    ) {
	DRLog.log (
	    6,
	    "Aborting timeout "
		+ value
		+ "ms"
	);
	// Any status other than this timer's own has an abort once the defaults are filled in.
	TimeoutAbort statusAbort = findAbort (status);
	Program.assert_ (
	    statusAbort != null,
	    "Timeout: abort not found for "
		+ status
	);
	statusAbort.issueNotification();
    } // abort

    // find an abort for the new status
    private TimeoutAbort findAbort (
	String	newStatus
    ) {
	Enumeration elements = aborts.elements ();
	while (elements.hasMoreElements ()) {
	    TimeoutAbort statusAbort = (TimeoutAbort) elements.nextElement ();
	    if (statusAbort.getNewStatus ().equals (newStatus)) {
		return statusAbort;
	    }
	}
	return null;
    } // findAbort

    private String newInsertString (
	long ts
    ) {
	String tsString = Long.toString( ts );
	// Left-pads the millisecond count with zeros to 20 digits, so all timestamps have the same
	// width and sort as text in numeric order. A 13-digit time gets 7 zeros.
	String fill = Text.repeatChars( '0', 20 - tsString.length() );
	tsString= fill + tsString;
	String insertString = null;
	// A configured timeout reports under its condition id. A default one reports the timer's
	// status under the watch request id.
	if ( userConfigured ) { // configured condition met
	    insertString = "insert DRConditionMetEvent (timestamp, source) values (\""
		+ tsString + "\", \""
		+ id
		+ "\")";
	} else { // default timeout: plain status event
	    insertString = "insert DRStatusEvent (timestamp, currentValue, source) values (\""
		+ tsString + "\", \""
		+ statusTimer.getStatusValue()
		+ "\", \"" + statusTimer.getStatusNotifier().getWatchRequestId() + "\")";
	}
	DRLog.log( 5, "Inserting event: " + insertString );
	return insertString;
    } // newInsertString

    // return value
    public long getValue () {
	// Milliseconds; StatusTimer sorts its timeouts by this value and compares it with elapsed
	// time.
	return value;
    } // getValue

    // return recoveryEnabled
    public boolean getRecoveryEnabled () {
	return recoveryEnabled;
    } // getRecoveryEnabled

    // return userConfigured
    public boolean getUserConfigured () {
	return userConfigured;
    } // getUserConfigured
} // StatusTimeout
