/*
 * Tracks the status of one watched item as a state machine with four StatusTimer objects, one each
 * for "up", "down", "unreachable" and "error". Construction reads the watch request's timeout and
 * status-change conditions from the local object manager and builds the four timers. It then
 * attaches aborts from the change conditions, fills in default zero timeouts and default aborts,
 * and resumes from the item's saved status. Each synchronized query callback maps its outcome to a
 * status string and passes it to updateStatus. A repeated status adds elapsed time to the current
 * timer; a different status cancels that timer and starts the new one.
 */
package dr.sentryd;

import com.hp.cmomc.CMInstance;
import com.hp.cmomc.CMInstanceTable;

import dr.common.DRLog;
import dr.common.LocalOM;
import dr.common.Program;
import dr.common.Select;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class StatusNotifier extends Notifier {

    private boolean timedOut;
    private boolean failed;
    private StatusTimer currentStatusTimer;
    private Vector statusTimers;
    private String watchRequestId;

    // CONSTRUCTOR
    public StatusNotifier (
	Query		query,
	CMInstance	watchRequest
    ) {
	super (query);
        initialize (query, watchRequest);
	System.gc();
    } // StatusNotifier

    // INSTANCE METHODS

    // initialize an instance
    private void initialize (
	Query		query,
	CMInstance	watchRequest
    ) {
	// create timers for each expected status value
	timedOut = false;
	failed = false;
	statusTimers = new Vector();
	currentStatusTimer = null;
	// Used as the container id for both condition queries, and later as the source of default
	// status events.
	watchRequestId = (String) watchRequest.get ("id");

	MonitoredItem monitoredItem = query.getMonitoredItem ();

	// get condition containees
	DRLog.log (
	    6,
	    "Initializing StatusNotifier for request "
		+ watchRequestId
	);

	// Both tables are shared by all four timers; each timer keeps only the rows whose status value
	// matches its own.
	CMInstanceTable statusTimeouts =
	    LocalOM.instance().runSQL (
		Select.findContainees (
		    watchRequestId,
		    "DRWatchConditionContainment",
		    "DRStatusTimeoutCondition"
		)
	    );
	CMInstanceTable statusChanges =
	    LocalOM.instance().runSQL (
		Select.findContainees (
		    watchRequestId,
		    "DRWatchConditionContainment",
		    "DRStatusChangeCondition"
		)
	    );

	// create a status timer for each status value
	statusTimers.addElement (
	    new StatusTimer (
		"up",
		this,
		monitoredItem,
		statusTimeouts,
		statusChanges
	    )
	);
	statusTimers.addElement (
	    new StatusTimer (
		"down",
		this,
		monitoredItem,
		statusTimeouts,
		statusChanges
	    )
	);
	statusTimers.addElement (
	    new StatusTimer (
		"unreachable",
		this,
		monitoredItem,
		statusTimeouts,
		statusChanges
	    )
	);
	statusTimers.addElement (
	    new StatusTimer (
		"error",
		this,
		monitoredItem,
		statusTimeouts,
		statusChanges
	    )
	);

	// initialize status change aborts
	Enumeration elements = statusTimers.elements ();
	// Runs only after all four timers exist, because each TimeoutAbort resolves its target timer
	// through findTimer and aborts the program if it is missing.
	while (elements.hasMoreElements ()) {
	    StatusTimer timer = (StatusTimer) elements.nextElement ();
	    timer.initializeAborts (statusChanges, this);
	}

	// Default zero timeouts must be added before default aborts, so the zero timeout of every
	// timer also gets an abort for each other status.
	fillInDefaultTimeouts ();
	fillInDefaultTimeoutAborts ();

	// start a state machine in the current status of the item
	startFromSavedStatus (monitoredItem);
    } // initialize

    /**
     * Resumes a saved status without starting the timer, so the item gets no new-status call. The
     * elapsed time marks timeouts already passed as done. Example: found at 1,000,000 and last
     * seen at 1,030,000 gives 30000 ms. With timeouts of 0 and 30000 ms, the 30000 one becomes
     * current and only later ones can fire. If the saved status is null, currentStatusTimer stays
     * null and the first query result starts a timer.
     */
    private void startFromSavedStatus (
	MonitoredItem	monitoredItem
    ) {
	if (monitoredItem != null) {
	    String itemStatus = monitoredItem.getStatus ();
	    long itemTimeFound = monitoredItem.getTimeStatusFirstFound ();
	    long itemTimeLastSeen = monitoredItem.getTimeStatusLastSeen ();
	    if (itemStatus != null) {
		// A saved status must come with positive times, and last-seen may not be before
		// first-found.
		Program.assert_ (
		    itemTimeFound > 0,
		    "Time found is " + itemTimeFound
		);
		Program.assert_ (
		    itemTimeLastSeen > 0,
		    "Time last seen is " + itemTimeLastSeen
		);
		Program.assert_ (
		    itemTimeLastSeen >= itemTimeFound,
		    "timeFound > timeLastSeen"
		);
		currentStatusTimer = findTimer (itemStatus);
		if (currentStatusTimer != null) {
		    DRLog.log (
			6,
			monitoredItem.getMonitoredItemName ()
			    + " uses status "
			    + itemStatus
			    + " found on "
			    + new Date (itemTimeFound)
		    );
		    currentStatusTimer.setTimeStatusFound (itemTimeFound);
		    currentStatusTimer.setCurrentTimeout (
			itemTimeLastSeen - itemTimeFound
		    );
		}
		else {
		    // Unknown saved status strings leave currentStatusTimer null, so the next result is
		    // handled as a status change.
		    DRLog.log (
			2,
			"Bad saved status "
			    + itemStatus
			    + " found for "
			    + monitoredItem.getMonitoredItemName ()
		    );
		}
	    }
	}
    } // startFromSavedStatus

    protected void fillInDefaultTimeouts () {
	Enumeration elements = statusTimers.elements ();
	while (elements.hasMoreElements ()) {
	    StatusTimer timer = (StatusTimer) elements.nextElement ();
	    timer.fillInDefaultTimeouts ();
	}
    } // fillInDefaultTimeouts

    protected void fillInDefaultTimeoutAborts () {
	Enumeration elements = statusTimers.elements ();
	while (elements.hasMoreElements ()) {
	    StatusTimer timer = (StatusTimer) elements.nextElement ();
	    timer.fillInDefaultTimeoutAborts ();
	}
    } // fillInDefaultTimeoutAborts

    // responses to query

    public synchronized void querySucceeded (
	String	results
    ) {
	DRLog.log (
	    6,
	    "Status notifier got query result "
		+ results
	);
	// The result text is used directly as the status; anything other than the four timer values
	// ends in Program.abort inside updateStatus.
	updateStatus (results);
    } // querySucceeded

    public synchronized void queryFailed () {
	DRLog.log (6, "Status notifier got failure");
	// Failures and errors both count as "error"; only a timeout counts as "unreachable".
	updateStatus ("error");
    } // queryFailed

    public synchronized void queryError () {
	DRLog.log (6, "Status notifier got error");
	updateStatus ("error");
    } // queryError

    public synchronized void queryTimedOut () {
	DRLog.log (6, "Status notifier got timeout");
	updateStatus ("unreachable");
    } // queryTimedOut

    // update the status
    private void updateStatus (
	String	status
    ) {
	// Same status: addTime fires any timeouts now passed, or else only updates the item.
	if (
	    currentStatusTimer != null
	    && status.equals (currentStatusTimer.getStatusValue ())
	) {
	    // still has the same status
	    currentStatusTimer.addTime (System.currentTimeMillis ());
	}
	else {
	    // status changed
	    StatusTimer timer = findTimer (status);
	    if (timer == null) {
		Program.abort ("Missing timer for " + status);
	    }
	    // The found time is set before startTimer, which calls addTime with this same time. The
	    // delta is then 0 and rounds to 0, so the default zero timeout fires at once.
	    timer.setTimeStatusFound (System.currentTimeMillis ());
	    if (currentStatusTimer != null) {
		// Cancelling passes the new status so that a timeout the old timer already issued can fire
		// its abort for that status.
		currentStatusTimer.cancel (status);
	    }
	    currentStatusTimer = timer;
	    currentStatusTimer.startTimer ();
	}
    } // updateStatus

    // find the correct timer
    public StatusTimer findTimer (
	String	statusValue
    ) {
	// Linear, case-sensitive search over the four timers; returns null when no timer matches.
	Enumeration elements = statusTimers.elements ();
	while (elements.hasMoreElements ()) {
	    StatusTimer timer = (StatusTimer) elements.nextElement ();
	    if (timer.getStatusValue ().equals (statusValue)) {
		return timer;
	    }
	}
	return null;
    } // findTimer

    // get the request id
    public String getWatchRequestId ()
    { return watchRequestId; }
} // StatusNotifier
