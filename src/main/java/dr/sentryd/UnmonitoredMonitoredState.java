/*
 * State of an item that is not yet being monitored. Any new status moves it to enabled. A timeout
 * moves it to timed out for "down" or "unreachable", and to enabled otherwise. A failure is
 * allowed only for those two statuses and moves it to failed.
 */
package dr.sentryd;

import dr.common.Program;

public class UnmonitoredMonitoredState extends MonitoredState {
    public UnmonitoredMonitoredState () {
	// constructor with unmonitored state

	super ("unmonitored");
    } // UnmonitoredMonitoredState

    // override new status

    public MonitoredState newStatus (
	String	status
    ) {
	// Accepts any status string, including values that no timer handles.
	return (new EnabledMonitoredState ());
    } // newStatus

    // status timeout
    public MonitoredState statusTimeout (
	String	status
    ) {
	if (status.equals ("down") || status.equals ("unreachable")) {
	    return (new TimedOutMonitoredState ());
	}
	else {
	    return (new EnabledMonitoredState ());
	}
    } // statusTimeout

    // status failure
    public MonitoredState statusFailure (
	String	status
    ) {
	// A failure for "up" or "error" stops on this assertion.
	Program.assert_ (
	    status.equals ("down") || status.equals ("unreachable"),
	    status + " alarm is invalid"
	);
	return (new FailedMonitoredState ());
    } // statusFailure
} // UnmonitoredMonitoredState
