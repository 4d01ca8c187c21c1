package fc.dessy.storage;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** A set with a computed word count keeps its total equal to the sum of its stored counts. */
public class WordCountSetTest {

	private static WordCountSet set(long... idsAndCounts) {
		WordCountSet s = new WordCountSet();
		for (int i = 0; i < idsAndCounts.length; i += 2) s.add(idsAndCounts[i], (int) idsAndCounts[i + 1]);
		return s;
	}

	@Test
	public void totalFollowsRemovalsRetainAndClear() {
		WordCountSet s = set(1, 3, 2, 4, 5, 2);
		s.remove(1L);
		assertEquals(6, s.getWordCount());
		s.remove(set(9, 7).first());
		assertEquals(6, s.getWordCount());
		s.removeAll(set(2, 1, 8, 5));
		assertEquals(2, s.getWordCount());
		s = set(1, 3, 2, 4, 5, 2);
		s.retainAll(set(2, 1, 8, 5));
		assertEquals(4, s.getWordCount());
		s.clear();
		assertEquals(0, s.getWordCount());
		assertEquals(Arrays.asList(), Arrays.asList(s.toArray()));
	}
}
