/*
 * Singleton QueryState for a query with nothing outstanding. Submitting moves to the querying
 * state, a timeout stays idle, and a success, failure or error while idle aborts the program.
 */
package dr.sentryd;

import dr.common.Program;

public class IdleQueryState extends QueryState {

  // static instance, to avoid constructing more than one
  private static IdleQueryState instance_ = null;


  /**
   * Created on the first call and reused after that.
   */
  public static QueryState instance() {
    if (instance_ == null) {
      instance_ = new IdleQueryState();
    }
    return instance_;
  }


  public IdleQueryState() {
    initialize();
  }


  private void initialize() {
    stateString = "Idle";
  }


  public QueryState submitQuery(Query query) {
    return QueryingQueryState.instance();
  }


  /**
   * A timeout with no query outstanding changes nothing.
   */
  public QueryState queryTimedOut(Query query) {
    return this;
  }


  public QueryState querySucceeded(Query query, String status) {
    Program.abort("Idle querySucceeded bad state");
    return null;
  }


  public QueryState queryFailed(Query query) {
    Program.abort("Idle queryFailed bad state");
    return null;
  }


  public QueryState queryError(Query query) {
    Program.abort("Idle queryError bad state");
    return null;
  }

}
