package fc.util.log;

/**
 * Log level numbers, spaced by three from trace to fatal.
 */
public interface LogLevels {
	public static final int TRACE = 0;
	public static final int DEBUG = 3;
	public static final int INFO = 6;
	public static final int WARNING = 9;
	public static final int ERROR = 12;
	public static final int FATAL = 15;
}
