package dr.test;

import com.hp.cmomc.CMContext;
import com.hp.cmomc.CMInstanceTable;

import dr.common.DRLog;
import dr.common.Program;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Enumeration;
import java.util.Vector;

/** Driver for testcase definitions.
 * For cluster status tests, connects and authenticates as specified
 * by testcase definition.
 */

public class TestDriver {
  // true if processing status evalution or crs notification tests
  private boolean testingClusterStatus, testingNotifications;
  // list of test contexts
  private Enumeration contextList;
  // context for current test
  private CMContext currentContext;
  // contexts for normal test processing
  private Vector testContexts;
  // addresses seen during the current test
  private Vector addresses;
  // test contexts per address
  private Vector addressContexts;
  // property name for test file directory
  private final String SENTRYTESTDIR = "DRSENTRYDTESTDIR";
  // running totals
  private int successes;
  private int failures;
  // properties of current test
  private String testName;
  private int testIndex;
  /** Singleton instance
   */
  private static TestDriver instance_;
  public static TestDriver instance() {
    if (instance_ == null)
      instance_ = new TestDriver();
    return instance_;
  }

  public TestDriver() {
    initialize();
  }

  /** Determines whether testing is to be done by examining the test
   * directory system property and, if so, loads test data.
   */
  private void initialize() {
    String testDir = System.getProperty(SENTRYTESTDIR);
    if (testDir != null) {
      // there's a specified test directory
      File dirFile = new File(testDir);
      if (dirFile == null)
        return;
      else if (!dirFile.isDirectory())
        Program.exit(1, testDir + " must be a directory");
      DRLog.log(4, "Running sentryd tests from directory " +
                testDir);
      // Every entry in the directory is loaded as a test MOF file.
      String[] fileNames = dirFile.list();
      if (fileNames.length == 0)
        Program.exit(1, "No test cases found in directory " + testDir);
      else
        DRLog.log(5, "Found " + fileNames.length +
                  " test cases in " + testDir);
      // test directory based on whether it's a notifaction of
      // cluster status determination test
      if (dirFile.getName().equals("clusterStatusTests"))
        initializeClusterStatusTests(testDir, fileNames);
      else if (dirFile.getName().equals("notificationTests"))
        initializeNotificationTests(testDir, fileNames);
      else
        Program.exit(1, "Unrecognized test directory " + testDir);
    }
  }

  /** Common test initialization operations
   *  Set running totals, allocate space, load test data.
   * @param testDir Name of directory containing test MOF
   * @param fileNames Array of test MOF file names
   */
  private void initializeTestsCommon(String testDir, String[] fileNames) {
    successes = 0;
    failures = 0;
    // Contexts are kept in load order until sortContexts reorders them by Test.index.
    testContexts = new Vector(0, 1);
    // A null currentContext tells nextContext to begin a new enumeration.
    currentContext = null;
    addresses = new Vector(0, 1);
    // load test data MOF
    for (int fileIndex = 0; fileIndex < fileNames.length; fileIndex++) {
      CMContext ctx = new CMContext();
      // The file path is built by joining the directory and entry name with "/".
      String fileName = testDir + "/" + fileNames[fileIndex];
      loadContext(ctx, fileName);
      DRLog.log(5, "Loaded test file " + fileName);
      testContexts.addElement(ctx);
    }
    sortContexts();
  }

  /** Return true if test driver instance is running.
   * @return true if testing either cluster status or notifications
   */
  public synchronized boolean getTesting() {
    // Testing is active in either mode, and these flags are set only during construction.
    return getTestingClusterStatus() || getTestingNotifications();
  }

  /** Get next test
   * @return Next test context
   */
  public synchronized CMContext nextContext() {
    // Results of the previous notification test must be evaluated before the next one starts.
    // Evaluation still reads the old currentContext's expected results, and starting the next test
    // clears the recorded notifications. On the first call nothing is evaluated because no
    // notification test is running yet.
    evaluateNotificationTestResults();
    startNextNotificationTest();
    if (getTesting()) {
      DRLog.log(6, "Next test context");
      // currentContext is null only before the first test, so the enumeration is created once and
      // then advanced on every later call.
      if (currentContext == null)
        contextList = testContexts.elements();
      if (contextList.hasMoreElements())
        currentContext = (CMContext)contextList.nextElement();
      else {
        // Reached once every sorted context has been handed out, and the totals from both modes
        // are reported here.
        DRLog.log(4, "Sentry Daemon tests had " + successes +
                  " passes and " + failures + " failures.");
        Program.exit(0, "Normal cluster test driver completion");
      }
      // Address bookkeeping is reset per test, so the first address seen in each test gets index 0
      // again and maps to AddressAction index 0 of that test.
      addresses = new Vector(0, 1);
      addressContexts = new Vector(0, 1);
      // Name and index are cached for the pass and fail messages, which are printed after
      // currentContext has moved on.
      testName = getCurrentStringProperty("Test", "name");
      testIndex = getCurrentIntProperty("Test", "index");
      logTestContext(currentContext);
      return currentContext;
    } else
      return null;
  }

  /** Log test context properties
   * @param ctx Test context
   */
  private void logTestContext(CMContext ctx) {
    logTestTest(ctx);
    logTestExpectedResult(ctx);
    CMInstanceTable actionsTable = null;
    try {
      actionsTable = ctx.execSQL("select index from AddressAction");
    } catch (Exception e) {
      Program.abort(e, "Unexpected exception logging test context");
    }
    // The row count drives a loop that queries each action by index, so action indexes are
    // expected to run from 0 to count-1.
    int numActions = actionsTable.size();
    for (int actionIndex = 0; actionIndex < numActions; actionIndex++)
      logTestAddressAction(ctx, actionIndex);
  }

  /** Log test
   * @param ctx Test context
   */
  private void logTestTest(CMContext ctx) {
    CMInstanceTable testTable = null;
    try {
      testTable = ctx.execSQL("select * from Test");
    } catch (Exception e) {
      Program.abort(e, "Unexpected exception logging test");
    }
    DRLog.log(5, "Test " + testTable.get("index") +
              ": " + testTable.get("name") +
              ": " + testTable.get("description"));
  }

  /** Log expected cluster status result
   * @param ctx Test context
   */
  private void logTestExpectedResult(CMContext ctx) {
    CMInstanceTable expectedTable = null;
    try {
      expectedTable = ctx.execSQL("select * from ExpectedResult");
    } catch (Exception e) {
      Program.abort(e, "Unexpected exception logging expected result");
    }
    DRLog.log(6, "Expected status " +
              expectedTable.get("status") +
              ", eventType " + expectedTable.get("eventType") +
              ", crsState " + expectedTable.get("crsState"));
  }

  /** Log address action
   * @param ctx Test context
   * @param actionIndex Index of address action
   */
  private void logTestAddressAction(CMContext ctx, int actionIndex) {
    CMInstanceTable actionTable = null;
    try {
      actionTable = ctx.execSQL("select * from AddressAction where index" +
                                " = " + actionIndex);
    } catch (Exception e) {
      Program.abort(e, "Unexpected exception logging address action");
    }
    DRLog.log(6, "Address " + actionIndex +
              " connect " + actionTable.get("connectAction") +
              " authen " + actionTable.get("authenAction") +
              " sql " + actionTable.get("sqlAction") +
              " status " + actionTable.get("status"));
  }

  /** Execute query against current text context
   * @param query Query to execute
   * @return CMInstanceTable containing results
   */
  private CMInstanceTable queryCurrentContext(String query) {
    Program.assert_(currentContext != null, "Null currentContext");
    CMInstanceTable table = null;
    try {
      table = currentContext.execSQL(query);
    } catch (Exception e) {
      Program.abort(e, "queryCurrentContext: unexpected exception");
    }
    return table;
  }

  /** Execute query against supplied test context
   * @param ctx Index of context to query
   * @param query Query to execute
   * @return CMInstanceTable containing results
   */
  private CMInstanceTable queryContextAt(int ctx, String query) {
    CMInstanceTable table = null;
    // ctx is a position in testContexts, not a Test.index value. Before sorting completes, the two
    // can differ.
    CMContext context = (CMContext)testContexts.elementAt(ctx);
    try {
      table = context.execSQL(query);
    } catch (Exception e) {
      Program.abort(e, "queryCurrentContext: unexpected exception");
    }
    return table;
  }

  /** Return current test context
   * @return Current test context
   */
  public synchronized CMContext getCurrentContext() {
    return currentContext;
  }

  /** Get string property of current test
   * @param className Name of class to fetch property from
   * @param propertyName Name of property to fetch
   * @return String valued property
   */
  private synchronized String getCurrentStringProperty(String className, String
                                                       propertyName) {
    String value = null;
    // Returns null when not testing, unlike the integer version, which aborts.
    if (getTesting()) {
      StringBuffer queryBuffer = new StringBuffer("select ");
      queryBuffer.append(propertyName);
      queryBuffer.append(" from ");
      queryBuffer.append(className);
      CMInstanceTable table = queryCurrentContext(queryBuffer.toString());
      value = (String)table.get(propertyName);
    }
    return value;
  }

  /** Get integer property of current test
   * @param className Name of class to fetch property from
   * @param propertyName Name of property to fetch
   * @return Integer value of property
   */
  private synchronized int getCurrentIntProperty(String className, String propertyName) {
    // -1 is returned only if the abort call returns.
    int value = -1;
    if (getTesting()) {
      StringBuffer queryBuffer = new StringBuffer("select ");
      queryBuffer.append(propertyName);
      queryBuffer.append(" from ");
      queryBuffer.append(className);
      CMInstanceTable table = queryCurrentContext(queryBuffer.toString());
      value = ((Integer)table.get(propertyName)).intValue();
    } else
      Program.abort("Not testing, but getting test property");
    return value;
  }

  /** Get integer property using instance of test context
   * @param ctx Index of context in context vector
   * @param className Name of class to fetch property from
   * @param propertyName Name of property to return
   * @return Integer value of property
   */
  private int getIntPropertyAt(int ctx, String className, String propertyName) {
      StringBuffer queryBuffer = new StringBuffer("select ");
      queryBuffer.append(propertyName);
      queryBuffer.append(" from ");
      queryBuffer.append(className);
      String query = queryBuffer.toString();
      CMInstanceTable table = queryContextAt(ctx, query);
      // A context with no Test instance stops the run, since every context must have an index to
      // be sorted.
      Program.assert_(table != null && table.size() > 0, "Null table for " +
                      query);
      int value = ((Integer)table.get(propertyName)).intValue();
      return value;
  }

  /** Get string property using instance of test context
   * @param ctx Index of context in context vector
   * @param className Name of class to fetch property from
   * @param propertyName Name of property to get
   * @return String value of property
   */
  private String getStringPropertyAt(int ctx, String className, String propertyName) {
      StringBuffer queryBuffer = new StringBuffer("select ");
      queryBuffer.append(propertyName);
      queryBuffer.append(" from ");
      queryBuffer.append(className);
      String query = queryBuffer.toString();
      CMInstanceTable table = queryContextAt(ctx, query);
      // The name is needed only to print the sorted order, but a missing Test instance still
      // aborts.
      if (table == null || table.size() == 0)
        Program.abort("Null table for " + query);
      String value = (String)table.get(propertyName);
      return value;
  }

  /** Create ordered vector of test contexts
   */
  private void sortContexts() {
    // For each position i, this scans from the end and swaps in any context with a smaller
    // Test.index, so position i ends up holding the smallest remaining index. For example, indexes
    // [3,1,2] become [2,1,3] and then [1,2,3] when i is 0. Every comparison runs a query, so n
    // tests cost on the order of n squared queries.
    for (int i = 0; i < testContexts.size(); i++) {
      // Get the index of the test in context i
      int activeIndex = getIntPropertyAt(i, "Test", "index");
      for (int j = testContexts.size() - 1; j > i; j--) {
        int nextIndex = getIntPropertyAt(j,"Test", "index");
        if (nextIndex < activeIndex) {
          swapContexts(i, j);
          activeIndex = nextIndex;
        }
      }
      // The number printed is the position in the sorted vector, not the Test.index property.
      System.out.println("Test " +
                         getStringPropertyAt(i, "Test", "name") +
                         " has index " +
                         i);
    }
  }

  /** Swap elements of the context vector
   * @param i First index
   * @param j Second index
   */
  private void swapContexts(int i, int j) {
    CMContext exchange = (CMContext)testContexts.elementAt(i);
    testContexts.setElementAt(testContexts.elementAt(j), i);
    testContexts.setElementAt(exchange, j);
  }

  /** Load MOF for testcase from disk
   * @param fileName Name of config file to open
   */
  private void loadContext(CMContext ctx, String fileName) {
    try {
      // Each MOF file is loaded inside its own transaction on a fresh context.
      ctx.beginTransaction();
      ctx.loadMOF(fileName);
      ctx.commitTransaction();
    } catch (FileNotFoundException e) {
      Program.exit(1, "File " + fileName + "not found");
    } catch (Exception e) {
      Program.abort(e, "Unexpected exception loading " + fileName);
    }
  }

  /** Get index of supplied address
   * @param address Address to get index for
   * @return Index of address
   */
  public synchronized int getAddressIndex(String address) {
    // Addresses are numbered in the order first seen, using equals, so the nth distinct address in
    // a test is driven by the AddressAction whose index is n-1.
    int index = addresses.indexOf(address);
    if (index == -1) {
      addresses.addElement(address);
      index = addresses.indexOf(address);
      Program.assert_(index > -1, "Could not get index for address " + address);
    }
    // The address context is created lazily. The vector may be shorter than index+1 or hold a null
    // at index.
    if ( (addressContexts.size() < index + 1) || addressContexts.elementAt(index) == null)
      newAddressContext(address, index);
    return index;
  }

  /** Create empty instance for supplied address
   * @param address Address to init context for
   * @param context Index of context to create
   */
  private synchronized void newAddressContext(String address, int context) {
    DRLog.log(6, "Creating test context for address " +
              address + "(" + context + ")");
    CMContext ctx = new CMContext();
    // setSize pads with nulls so that setElementAt does not go past the end of the vector.
    if (addressContexts.size() < context + 1)
      addressContexts.setSize(context + 1);
    addressContexts.setElementAt(ctx, context);
  }

  /** Return context for supplied address
   * @param address Address to get context for
   * @return Context for address
   */
  public synchronized CMContext getAddressContext(String address) {
    // Creates the address entry and its context on first use, so this never returns a context for
    // an unregistered address.
    int index = getAddressIndex(address);
    return (CMContext)addressContexts.elementAt(index);
  }

  /** Get an AddressAction property of the current test for an address;
   * exits if the property is missing or empty.
   */
  private String getAddressProperty(String address, String property) {
    StringBuffer queryBuffer = new StringBuffer("select ");
    queryBuffer.append(property);
    queryBuffer.append(" from ");
    queryBuffer.append("AddressAction where index = ");
    // getAddressIndex also registers an unseen address and creates its context, so querying an
    // action has that side effect.
    queryBuffer.append(getAddressIndex(address));
    CMInstanceTable table = queryCurrentContext(queryBuffer.toString());
    String action = (String)table.get(property);
    // An empty action value is treated the same as a missing one, and the program exits.
    if (action == null || action.length() == 0)
      Program.exit(1, "Could not get " + property + " for address " +
                   address);
    return action;
  }

  /** Get test connect action for supplied address
   * @param address Address to return connect action for
   * @return Connect action 
   */
  public synchronized String getConnectAction(String address) {
    // Each action getter exits the program when called outside test mode rather than returning a
    // default.
    if (!getTesting())
      Program.exit(1, "TestDriver.getConnectAction call when not testing");
    return getAddressProperty(address, "connectAction");
  }

  /** Get test authen action for supplied address
   * @param address Address to return authen action for
   * @return Authen action
   */
  public synchronized String getAuthenAction(String address) {
    if (!getTesting())
      Program.exit(1, "TestDriver.getAuthenAction call when not testing");
    return getAddressProperty(address, "authenAction");
  }

  /** Get test sql action for supplied address
   * @param address Address to return sql action for
   * @return Sql action
   */
  public synchronized String getSqlAction(String address) {
    if (!getTesting())
      Program.exit(1, "TestDriver.getSqlAction call when not testing");
    return getAddressProperty(address, "sqlAction");
  }

  /** Do initialization necessary for cluster status tests
   * @param testDir Directory containing test MOF
   * @param fileNames Array of file names containing test MOF
   */
  private void initializeClusterStatusTests(String testDir, String[] fileNames) {
    DRLog.log(5, "Initializing cluster status tests");
    testingClusterStatus= true;
    initializeTestsCommon(testDir, fileNames);
  }

  private boolean getTestingClusterStatus() {
    return testingClusterStatus;
  }

  /** Evaluate result of a cluster status test
   * @param status Cluster status reported for the test
   */
  public synchronized void evaluateClusterStatusTestResult(String status) {
    // Outside cluster status mode this does nothing, so results are counted only in that mode.
    if (testingClusterStatus) {
      String expectedStatus = getCurrentStringProperty("ExpectedResult", "status");
      if (status.equals(expectedStatus)) {
        successes++;
        System.out.println("Test \"" + testName + "\" (" + testIndex + ") passed");
      } else {
        failures++;
        System.out.println("Test \"" + testName + "\" (" + testIndex + ") FAILED: " +
                           " expected " + expectedStatus + ", got " + status);
      }
    }
  }

  // notification handling variables
  private boolean notificationTestRunning = false;
  private  String notificationClusterStatus = null;
  private String notificationEvent = null;
  private String notificationCRSState = null;

  /** Do initialization necessary for cluster status notification tests
   * @param testDir Directory containing test MOF
   * @param fileNames Array of file names containing test MOF
   */

  private void initializeNotificationTests(String testDir, String[] fileNames) {
    DRLog.log(5, "Initializing notification tests");
    testingNotifications = true;
    initializeTestsCommon(testDir, fileNames);
  }

  private synchronized boolean getTestingNotifications() {
    return testingNotifications;
  }

  /** Marker for start of a notification test
   * Clears cluster status, event and CRS state notification
   */
  private void startNextNotificationTest() {
    // Only notification mode marks a test as running. Cluster status tests are scored through
    // evaluateClusterStatusTestResult instead.
    if (testingNotifications) {
      // Setting this makes the following nextContext call score the test that is now starting.
      notificationTestRunning = true;
      notificationClusterStatus = null;
      notificationEvent = null;
      notificationCRSState = null;
    }
  }

  /** Callback to set cluster status notification value
   * for notification test
   * @param newStatus Latest notification status
   */
  public synchronized void recordNotifyClusterStatus(String newStatus) {
    // Recorded in every mode, and the last value before evaluation wins.
    notificationClusterStatus = newStatus;
  }

  /** Callback to set CRS state notification value
   * for notification test
   * @param newState Latest CRS state
   */
  public synchronized void recordNotifyCRSState(String newState) {
    notificationCRSState = newState;
  }

  /** Callback used to set event notification value for
   * notification test.  Extracts event type from insert string.
   * @param eventString Insert string for notification
   */
  public synchronized void recordNotifyEvent(String eventString) {
    // Outside notification mode the event string is ignored and not parsed.
    if (testingNotifications) {
      // The event type is the text from the first "DR" up to the next space. For example, "event
      // DRNodeDown raised" yields "DRNodeDown". A string with no "DR", or no space after it, fails
      // the assertion.
      int index1 = eventString.indexOf("DR");
      Program.assert_(index1 != -1, "Bad insert string " + eventString);
      int index2 = eventString.indexOf(" ", index1);
      Program.assert_(index2 != -1, "Bad insert string " + eventString);
      notificationEvent = eventString.substring(index1, index2);
    }
  }

  /** Evaluate the results of a notification test.  Checks event notification,
   * cluster status notification, and CRS state notification.
   */
  private void evaluateNotificationTestResults() {
    if (testingNotifications && notificationTestRunning) {
      boolean success = true;
      // got right status notification?
      String expectedStatus = getCurrentStringProperty("ExpectedResult", "status");
      // A status notification that never arrived counts as a failure, whatever the expected
      // status.
      if (notificationClusterStatus == null ||
          !notificationClusterStatus.equals(expectedStatus)) {
        success = false;
        System.out.println("Test \"" + testName +
                           "\" got cluster stautus " + notificationClusterStatus +
                           ", expected " + expectedStatus);
      }
      // got right event?
      String eventType = getCurrentStringProperty("ExpectedResult", "eventType");
      // An empty expected eventType means no event should arrive. A null recorded event passes
      // only then, and any recorded event must match exactly.
      if ( (notificationEvent == null && !eventType.equals("")) ||
           (notificationEvent != null && !notificationEvent.equals(eventType))) {
        success = false;
        System.out.println("Test \"" + testName +
                           "\" got event type " + notificationEvent +
                           ", expected " + eventType);
      }
      // registered right CRS state?
      String crsState = getCurrentStringProperty("ExpectedResult", "crsState");
      // As with status, a CRS state that was never recorded fails the test.
      if (notificationCRSState == null ||
          !notificationCRSState.equals(crsState)) {
        success = false;
        System.out.println("Test \"" + testName +
                           "\" got CRS state " + notificationCRSState +
                           ", expected " + crsState);
      }
      if (success) {
        successes++;
        System.out.println("Test \"" + testName + "\" (" + testIndex + ") passed");
      } else {
        failures++;
        System.out.println("Test \"" + testName + "\" (" + testIndex + ") FAILED");
      }
      // Cleared so each notification test is counted exactly once, even if evaluation is reached
      // again before the next start.
      notificationTestRunning = false;
    }
  }
}
