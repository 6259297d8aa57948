/*
 * Singleton QueryState for a query that is being completed. Only submitQuery is allowed, moving to
 * the querying state; a timeout, success, failure or error reported in this state aborts the
 * program.
 */
package dr.sentryd;

import dr.common.Program;

public class CompletingQueryState extends QueryState {

  private static CompletingQueryState instance_ = null;


  /**
   * Created on the first call and reused after that.
   */
  public static CompletingQueryState instance() {
    if (instance_ == null) {
      instance_ = new CompletingQueryState();
    }
    return instance_;
  }


  public CompletingQueryState() {
    initialize();
  }


  private void initialize() {
    stateString = "Completing";
  }


  public QueryState submitQuery(Query query) {
    return QueryingQueryState.instance();
  }


  public QueryState queryTimedOut(Query query) {
    Program.abort("Completing completeQuery bad state");
    return null;
  }


  public QueryState querySucceeded(Query query, String status) {
    Program.abort("Completing querySucceeded bad state");
    return null;
  }


  public QueryState queryFailed(Query query) {
    Program.abort("Completing queryFailed bad state");
    return null;
  }


  public QueryState queryError(Query query) {
    Program.abort("Completing queryError bad state");
    return null;
  }

}
