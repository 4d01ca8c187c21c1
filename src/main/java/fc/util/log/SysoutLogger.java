package fc.util.log;

/**
 * StreamLogger on the standard output.
 */
public class SysoutLogger extends StreamLogger {
	public SysoutLogger() {
		super(System.out);
	}
}
