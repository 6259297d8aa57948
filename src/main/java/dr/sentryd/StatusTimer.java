package dr.sentryd;

import com.hp.cmomc.CMInstance;
import com.hp.cmomc.CMInstanceTable;

import dr.common.DRLog;
import dr.common.Program;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Tracks how long the item has held one status. Timeouts are kept sorted ascending by value, and
 * currentTimeout is the largest one already issued since the status began.
 */
public class StatusTimer {

    private long timeStatusFound;
    private StatusTimeout currentTimeout;
    private String statusValue;
    private Vector timeouts;
    private StatusNotifier statusNotifier;
    private MonitoredItem monitoredItem;

    // CONSTRUCTOR
    public StatusTimer (
	String		statusValue,
	StatusNotifier	statusNotifier,
	MonitoredItem	monitoredItem,
	CMInstanceTable	statusTimeouts,
	CMInstanceTable	statusChanges
    ) {
	initialize (
	    statusValue,
	    statusNotifier,
	    monitoredItem,
	    statusTimeouts,
	    statusChanges
	);
	System.gc();
    } // StatusTimer

    // INSTANCE METHODS

    // initialize an instance
    private void initialize (
	String		statusValue,
	StatusNotifier	statusNotifier,
	MonitoredItem	monitoredItem,
	CMInstanceTable	statusTimeouts,
	CMInstanceTable	statusChanges
    ) {
	DRLog.log (
	    6,
	    "Initializing " + statusValue + " StatusTimer"
	);
	Program.assert_ (
	    statusValue != null,
	    "Null status value for timer"
	);
	this.statusValue = statusValue;
	this.statusNotifier = statusNotifier;
	currentTimeout = null;
	timeStatusFound = 0;
	this.monitoredItem = monitoredItem;
	timeouts = new Vector ();
	initializeTimeouts (statusTimeouts);
    } // initialize

    // initialize timeouts from DR instances
    private void initializeTimeouts (
	CMInstanceTable	statusTimeouts
    ) {
	DRLog.log (
	    6,
	    "initializing timeouts"
	);
	// The same table is scanned by all four timers, so the cursor is rewound first.
	statusTimeouts.resetCursor ();
	while (statusTimeouts.hasMoreElements ()) {
	    CMInstance timeoutInstance =
		(CMInstance) statusTimeouts.nextElement ();
	    String timeoutStatus =
		(String) timeoutInstance.get ("statusValue");
	    if (statusValue.equals (timeoutStatus)) {
		DRLog.log (
		    6,
		    "Adding timeout to "
			+ statusValue
		);
		insertTimeoutByValue (
		    new StatusTimeout (timeoutInstance, this)
		);
	    }
	}
    } // initializeTimeouts

    // insert a default timeout with value 0
    public void fillInDefaultTimeouts () {
	// The 0 timeout makes the start of a status issue a notification, since a delta of 0 rounds to
	// 0 and qualifies.
	if (findTimeoutEqual (0) == null) {
	    DRLog.log (
		6,
		"Adding default " + statusValue + "timeout"
	    );
	    insertTimeoutByValue (
		new StatusTimeout (
		    statusNotifier.getWatchRequestId (),
		    0,
		    false,		// no recovery
		    this,
		    false		// not from DR
		)
	    );
	}
    } // fillInDefaultTimeouts

    // fill in default timeout aborts
    public void fillInDefaultTimeoutAborts () {
	Enumeration elements = timeouts.elements ();
	while (elements.hasMoreElements ()) {
	    StatusTimeout timeout = (StatusTimeout) elements.nextElement ();
	    timeout.fillInDefaultTimeoutAborts (statusNotifier);
	}
    } // fillInDefaultTimeoutAborts

    public void initializeAborts (
	CMInstanceTable	statusChanges,
	StatusNotifier	statusNotifier
    ) {
	DRLog.log (
	    6,
	    "initializing aborts from "
		+ statusValue
		+ " timer"
	);
	statusChanges.resetCursor ();
	while (statusChanges.hasMoreElements ()) {
	    CMInstance statusChange =
		(CMInstance) statusChanges.nextElement ();
	    String changeStatus =
		(String) statusChange.get ("priorStatusValue");
	    if (changeStatus.equals (statusValue)) {
		// priorTimeout is in seconds and must exactly match an existing timeout of this status, or
		// the program exits.
		long changeTimeout =
		    ((Integer) statusChange.get ("priorTimeout")).longValue ()
			* 1000L;
		StatusTimeout timeout = findTimeoutEqual (changeTimeout);
		if (timeout != null) {
		    timeout.addAbort (statusChange, statusNotifier);
		}
		else {
		    Program.exit (
			1,
			"StatusTimer for status "
			    + statusValue
			    + " missing "
			    + changeTimeout
			    + " timeout"
		    );
		}
	    }
	}
    } // initializeAborts

    // insert timeout by value
    private void insertTimeoutByValue (
	StatusTimeout	newTimeout
    ) {
	// Inserts before the first strictly larger value, which keeps the list ascending; an equal
	// value goes after existing ones.
	for (int i = 0; i < timeouts.size (); i++) {
	    if (
		((StatusTimeout) timeouts.elementAt (i)).getValue ()
		    > newTimeout.getValue ()
	    ) {
		timeouts.insertElementAt (newTimeout, i);
		return;
	    }
	}

	// insert at end
	timeouts.addElement (newTimeout);
    } // insertTimeoutByValue

    // set time status found
    public void setTimeStatusFound (
	long	timeStatusFound
    ) {
	this.timeStatusFound = timeStatusFound;
    } // setTimeStatusFound

    // start the timer
    public void startTimer () {
	// Clears the issued mark so every timeout of the new status can fire again.
	currentTimeout = null;
	if ( monitoredItem != null) {
	    DRLog.log (
		4,
		"Status of " + monitoredItem.getMonitoredItemName () + " is now "
		+ statusValue
	    );
	    monitoredItem.newStatus( statusValue, timeStatusFound );
	}
	addTime (timeStatusFound);
    } // startTimer

    // process status time
    public void addTime (
	long	time
    ) {
	DRLog.log (6, "Checking timeouts for " + statusValue + " timer");
	long timeDelta = time - timeStatusFound;
	// round up to a multiple of 5 seconds
	long roundedTimeDelta = ((timeDelta + 5000 - 1)/5000) * 5000;
	DRLog.log (
	    6,
	    "current delta is "
		+ timeDelta
		+ " rounded to "
		+ roundedTimeDelta
	);

	// Normally there is only one timeout that qualifies to be issued
	// However, it is possible for multiple timeouts to be issued if
	// a test fails to meet the monitoring period, or a service provider
	// fails to deliver the notifications
	Vector expiredTimeouts =
		findUnexpiredTimeoutsBefore( roundedTimeDelta );

	if ( expiredTimeouts != null ) {
	    Enumeration currentTimeouts = expiredTimeouts.elements();
	    Program.assert_(
		    currentTimeouts != null,
		    "Null timeouts enumeration"
	    );
	    // issue notifications with the oldest first
	    while( currentTimeouts.hasMoreElements() ) {
		StatusTimeout timeout =
			(StatusTimeout) currentTimeouts.nextElement();
		Program.assert_(
			timeout != null,
			"No timeout from list with elements"
		);
		DRLog.log (
			6,
			"Issueing notificaton for "
			    + timeout.getValue()
		);
		timeout.issueNotification (time);
		// Ends on the largest timeout issued, so later calls skip all of them.
		currentTimeout = timeout;
	    }
	}
	else { // no new timeout; just a status update
	    DRLog.log (
		6,
		"No new " + statusValue + " timeouts" + " have been found"
	    );
	    if ( monitoredItem != null ) {
		monitoredItem.statusUpdate( statusValue, time );
	    }
	}
    } // addTime

    // abort the timer
    public void cancel (
	String	newStatus
    ) {
	DRLog.log (6, "Cancelling " + statusValue + " timer");
	// Nothing to abort if no timeout has been issued for this status yet.
	if (currentTimeout != null) {
	    currentTimeout.abort (newStatus);
	}
	else {
	    DRLog.log (
		6,
		"No " + statusValue + " timeout to abort"
	    );
	}
    } // cancel

    // find the last timeout that has not expired
    public StatusTimeout findLastUnexpiredTimeoutBefore (
	long		time
    ) {
	Vector unexpiredTimeouts = findUnexpiredTimeoutsBefore( time );
	if (unexpiredTimeouts != null) {
	    return (StatusTimeout) unexpiredTimeouts.lastElement ();
	}
	return null;
    } // findLastUnexpiredTimeoutBefore

    // scan back up to currently active timeout
    // return list of all unexpired timeouts between time and the current timeout
    // in a vector; if there are none, return null
    private Vector findUnexpiredTimeoutsBefore (
	long		time
    ) {
	DRLog.log (
	    6,
	    "Looking for "
		+ statusValue
		+ " status timeout <= "
		+ time
	);
	// -1 means none issued yet, which lets the 0 timeout qualify.
	long currentTime = -1;
	if (currentTimeout != null) {
	    currentTime = currentTimeout.getValue ();
	    DRLog.log (
		6,
		"Looking for "
		+ statusValue
		+ " status timeout > current timeout value "
		+ currentTime
	    );
	}
	Vector currentTimeouts = new Vector();
	Program.assert_ (
	    timeouts != null,
	    "Null timeouts vector"
	);
	Enumeration elements = timeouts.elements ();
	Program.assert_ (
	    elements != null,
	    "Null timeouts enumeration"
	);
	// timeouts are sorted by value; collect those above the current
	// timeout up to the given time
	while (elements.hasMoreElements ()) {
	    StatusTimeout timeout = (StatusTimeout) elements.nextElement ();
	    Program.assert_ (
		timeout != null,
		"No timeout from list with elements"
	    );
	    DRLog.log (
		6,
		"Comparing timeout "
		+ timeout.getValue ()
		+ " with "
		+ time
	    );
	    if (timeout.getValue () > time) {
		break;
	    }
	    DRLog.log (
		6,
		"Comparing timeout "
		+ timeout.getValue ()
		+ " with "
		+ time
	    );
	    if (currentTime >= 0) {
		DRLog.log (
		    6,
		    "Comparing timeout "
		    + timeout.getValue ()
		    + " with current time "
		    + currentTime
		);
		if (timeout.getValue () <= currentTime) {
		    continue;
		}
	    }
	    currentTimeouts.addElement( timeout );
	    DRLog.log (
		6,
		"Found "
		+ statusValue
		+ " timeout "
		+ timeout.getValue ()
	    );
	}
	DRLog.log (
	    6,
	    "Found "
	    + currentTimeouts.size()
	    + " unexpired "
	    + statusValue
	    + " timeouts <= "
	    + time
	);
	if( currentTimeouts.isEmpty() ) {
	    return null;
	}
	return currentTimeouts;
    } // findUnexpiredTimeoutsBefore

    // find timeout at specific value
    private StatusTimeout findTimeoutEqual (
	long		time
    ) {
	DRLog.log (
	    6,
	    "Looking for "
		+ statusValue
		+ " status timeout == "
		+ time
	);
	Enumeration elements = timeouts.elements ();
	while (elements.hasMoreElements ()) {
	    StatusTimeout timeout = (StatusTimeout) elements.nextElement ();
	    if (timeout.getValue () == time) {
		DRLog.log (
		    6,
		    "Found equal timeout "
		);
		return timeout;
	    }
	}
	return null;
    } // findTimeoutEqual

    // set the current timeout
    public void setCurrentTimeout (
	long	currentTimeoutValue
    ) {
	// Only valid once, before any timeout has been issued; the result stays null if no timeout
	// falls within the given span.
	Program.assert_ (
	    currentTimeout == null,
	    "Current timeout not null"
	);
	currentTimeout = findLastUnexpiredTimeoutBefore (currentTimeoutValue);
    } // setCurrentTimeout

    // get the status
    public String getStatusValue () {
	Program.assert_ (statusValue != null, "Null statusValue");
	return statusValue;
    } // getStatusValue

    // get the status notifier
    public StatusNotifier getStatusNotifier () {
	Program.assert_ (statusNotifier != null, "Null statusNotifier");
	return statusNotifier;
    } // getStatusNotifier

    public MonitoredItem getMonitoredItem () {
	return monitoredItem;
    } // getMonitoredItem
} // StatusTimer
