package dr.sentryd;

import dr.common.Program;

/**
 * Only an "up" status leaves this state; down or unreachable alarms move to failed, and other
 * timeouts stay here.
 */
public class TimedOutMonitoredState extends MonitoredState {
    public TimedOutMonitoredState () {
	// constructor with timedOut state

	super ("timed out");
    } // TimedOutMonitoredState

    // override pieces of MonitoredState

    // get a new status
    public MonitoredState newStatus (
	String	status
    ) {
	if (status.equals ("up")) {
	    return (new EnabledMonitoredState ());
	}
	else {
	    return this;
	}
    } // newStatus

    // override time progressing
    public MonitoredState statusTimeout (
	String	status
    ) {
	Program.assert_ (
	    ! status.equals ("up"),
	    "Up timeout without prior status change"
	);
	return this;
    } // statusTimeout

    // override status failure
    public MonitoredState statusFailure (
	String	status
    ) {
	// Up and error timeouts are never alarms here.
	Program.assert_ (
	    ! status.equals ("up") && ! status.equals ("error"),
	    status + " alarm is illegal"
	);

	if (! status.equals ("down") && ! status.equals ("unreachable")) {
	    return this;
	}
	else {
	    return (new FailedMonitoredState ());
	}
    } // statusFailure
} // TimedOutMonitoredState
