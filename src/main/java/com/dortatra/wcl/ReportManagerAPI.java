package com.dortatra.wcl;

import java.io.PrintWriter;
import java.io.StringWriter;

/** <p>Provides the interface to the log report manager; use to report diagnostic information, error conditions,
 * problems or other conditions affecting system operation.</p>
 *
 * <p>All reporting occurs on a per module basis.</p>
 */
public class ReportManagerAPI {
	
	/** <p>Defines the various reporting levels that are provided by the report manager, each defines the kind of
	 * issue being reported.</p>
	 */
	public enum LogLevel {
		/** Provides low level tracing of data such as response bodies from remote systems, details of operations
		 * performed on data structures and so on. */
		LL_TRACE,
		/** Provides detailed tracing of operations such as methods being called, the parameters being passed and
		 * an indication of when leaving the method and so on. */
		LL_DEBUG,
		/** Information generated throughout regular system operation, providing high level information on
		 * current system operation */
		LL_INFO,
		/** Represents a warning condition that indicates a processing operation has encountered an unexpected
		 * condition but has either dealt with it or is able to continue */
		LL_WARN,
		/** Represents an error condition that has occurred during processing */
		LL_ERROR,
		/** Represents a condition that occurs as a result of a significant problem that cannot be immediately recovered
		 * from */
		LL_FATAL,
		/** Information generated for analytical reporting */
		LL_ANALYTIC
	}
	
	/**
	 * App name used by every overload that takes no app argument, so all events from those
	 * overloads are grouped under this one name.
	 */
	private static final String DefaultAppName = "APIAndroid";


	/** <p>Configures the reporting level setting for the specified app and module.</p>
	 * @param strapp The app name to be configured
	 * @param module The module identifier to have logging configured
	 * @param level The reporting level to be used for the module
	 *
	 * @return Returns true if the logger settings were successfully set (true) or false if the request failed
	 */
	public static native boolean configure(String strapp, String module, int level);

	/** <p>Entry point for reporting application diagnostic information, errors, warnings and statuses; all events must be
	 * identified by a reporting level and source module.</p>
	 *
	 * @param level The event reporting or logging (diagnostic) level to be used to define the severity level of this
	 *   event
	 * @param module The module identifier to be associated with this reporting event
	 * @param message The information to be logged with this event
	 */
	public static void log(LogLevel level, String module, String message) {
		// The UnsatisfiedLinkError is swallowed so that logging while the native method cannot be
		// linked drops the event instead of failing the caller. The overload it calls has no such
		// guard of its own.
		try {
			log(level, DefaultAppName, module, message);
		} catch (UnsatisfiedLinkError e) {
			//	Method not supported
		}
	}

	/** <p>Entry point for reporting application diagnostic information, errors, warnings and statuses; all events must be
	 * identified by a reporting level and source module.</p>
	 *
	 * <p>This is a convenience method that will report an underlying error condition.</p>
	 *
	 * @param level The event reporting or logging (diagnostic) level to be used to define the severity level of this
	 *   event
	 * @param module The module identifier to be associated with this reporting event
	 * @param message The information to be logged with this event
	 * @param e The low level error that caused this event to be raised
	 */
	public static void log(LogLevel level, String module, String message, Throwable e) {
		// The Throwable is passed to the native call as an object. Unlike warn and error with a
		// Throwable, its stack trace is not added to the message text.
		try {
			log(level, DefaultAppName, module, message, e);
		} catch (UnsatisfiedLinkError ex) {
			//	Method not supported
		}
	}
	
	/** <p>Entry point for reporting application diagnostic information, errors, warnings and statuses; all events must be
	 * identified by a reporting level and source module.</p>
	 *
	 * @param level The event reporting or logging (diagnostic) level to be used to define the severity level of this
	 *   event
	 * @param app The app name to be associated with this reporting event
	 * @param module The module identifier to be associated with this reporting event
	 * @param message The information to be logged with this event
	 * @param e The low level error that caused this event to be raised, may be null
	 */
	public static native void log(LogLevel level, String app, String module, String message, Throwable e);
	
	/** <p>Entry point for reporting application diagnostic information, errors, warnings and statuses; all events must be
	 * identified by a reporting level and source module.</p>
	 *
	 * @param level The event reporting or logging (diagnostic) level to be used to define the severity level of this
	 *   event
	 * @param app The app name to be associated with this reporting event
	 * @param module The module identifier to be associated with this reporting event
	 * @param message The information to be logged with this event
	 */
	public static void log(LogLevel level, String app, String module, String message) {
		// Passes no Throwable. There is no UnsatisfiedLinkError guard here, so direct callers see
		// that error; the level wrappers below catch it.
		log(level, app, module, message, null);
	}
	
	/** <p>Reports a trace event using the default app name.</p>
	 *
	 * @param module The module identifier to be associated with this reporting event
	 * @param message The information to be logged with this event
	 */
	public static void trace(String module, String message) {
		trace(DefaultAppName, module, message);
	}
	
	/** <p>Reports a trace event.</p>
	 *
	 * @param app The app name to be associated with this reporting event
	 * @param module The module identifier to be associated with this reporting event
	 * @param message The information to be logged with this event
	 */
	public static void trace(String app, String module, String message) {
		// Each level wrapper differs only in the LogLevel it passes. All of them drop the event if
		// the native method cannot be linked.
		try {
			log(LogLevel.LL_TRACE, app, module, message);
		} catch (UnsatisfiedLinkError e) {
			//	Method not supported
		}
	}
	
	/** <p>Reports a debug event using the default app name.</p>
	 *
	 * @param module The module identifier to be associated with this reporting event
	 * @param message The information to be logged with this event
	 */
	public static void debug(String module, String message) {
		debug(DefaultAppName, module, message);
	}
	
	/** <p>Reports a debug event.</p>
	 *
	 * @param app The app name to be associated with this reporting event
	 * @param module The module identifier to be associated with this reporting event
	 * @param message The information to be logged with this event
	 */
	public static void debug(String app, String module, String message) {
		try {
			log(LogLevel.LL_DEBUG, app, module, message);
		} catch (UnsatisfiedLinkError e) {
			//	Method not supported
		}
	}
	
	/** <p>Reports an info event using the default app name.</p>
	 *
	 * @param module The module identifier to be associated with this reporting event
	 * @param message The information to be logged with this event
	 */
	public static void info(String module, String message) {
		info(DefaultAppName, module, message);
	}
	
	/** <p>Reports an info event.</p>
	 *
	 * @param app The app name to be associated with this reporting event
	 * @param module The module identifier to be associated with this reporting event
	 * @param message The information to be logged with this event
	 */
	public static void info(String app, String module, String message) {
		try {
			log(LogLevel.LL_INFO, app, module, message);
		} catch (UnsatisfiedLinkError e) {
			//	Method not supported
		}
	}
	
	/** <p>Reports a warning event using the default app name.</p>
	 *
	 * @param module The module identifier to be associated with this reporting event
	 * @param message The information to be logged with this event
	 */
	public static void warn(String module, String message) {
		warn(DefaultAppName, module, message);
	}
	
	/** <p>Reports a warning event.</p>
	 *
	 * @param app The app name to be associated with this reporting event
	 * @param module The module identifier to be associated with this reporting event
	 * @param message The information to be logged with this event
	 */
	public static void warn(String app, String module, String message) {
		try {
			log(LogLevel.LL_WARN, app, module, message);
		} catch (UnsatisfiedLinkError e) {
			//	Method not supported
		}
	}
	
	/**
	 * Reports a warning with an attached error under the default app name. e must not be null.
	 */
	public static void warn(String module, String message, Throwable e) {
		warn(DefaultAppName, module, message, e);
	}
	
	/** <p>Reports a warning event.</p>
	 *
	 * <p>This is a convenience method that will report an underlying error condition.</p>
	 *
	 * @param app The app name to be associated with this reporting event
	 * @param module The module identifier to be associated with this reporting event
	 * @param message The information to be logged with this event
	 * @param e The low level error that caused this event to be raised
	 */
	public static void warn(String app, String module, String message, Throwable e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		
		// A null e throws NullPointerException here. This is outside the try below, so it reaches
		// the caller.
		e.printStackTrace(pw);
		
		// Closing the PrintWriter also closes the StringWriter, whose text stays readable
		// afterwards.
		pw.close();
		
		try {
			// The result is the message, then " | ", then the full multi-line trace, e.g. "send
			// failed | java.io.IOException: reset\n\tat ...". The Throwable itself is not passed
			// on; the native call receives null for it.
			log(LogLevel.LL_WARN, app, module, message + " | " + sw);
		} catch (UnsatisfiedLinkError ex) {
			//	Method not supported
		}
	}
	
	/** <p>Reports an error event using the default app name.</p>
	 *
	 * @param module The module identifier to be associated with this reporting event
	 * @param message The information to be logged with this event
	 */
	public static void error(String module, String message) {
		error(DefaultAppName, module, message);
	}
	
	/** <p>Reports an error event.</p>
	 *
	 * @param app The app name to be associated with this reporting event
	 * @param module The module identifier to be associated with this reporting event
	 * @param message The information to be logged with this event
	 */
	public static void error(String app, String module, String message) {
		try {
			log(LogLevel.LL_ERROR, app, module, message);
		} catch (UnsatisfiedLinkError e) {
			//	Method not supported
		}
	}

	/**
	 * Reports an error with an attached error under the default app name. e must not be null.
	 */
	public static void error(String module, String message, Throwable e) {
		error(DefaultAppName, module, message, e);
	}
	
	/** <p>Reports an error event; the stack trace of the given exception is appended to the message.</p>
	 *
	 * @param app The app name to be associated with this reporting event
	 * @param module The module identifier to be associated with this reporting event
	 * @param message The information to be logged with this event
	 * @param e The low level error that caused this event to be raised
	 */
	public static void error(String app, String module, String message, Throwable e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		
		// As in warn, a null e throws NullPointerException outside the try.
		e.printStackTrace(pw);
		
		pw.close();
		
		try {
			// Same format as warn: the message, " | ", then the trace text.
			log(LogLevel.LL_ERROR, app, module, message + " | " + sw);
		} catch (UnsatisfiedLinkError ex) {
			//	Method not supported
		}
	}

	/** <p>Reports a fatal event using the default app name.</p>
	 *
	 * @param module The module identifier to be associated with this reporting event
	 * @param message The information to be logged with this event
	 */
	public static void fatal(String module, String message) {
		fatal(DefaultAppName, module, message);
	}
	
	/** <p>Reports a fatal event.</p>
	 *
	 * @param app The app name to be associated with this reporting event
	 * @param module The module identifier to be associated with this reporting event
	 * @param message The information to be logged with this event
	 */
	public static void fatal(String app, String module, String message) {
		try {
			log(LogLevel.LL_FATAL, app, module, message);
		} catch (UnsatisfiedLinkError e) {
			//	Method not supported
		}
	}
	
	/** <p>Reports an analytic event using the default app name.</p>
	 *
	 * @param module The module identifier to be associated with this reporting event
	 * @param message The information to be logged with this event
	 */
	public static void analytic(String module, String message) {
		analytic(DefaultAppName, module, message);
	}
	
	/** <p>Reports an analytic event.</p>
	 *
	 * @param app The app name to be associated with this reporting event
	 * @param module The module identifier to be associated with this reporting event
	 * @param message The information to be logged with this event
	 */
	public static void analytic(String app, String module, String message) {
		try {
			log(LogLevel.LL_ANALYTIC, app, module, message);
		} catch (UnsatisfiedLinkError e) {
			//	Method not supported
		}
	}	
}
