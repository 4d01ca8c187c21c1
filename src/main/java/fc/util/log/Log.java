/*
 * Routes every static logging call to one shared Logger, which is fetched under the class lock on
 * each call, so a logger installed by setLogger applies from the next call on.
 */
package fc.util.log;

import java.io.OutputStream;

/**
 * Static log facade over the installed Logger; a SysoutLogger until setLogger is called.
 */
public class Log implements LogLevels {

	private static Logger logger;

	public static synchronized void setLogger(Logger l) {
		logger = l;
	}

	/**
	 * Created lazily; after setLogger(null), the next call installs a fresh SysoutLogger.
	 */
	private static synchronized Logger get() {
		if (logger == null)
			logger = new SysoutLogger();
		return logger;
	}

	public static boolean isEnabled(int level) { return get().isEnabled(level); }
	public static void log(Object message, int level) { get().log(message, level); }
	public static void log(Object message, int level, Throwable t) { get().log(message, level, t); }
	public static void debug(Object message) { get().debug(message); }
	public static void info(Object message) { get().info(message); }
	public static void warning(Object message) { get().warning(message); }
	public static void error(Object message) { get().error(message); }
	public static void error(Object message, Object attached) { get().error(message, attached); }
	public static void error(Object message, Throwable t) { get().error(message, t); }
	public static void fatal(Object message) { get().fatal(message); }
	public static void fatal(Object message, Throwable t) { get().fatal(message, t); }
	/**
	 * The stream is obtained from whichever logger is current at this call.
	 */
	public static OutputStream getLogStream(int level) { return get().getLogStream(level); }
}
