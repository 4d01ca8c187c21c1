/*
 * Sets the threshold to WARNING and installs a logger that writes to a buffer. It then logs
 * through Log.log, a CommonsLogger and the stream from Log.getLogStream. Lines below the threshold
 * must be absent from the buffer and the rest present. A second test checks that the class-name
 * rewriter turns '+' into '$'.
 */
package fc.util.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.umd.cs.findbugs.model.ClassNameRewriter;
import edu.umd.cs.findbugs.model.IdentityClassNameRewriter;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class LogTest {

	@Test
	public void levelThresholdFiltersRecordsFromEveryEntryPoint() throws Exception {
		// The threshold is set before the logger is installed and before any record is written.
		System.setProperty("fc.log.level", "WARNING");
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		Log.setLogger(new StreamLogger(new PrintStream(buf, true)));

		Log.log("hidden-info", Log.INFO);
		Log.log("shown-warning", Log.WARNING);
		org.apache.commons.logging.Log commons = new CommonsLogger("test");
		commons.debug("hidden-debug");
		commons.error("shown-error");
		// The stream is autoflushing, so the printed line reaches the logger before the buffer is
		// read.
		PrintStream err = new PrintStream(Log.getLogStream(Log.ERROR), true);
		err.println("shown-stream");

		String out = buf.toString();
		assertFalse(out.contains("hidden"));
		assertTrue(out.contains("shown-warning"));
		// A commons record appears as the level, the thread name in brackets, and the message.
		assertTrue(out.contains("ERROR [main] shown-error"));
		assertTrue(out.contains("shown-stream"));
		assertFalse(commons.isInfoEnabled());
		assertTrue(commons.isWarnEnabled());
	}

	@Test
	public void classNameRewriterTurnsPlusIntoDollar() {
		ClassNameRewriter r = IdentityClassNameRewriter.instance();
		assertEquals("a.B$C", r.rewriteClassName("a.B+C"));
	}
}
