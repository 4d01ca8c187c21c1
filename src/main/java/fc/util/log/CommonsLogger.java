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

	public boolean isTraceEnabled() { return Log.isEnabled(Log.TRACE); }
	/**
	 * Commons levels map to the numbers 0, 3, 6, 9, 12 and 15, trace through fatal, spaced by
	 * three.
	 */
	public boolean isDebugEnabled() { return Log.isEnabled(Log.DEBUG); }
	public boolean isInfoEnabled() { return Log.isEnabled(Log.INFO); }
	public boolean isWarnEnabled() { return Log.isEnabled(Log.WARNING); }
	public boolean isErrorEnabled() { return Log.isEnabled(Log.ERROR); }
	public boolean isFatalEnabled() { return Log.isEnabled(Log.FATAL); }

	/*
	 * Log statements
	 */

	public void trace(Object message) { Log.log(message, Log.TRACE); }
	/**
	 * Each log method passes the same number as the matching is...Enabled check, so a guard and
	 * the call it protects agree on the level.
	 */
	public void trace(Object message, Throwable t) { Log.log(message, Log.TRACE, t); }
	public void debug(Object message) { Log.log(message, Log.DEBUG); }
	public void debug(Object message, Throwable t) { Log.log(message, Log.DEBUG, t); }
	public void info(Object message) { Log.log(message, Log.INFO); }
	public void info(Object message, Throwable t) { Log.log(message, Log.INFO, t); }
	public void warn(Object message) { Log.log(message, Log.WARNING); }
	public void warn(Object message, Throwable t) { Log.log(message, Log.WARNING, t); }
	public void error(Object message) { Log.log(message, Log.ERROR); }
	public void error(Object message, Throwable t) { Log.log(message, Log.ERROR, t); }
	public void fatal(Object message) { Log.log(message, Log.FATAL); }
	public void fatal(Object message, Throwable t) { Log.log(message, Log.FATAL, t); }
}
