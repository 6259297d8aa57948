/*
 * Monitored state "failed": only an "up" status, whether new or from a timeout, leaves it, by
 * returning a new EnabledMonitoredState; failures keep the state.
 */
package dr.sentryd;

import dr.common.Program;

public class FailedMonitoredState extends MonitoredState {

  public FailedMonitoredState() {
    super("failed");
  }


  public MonitoredState newStatus(String newStatus) {
    if (newStatus.equals("up")) return new EnabledMonitoredState();

    return this;
  }


  public MonitoredState statusTimeout(String timeoutStatus) {
    if (timeoutStatus.equals("up")) return new EnabledMonitoredState();

    return this;
  }


  public MonitoredState statusFailure(String failureStatus) {
    // "up" and "error" are not legal failure values here; every other failure keeps the failed
    // state.
    Program.assert_(!failureStatus.equals("up") && !failureStatus.equals("error"), failureStatus + " alarm illegal");

    return this;
  }

}
