/*
 * Writes values into a new database and overwrites one of them with a byte[] key after setting it
 * with a String key. It deletes another, closes the database, then opens it again with the
 * two-argument constructor. Only the last value of each surviving key must remain.
 */
package fc.util.bytedb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;

public class SdbmByteDbTest {

	@Test
	public void valuesSurviveReopening() throws Exception {
		File dir = new File(Files.createTempDirectory("sdbm").toFile(), "db");
		// create with true makes a new database in dir.
		ByteDb db = new SdbmByteDb().create(dir, true);
		db.update("kept", new byte[] {1, 2});
		db.update("changed", new byte[] {3});
		db.update("changed".getBytes(), new byte[] {4});
		db.update("gone", new byte[] {5});
		db.delete("gone");
		db.close();

		ByteDb again = new SdbmByteDb(dir, false);
		assertArrayEquals(new byte[] {1, 2}, again.lookup("kept".getBytes()));
		assertArrayEquals(new byte[] {4}, again.lookup("changed"));
		assertNull(again.lookup("gone"));
		// Only "kept" and "changed" remain. The deleted key is not enumerated.
		assertEquals(2, Collections.list(again.keys()).size());
	}
}
