package dr.common;

import com.hp.cmomc.CMBadSyntaxException;
import com.hp.cmomc.CMLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.util.Date;

/** A singleton class for handling logging within sentryd.  The purposes of
 * this class is to hide the specifics involved in allocating and using the
 * CMLog object.  Logging is enabled via given logger areas and category
 * levels.  The logging configuration is managed via system properties:
 * <UL>
 * <LI> DR_LOG_FILE <br>
 *     Name of the sentryd log file.  If not set, defaults
 *     to "/var/adm/cmconcl/sentryd.log".
 * <LI> DR_LOG_TO_OUT <br>
 *     Whether messages should also be logged to stdout.  Accepts
 *     true, yes, false, no.  Defaults to false.
 *   </UL>
 * <p>The rest of the logging parameters are set as follows:
 * <UL>
 * <LI> logger area - set via calls to the DRLog.setArea() method
 * <LI> logging category - set from the system property
 *      DR_LOG_CATEGORY.  This defaults to INFO.
 * </UL>
 */
public abstract class DRLog {
    
    // Name of log file
    private static String logFile = null;
    private final static String DEFAULTLOGFILE = "/var/adm/cmconcl/sentryd.log";

    // The logger area used for messages that don't name their own area.
    private static String logArea = null;
    private final static String DEFAULTAREA="dr.unset";

    // Instance of the logger.  Kept here so that any logging operations
    // use the same instance.
    private static CMLog cmlog = null;

    // Used to time stamp logging when going to stdout
    private static DateFormat dateFormat =
	DateFormat.getDateTimeInstance();

    // Whether to log to stdout in addition to the log file
    private static boolean logToOut = false;

    // The default logging category (INFO)
    private static int defaultCategory = 4;

    // Set up the DRLog for use.
    public static void setup() {
	try {
	    // Order matters: the log file name must be fixed before cmlog exists, because
	    // setLogFile(String) exits once it does. setDefaultCategory must come after, because it
	    // exits on a null cmlog.
	    setArea();
	    setLogToOut();
	    setLogFile();
	    cmlog = new CMLog(new File(logFile));

	    // Enable cmlog<->DRlog category synch
	    setDefaultCategory();

	    // Set this as the default log for CMProvider calls to CMLog.log()
	    CMLog.setDefault(cmlog);

	} catch (CMBadSyntaxException e) {
	    // Any failure to open the log ends the process with status 1; running without a log is not
	    // allowed.
	    System.err.println("Error opening sentryd log file "
		    +logFile);
	    System.err.println(e.getMessage());
	    System.exit(1);
	} catch (FileNotFoundException e) {
	    System.err.println("Error opening sentryd log file "
		    +logFile);
	    System.err.println(e.getMessage());
	    System.exit(1);
	} catch (IOException e) {
	    System.err.println("Error opening sentryd log file "
		    +logFile);
	    System.err.println(e.getMessage());
	    System.exit(1);
	}

    }

    /**
     * Set the logger's area value to a default value.
     */
    private static void setArea() {
	// Only fills in the default, so an area set earlier through setArea(String) survives a later
	// setup().
	if (logArea == null) {
	    setArea(DEFAULTAREA);
	}
    }

    /**
     * Set the logger's area value.  An area can indicate from what
     * part of sentryd a log message is issuing.
     * @param area the logging area to use for following log attempts
     */
    public static void setArea(String area) {
	DRLog.logArea = area;
    }

    /**
     * Determine whether the setting "DR_LOG_TO_OUT" exists.  If
     * it does, DRLog should also log to stdout.  The class
     * variable <code>logToOut</code> keeps a record of that
     * setting.
     */
    private static void setLogToOut() {
	// Only the first letter is checked after lowercasing, so "Yes", "TRUE" and "y" all enable it.
	// A value starting with any other letter leaves logToOut unchanged.
	String logToOutString = System.getProperty("DR_LOG_TO_OUT");
	if (logToOutString == null) {
	    logToOut = false;
	} else {
	    logToOutString = logToOutString.toLowerCase();
	    if (logToOutString.startsWith("f")
		    || logToOutString.startsWith("n")) {
		logToOut = false;
	    } else if (logToOutString.startsWith("t")
		    || logToOutString.startsWith("y")) {
		logToOut = true;
	    }
	}
    }

    /**
     * Set up the DRLog's log file based on the DR_LOG_FILE property.
     * If the setting does not exist, use a default setting.  If the
     * DRLog's log file was already set, do not set it again.
     */
    private static void setLogFile() {
	// setup() can run more than once, because log() calls it whenever cmlog is null, so the first
	// file name chosen stays.
	if (logFile != null) {
	    // It is already set, do never set it again!
	    return;
	}
	String logFileString = System.getProperty("DR_LOG_FILE");
	if (logFileString == null) {
	    setLogFile(DEFAULTLOGFILE);
	} else {
	    setLogFile(logFileString);
	}
    }

    /**
     * Set the DR log file.  It is OK to call this method before
     * this object's cmlog object is created.  Once that object is
     * instantiated, this method will abort any attempt to change
     * the log file name.
     */
    private static void setLogFile(String logFileString) {
	// Once the logger exists, a change of name exits with status 1 instead of being applied.
	if (cmlog != null) {
	    // Too late to set the log file name
	    System.err.println("Log file set after used");
	    System.exit(1);
	}
	logFile = logFileString;
    }

    /**
     * Set the default logging category for this DRLog's logger.  This
     * assumes that the DR_LOG_CATEGORY that we retrieve from the
     * system properties has one of the following values:
     * <UL>
     * <LI> FATAL
     * <LI> ERROR
     * <LI> WARNING
     * <LI> INFO
     * <LI> TRACE
     * <LI> DEBUG
     * <LI> OFF
     * </UL>
     */
    private static void setDefaultCategory() {
	// Names are matched exactly, so a lowercase value such as "info" is rejected and the program
	// aborts.
	String catString = System.getProperty("DR_LOG_CATEGORY");
	try {
	    if (catString == null) {
		setDefaultCategory("INFO");
	    } else { 
		setDefaultCategory(catString);
	    }
	} catch (IllegalArgumentException e) {
	    Program.abort(e, "cmclsentryd internal error");
	}
    }

    /**
     * Determine and set class variables associated with the current
     * logging category.
     * @param catString the category ID (INFO, TRACE, etc.).
     * @exception IllegalArgumentException if the category ID is
     * not recognized.
     */
    private static void setDefaultCategory(String catString)
	    throws IllegalArgumentException {
	if (cmlog == null) {
	    System.err.println("setCategory: null log");
	    System.exit(1);
	}

	if (catString.equals("DEBUG")) {
	    // Higher numbers are more verbose, from 0 (OFF) to 6 (DEBUG). The log(5, ...) and log(6,
	    // ...) calls elsewhere are TRACE and DEBUG.
	    defaultCategory = 6;
	} else if (catString.equals("TRACE")) {
	    defaultCategory = 5;
	} else if (catString.equals("INFO")) {
	    defaultCategory = 4;
	} else if (catString.equals("WARNING")) {
	    defaultCategory = 3;
	} else if (catString.equals("ERROR")) {
	    defaultCategory = 2;
	} else if (catString.equals("FATAL")) {
	    defaultCategory = 1;
	} else if (catString.equals("OFF")) {
	    defaultCategory = 0;
	} else {
	    throw new IllegalArgumentException("Bad category "+catString);
	}

	// Also pushed into CMLog so that its filtering matches the category DRLog reports.
	cmlog.setDefaultLogCategory(defaultCategory);
    }

    public static int getDefaultCategory() {
	return defaultCategory;
    }

    /**
     * Return the CMLog instance.
     */
    public static CMLog getLog() {
	return cmlog;
    }

    /**
     * Write out a message.
     * @param category the category ID
     * @param message the message to write
     */
    public static void log(int category, String message) {
	// The first log call on any code path sets up the logger.
	if (cmlog == null) {
	    // Someone forgot to call setup()
	    DRLog.setup();
	}
	// Uses whatever default area setArea(String) last set.
	log(category, DRLog.logArea, message);
    }

    /**
     * Write out a message in a given area...This overrides
     * the area that might have been established as the current
     * default area (which would have
     * been set via a call to the <code>setArea()</code> method).
     * @param category the category ID
     * @param area the area to associate with the logged message
     * @param message the message to write
     */
    public static void log(int category, String area, String message) {
	// Provide for DRLog's automatic setup since this might be the
	// first method called
	if (cmlog == null) {
	    // Someone forgot to call setup()
	    DRLog.setup();
	}
	if (logToOut) {
	    String now;
	    // DateFormat instances are not thread-safe, so the shared formatter is locked while
	    // formatting.
	    synchronized (dateFormat) {
		now = dateFormat.format(new Date());
	    }
	    // Stdout line layout: time:area:category: thread:message.
	    System.out.println(now+":"
		    +area+":"+category+": "
		    +Thread.currentThread().getName()+":"
		    +message);
	}
	// Always written to the file, whatever logToOut says.
	cmlog.writemsg(area, category, message);
    }

    /**
     * Log an event that captures an exception message.
     * @param category the category ID
     * @param e the exception to write out
     */
    public static void logException(int category, Exception e) {
	// An exception with a null or empty message logs nothing at all, not even its class name.
	if (e.getMessage() != null && e.getMessage().length() > 0) {
	    DRLog.log(category, e.getMessage());
	    // The class name and message go out at DEBUG (6), whatever category was requested.
	    DRLog.log(6, e.toString());
	}
    }

    /**
     * Log an event that captures a message as well as the message
     * associated with an exception.
     * @param message the message to write out
     * @param category the category ID
     * @param e the exception to write out
     */
    public static void logException(int category, Exception e,
	    String message) {
	DRLog.log(category, message);
	DRLog.logException(category, e);
    }

    /**
     * Log an event that includes the stack trace of an exception.
     * @param category the category ID
     * @param e the exception whose trace is to be logged
     */
    public static void logExceptionStack(int category, Exception e) {
	StringWriter buffer = new StringWriter();
	// The trace is gathered into a StringWriter so that the whole stack is written as one log
	// message.
	e.printStackTrace(new PrintWriter(buffer));
	DRLog.log(category, buffer.toString());
    }

    /**
     * Log an event that captures a message as well as the message and
     * stack trace associated with an exception.
     * @param category the category ID
     * @param e the exception to write out
     * @param message the message to write out
     */
    public static void logExceptionAndStack(int category, Exception e,
	    String message) {
	logException(category, e, message);
	logExceptionStack(category, e);
    }

}
