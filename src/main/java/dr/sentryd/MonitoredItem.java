/*
 * Contract for an item whose status is tracked over time. It receives new, timed-out, failed and
 * updated statuses with their timestamps, and reports its current status, first-found and
 * last-seen times and its name.
 */
package dr.sentryd;

public interface MonitoredItem {
  public void newStatus(String newStatus, long timeStatusFound);

  public void statusTimeout(String timeoutStatus, long timeStatusLastSeen);

  public void statusFailure(String failureStatus, long timeStatusLastSeen);

  public void statusUpdate(String updateStatus, long timeStatusLastSeen);

  public String getStatus();

  public long getTimeStatusFirstFound();

  public long getTimeStatusLastSeen();

  public String getMonitoredItemName();
}
