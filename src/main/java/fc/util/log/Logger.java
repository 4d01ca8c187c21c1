package fc.util.log;

import java.io.OutputStream;

/**
 * Extends LogLevels so implementers and callers see the level constants directly.
 */
public interface Logger extends LogLevels {
	/**
	 * Detects if logging is enabled
	 * <p>
	 * If you're doing any complicated logging stuff, several subsequent calls
	 * may be faster if you dispatch on these and then only calculate details
	 * in a branch.
	 * @param level to check
	 * @return whether logs at this level get through
	 */
	public boolean isEnabled(int level);
	/**
	 * Logs an object at the given level
	 * @param message to log
	 * @param level of the message
	 */
	public void log(Object message, int level);
	/**
	 * Same as <code>log(Object, int)</code> but with exception too 
	 * @param message the message to log
	 * @param level the level of the logged message
	 * @param t the throwable causing this log
	 */
	public void log(Object message, int level, Throwable t);
	/**
	 * Same as <code>log(Object, int)</code>, but attached to another object.
	 */
	public void log(Object message, int level, Object attached);

	/**
	 * Shorthands for log at a fixed level, each in plain, throwable and attached forms.
	 */
	public void debug(Object message);
	public void debug(Object message, Throwable t);
	public void debug(Object message, Object attached);
	
	/**
	 * Write out an informative message
	 * <p>
	 * The Info level is for messages you only want to see if you're watching
	 * the logs - they're not severe enough to require user action but may
	 * prove informative.
	 * @param info is a message meant to be informative
	 */
	public void info(Object info);
	/**
	 * Same as <code>info(Object)</code> but with one throwable that makes the
	 * message more informative.
	 */
	public void info(Object info, Throwable t);
	/**
	 * Same as info(Object), attached to another object as in log(Object, int, Object).
	 */
	public void info(Object info, Object attached);
	
	
	/**
	 * Named warning rather than the Commons-style warn.
	 */
	public void warning(Object problem);
	public void warning(Object problem, Throwable t);
	public void warning(Object problem, Object attached);
	
	/**
	 * The error forms follow the same plain, throwable and attached pattern.
	 */
	public void error(Object problem);
	public void error(Object problem, Throwable t);
	public void error(Object problem, Object attached);
	
	/**
	 * The fatal forms also come in plain, throwable and attached variants.
	 */
	public void fatal(Object problem);
	public void fatal(Object problem, Throwable t);
	public void fatal(Object problem, Object attached);
	
	/**
	 * Returns an output stream for writing log records at the given level.
	 * 
	 * @param level log level.
	 * @return Log's output stream 
	 */
	public OutputStream getLogStream(int level);
}
