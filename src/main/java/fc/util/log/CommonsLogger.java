package fc.util.log;

/**
 * Wrap Log.java for Apache Commons logging compatibility.
 * <p>
 * Implements the org.apache.commons.logging.Log interface by forwarding
 * every call to the static methods of Log.
 * @see Log
 * @see LogLevels
 */
public class CommonsLogger implements org.apache.commons.logging.Log
{
	/**
	 * The name is ignored; all output goes through Log.
	 */
	public CommonsLogger(String name) {
	}

	/*
	 * Checks
	 */

	public boolean isTraceEnabled() { return Log.isEnabled(0); }
	/**
	 * Commons levels map to the numbers 0, 3, 6, 9, 12 and 15, trace through fatal, spaced by
	 * three.
	 */
	public boolean isDebugEnabled() { return Log.isEnabled(3); }
	public boolean isInfoEnabled() { return Log.isEnabled(6); }
	public boolean isWarnEnabled() { return Log.isEnabled(9); }
	public boolean isErrorEnabled() { return Log.isEnabled(12); }
	public boolean isFatalEnabled() { return Log.isEnabled(15); }

	/*
	 * Log statements
	 */

	public void trace(Object message) { Log.log(message, 0); }
	/**
	 * Each log method passes the same number as the matching is...Enabled check, so a guard and
	 * the call it protects agree on the level.
	 */
	public void trace(Object message, Throwable t) { Log.log(message, 0, t); }
	public void debug(Object message) { Log.log(message, 3); }
	public void debug(Object message, Throwable t) { Log.log(message, 3, t); }
	public void info(Object message) { Log.log(message, 6); }
	public void info(Object message, Throwable t) { Log.log(message, 6, t); }
	public void warn(Object message) { Log.log(message, 9); }
	public void warn(Object message, Throwable t) { Log.log(message, 9, t); }
	public void error(Object message) { Log.log(message, 12); }
	public void error(Object message, Throwable t) { Log.log(message, 12, t); }
	public void fatal(Object message) { Log.log(message, 15); }
	public void fatal(Object message, Throwable t) { Log.log(message, 15, t); }
}
