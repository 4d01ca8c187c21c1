/*
 * Formats log records and prints them to one PrintStream, dropping those below a threshold fixed
 * at construction. parseLevel turns the property into a number. Every level-specific method ends
 * in the synchronized three-argument log, and getLogStream turns byte writes into records through
 * that same method.
 */
package fc.util.log;

import fc.util.SystemProperties;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Logger writing one line per record to a PrintStream. The threshold is read from the
 * fc.log.level property (a level name such as DEBUG, or its number) when the logger is made.
 */
public class StreamLogger implements Logger {

	/**
	 * Indexed by level / 3, matching the spacing of the LogLevels numbers.
	 */
	private static final String[] NAMES = {"TRACE", "DEBUG", "INFO", "WARNING", "ERROR", "FATAL"};

	private final PrintStream out;
	private final int threshold;

	public StreamLogger(PrintStream out) {
		this.out = out;
		// Read once, so changing the property afterwards does not affect this logger.
		this.threshold = parseLevel(SystemProperties.getProperty("fc.log.level"));
	}

	/**
	 * A name match is tried before a number, case-insensitively and after trimming: "warning"
	 * gives 3 * 3 = 9, "7" gives 7, and null or anything else gives INFO.
	 */
	static int parseLevel(String level) {
		if (level == null)
			return INFO;
		for (int i = 0; i < NAMES.length; i++)
			if (NAMES[i].equalsIgnoreCase(level.trim()))
				return i * 3;
		try {
			return Integer.parseInt(level.trim());
		} catch (NumberFormatException e) {
			return INFO;
		}
	}

	private static String name(int level) {
		// Integer division maps in-between numbers down: 7 / 3 = 2 gives "INFO", while 20 gives
		// index 6, past the array, and prints as "20".
		int i = level / 3;
		return i >= 0 && i < NAMES.length ? NAMES[i] : String.valueOf(level);
	}

	public boolean isEnabled(int level) {
		return level >= threshold;
	}

	public void log(Object message, int level) {
		log(message, level, (Throwable) null);
	}

	/**
	 * Synchronized so that a record's line and its stack trace are written together and do not
	 * interleave with another thread's record through this logger.
	 */
	public synchronized void log(Object message, int level, Throwable t) {
		if (!isEnabled(level))
			return;
		out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + name(level) +
				" [" + Thread.currentThread().getName() + "] " + message);
		if (t != null)
			t.printStackTrace(out);
		out.flush();
	}

	public void log(Object message, int level, Object attached) {
		log(message + " (" + attached + ")", level);
	}

	public void debug(Object message) { log(message, DEBUG); }
	public void debug(Object message, Throwable t) { log(message, DEBUG, t); }
	public void debug(Object message, Object attached) { log(message, DEBUG, attached); }
	public void info(Object info) { log(info, INFO); }
	public void info(Object info, Throwable t) { log(info, INFO, t); }
	public void info(Object info, Object attached) { log(info, INFO, attached); }
	public void warning(Object problem) { log(problem, WARNING); }
	public void warning(Object problem, Throwable t) { log(problem, WARNING, t); }
	public void warning(Object problem, Object attached) { log(problem, WARNING, attached); }
	public void error(Object problem) { log(problem, ERROR); }
	public void error(Object problem, Throwable t) { log(problem, ERROR, t); }
	public void error(Object problem, Object attached) { log(problem, ERROR, attached); }
	public void fatal(Object problem) { log(problem, FATAL); }
	public void fatal(Object problem, Throwable t) { log(problem, FATAL, t); }
	public void fatal(Object problem, Object attached) { log(problem, FATAL, attached); }

	/**
	 * A stream whose every written line becomes one record at the given level.
	 */
	public OutputStream getLogStream(final int level) {
		// Bytes collect until a newline. '\r' is dropped so that a CRLF ending yields one record,
		// and the buffer is decoded with the platform default charset.
		return new OutputStream() {
			private final ByteArrayOutputStream line = new ByteArrayOutputStream();

			public synchronized void write(int b) {
				if (b == '\n')
					flushLine();
				else if (b != '\r')
					line.write(b);
			}

			private void flushLine() {
				log(line.toString(), level);
				line.reset();
			}
		};
	}
}
