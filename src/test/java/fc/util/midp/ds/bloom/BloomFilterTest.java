package fc.util.midp.ds.bloom;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Checks that a counting filter still reports all 300 added keys after a round trip through
 * serialize and deserialize. Deleting those keys from the original must make each of them test
 * absent. It also checks that two keys with the same bytes but different weights are unequal. The
 * simple filter must keep its 440 items after the same round trip, with an expected false-positive
 * rate under 1 percent.
 */
public class BloomFilterTest {

	@Test
	public void countingFilterSurvivesSerializationAndForgetsDeletedKeys() {
		CountingBloomFilter f = new CountingBloomFilter(20000, 2, 1);
		for (int i = 0; i < 300; i++)
			f.add(new Key(("word" + i).getBytes()));

		CountingBloomFilter copy = CountingBloomFilter.deserialize(CountingBloomFilter.serialize(f));
		for (int i = 0; i < 300; i++)
			assertTrue(copy.membershipTest(new Key(("word" + i).getBytes())));

		// Deletion is done on the original f, not on the copy, which was already checked.
		for (int i = 0; i < 300; i++)
			f.delete(new Key(("word" + i).getBytes()));
		for (int i = 0; i < 300; i++)
			assertFalse(f.membershipTest(new Key(("word" + i).getBytes())));
			// keys of other weights are other keys
		assertFalse(new Key("w".getBytes(), 1.0).equals(new Key("w".getBytes(), 1.5)));
	}

	@Test
	public void simpleFilterSurvivesSerialization() {
		SimpleBloomFilter<String> f = new SimpleBloomFilter<String>(4400, 440);
		for (int i = 0; i < 440; i++)
			f.add("w" + i);
		SimpleBloomFilter<String> copy = SimpleBloomFilter.deserialize(SimpleBloomFilter.serialize(f));
		for (int i = 0; i < 440; i++)
			assertTrue(copy.contains("w" + i));
		// The estimate for 440 items in this filter must stay below 0.01.
		assertTrue(f.expectedFalsePositiveProbability() < 0.01);
	}
}
