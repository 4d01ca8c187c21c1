package fc.dessy.storage;

import fc.dessy.DessyConfig;
import fc.syxaw.storage.hfsbase.ObjectDb;
import fc.util.log.Log;
import fc.util.midp.ds.bloom.BloomFilter;
import fc.util.midp.ds.bloom.CountingBloomFilter;
import fc.util.midp.ds.bloom.Key;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;

/**
 * Numbers the indexed words: a WordDict maps id to word, a second store word to id. With a Bloom
 * filter, every word in the dictionary is also in the filter (new Key(word.getBytes())), so a
 * remote peer can tell words it need not ask for.
 */
public class Dictionary {
	private final WordDict words;
	private final ObjectDb ids;
	private CountingBloomFilter bloom = null;

	/**
	 * @param useBuffer whether the stores buffer their writes
	 * @param useBloom whether to keep a Bloom filter of the words (DessyConfig.INDEX_BLOOM_SIZE
	 *        counters sized for DessyConfig.INDEX_BLOOM_ELEMENTS words)
	 */
	public Dictionary(boolean useBuffer, boolean useBloom) {
		words = new WordDict(NFSToolkit.WORDS, useBuffer);
		ids = new ObjectDb(NFSToolkit.WORD_IDS, useBuffer) {
			protected byte[] serialize(Object o) {
				return ((String) o).getBytes(StandardCharsets.UTF_8);
			}

			protected Object deserialize(byte[] b) {
				return b == null ? null : new String(b, StandardCharsets.UTF_8);
			}
		};
		if (useBloom) {
			// k = m/n ln 2 hash functions give the fewest false positives
			int hashes = (int) Math.max(1, Math.round(Math.log(2) * DessyConfig.INDEX_BLOOM_SIZE
					/ Math.max(1, DessyConfig.INDEX_BLOOM_ELEMENTS)));
			bloom = new CountingBloomFilter(DessyConfig.INDEX_BLOOM_SIZE, hashes, 1);
			Iterator it = ids.keys();
			while (it.hasNext()) {
				bloom.add(new Key(it.next().toString().getBytes()));
			}
		}
	}

	public void flushBuffer() {
		words.flushBuffer();
	}

	/** The Bloom filter of the words, or null when the dictionary keeps none. */
	public BloomFilter getBloomFilter() {
		return bloom;
	}

	/** The word's id, giving it a new one if it has none; -1 for an empty word. */
	public long getId(String word) {
		return getId(word, true);
	}

	/**
	 * The word's id; a word without one gets a new id when create is set, else -1. -1 also for an
	 * empty word.
	 */
	public synchronized long getId(String word, boolean create) {
		if (word == null || word.length() == 0) {
			return -1;
		}
		String id = (String) ids.lookup(word);
		if (id != null) {
			return Long.parseLong(id);
		}
		if (!create) {
			return -1;
		}
		long n = words.update(-1, word);
		if (n == -1) {
			return -1;
		}
		ids.update(word, Long.toString(n));
		if (bloom != null) {
			bloom.add(new Key(word.getBytes()));
		}
		if (DessyConfig.INDEX_DEBUG) {
			Log.debug("New word " + n + ": " + word);
		}
		return n;
	}

	/** The word with this id, or null. */
	public String getWord(long id) {
		return words.lookup(id);
	}
}
