/*
 * Monitored state "enabled": new statuses leave it unchanged, while a "down" or "unreachable"
 * timeout moves to the timed-out state and the same values as a failure move to the failed state.
 */
package dr.sentryd;

import dr.common.Program;

public class EnabledMonitoredState extends MonitoredState {

  public EnabledMonitoredState() {
    super("enabled");
  }


  public MonitoredState newStatus(String newStatus) {
    return this;
  }


  public MonitoredState statusTimeout(String timeoutStatus) {
    if (timeoutStatus.equals("down") || timeoutStatus.equals("unreachable")) return new TimedOutMonitoredState();

    return this;
  }


  public MonitoredState statusFailure(String failureStatus) {
    // "up" or "error" reported as a failure fails the assertion; any other value besides "down"
    // and "unreachable" keeps this state.
    Program.assert_(!failureStatus.equals("up") && !failureStatus.equals("error"), failureStatus + " alarm is not legal");

    if (failureStatus.equals("down") || failureStatus.equals("unreachable")) return new FailedMonitoredState();

    return this;
  }

}
