package fc.dessy.storage;

import fc.util.ComparablePair;
import fc.util.dessy.VarLongUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Implements a set containing <i>weakly ordered</i> id/frequency
 * pairs. Whether the pairs are weakly or totally ordered
 * simply depends on the associated ordering of
 * the values. Weakly ordered pairs indicates that a <= b and
 * b <= a does not necessarily imply a = b; rather, a and b
 * may be equal, but not identical.
 * <p>
 * The set also keeps a total word count, which is either the sum of
 * the frequencies or, with a custom word count, a value set externally.
 */
public class WordCountSet implements SortedSet<ComparablePair <Long,Integer>>{

    /**
     * Two sets are equal only when size, custom flag, total word count and every pair in iteration
     * order all match; pairs are compared with ComparablePair.equals.
     */
    public boolean equals(Object  o) {
        if (o != null && o instanceof WordCountSet) {
            WordCountSet other = (WordCountSet)o;
            if (other.size() != this.size())
                return false;
            if (other.customWordCount != this.customWordCount)
                return false;
            if (other.totalWordCount != this.totalWordCount)
                return false;
            Iterator <ComparablePair<Long,Integer>> it = this.iterator();
            Iterator <ComparablePair<Long,Integer>> oit = other.iterator();
            // The sizes were checked equal above, so both iterators run out together.
            while (it.hasNext() && oit.hasNext()) {
                if (!it.next().equals(oit.next()))
                    return false;
            }
            return true;
        }
        return false;
    }
    
    private SortedSet <ComparablePair<Long,Integer>> wordsWithCounts;
    private long totalWordCount;
    private boolean customWordCount = false;
    
    /**
     * Default constructor.
     */
    public WordCountSet() {
        this(false);
    }
    
    /**
     * Constructor.
     * @param customWordCount if true, then the total wordcount must be
     * set externally using setWordCount (and can then be arbitrary);
     * set this to <code>false</code> to have the total wordcount
     * calculated from the frequencies of the added pairs.
     */
    public WordCountSet(boolean customWordCount) {
        this(customWordCount, null);
    }
    
    /**
     * Constructor.
     * @param comp the comparator to sort the set with
     */
    public WordCountSet(Comparator <? super ComparablePair<Long,Integer>> comp) {
        this(false, comp);
    }   

    /**
     * Constructor.
     * @param customWordCount if true, then the total wordcount must be
     * set externally using setWordCount (and can then be arbitrary);
     * set this to <code>false</code> to have the total wordcount
     * calculated from the frequencies of the added pairs.
     * @param comp the comparator to sort the set with
     */
    public WordCountSet(boolean customWordCount, Comparator <? super ComparablePair<Long,Integer>> comp) {
        
        this.customWordCount = customWordCount;
        wordsWithCounts = new TreeSet <ComparablePair<Long,Integer>> (comp);
        totalWordCount = 0;
    }   

    /**
     * Sets whether the word count is custom or not. 
     * A totally empty WordCountSet has a word count
     * of zero, so turning a custom word count instance
     * to a non-custom instance should only be done when the set
     * is totally empty (even if this condition is not enforced).
     * @param yes true for a custom word count
     */
    public void setCustomWordCount(boolean yes) {
        customWordCount = yes;
    }
    
    /* (non-Javadoc)
     * @see java.util.SortedSet#comparator()
     */
    public Comparator <? super ComparablePair<Long,Integer>> comparator() {
        return wordsWithCounts.comparator();
    }

    /* (non-Javadoc)
     * @see java.util.SortedSet#first()
     */
    public ComparablePair <Long,Integer> first() {
        return wordsWithCounts.first();
    }

    /* (non-Javadoc)
     * @see java.util.SortedSet#headSet(java.lang.Object)
     */
    public SortedSet <ComparablePair<Long,Integer>> headSet(ComparablePair <Long,Integer> toElement) {
        return wordsWithCounts.headSet(toElement);
    }

    /* (non-Javadoc)
     * @see java.util.SortedSet#last()
     */
    public ComparablePair <Long,Integer> last() {
        return wordsWithCounts.last();
    }

    /* (non-Javadoc)
     * @see java.util.SortedSet#subSet(java.lang.Object, java.lang.Object)
     */
    public SortedSet <ComparablePair<Long,Integer>> subSet(ComparablePair <Long,Integer>fromElement, ComparablePair <Long,Integer>toElement) {
        return wordsWithCounts.subSet(fromElement, toElement);
    }

    /* (non-Javadoc)
     * @see java.util.SortedSet#tailSet(java.lang.Object)
     */
    public SortedSet <ComparablePair<Long,Integer>> tailSet(ComparablePair <Long,Integer>fromElement) {
        return wordsWithCounts.tailSet(fromElement);
    }

    /**
     * Like the other id-based methods below, this builds a probe pair with count 1, so it matches
     * a stored pair with another count only when the ordering ignores the count.
     */
    public SortedSet <ComparablePair<Long,Integer>> tailSet(long fromElement) {
        return wordsWithCounts.tailSet(new ComparablePair <Long,Integer>(fromElement, 1));
    }   
    
    /**
     * Add an id occurence (will create count entry)
     * @param id
     */
    public boolean add(long id) {
        // Adds one occurrence: a new entry with count 1, or 1 more on an existing entry.
        return add(new ComparablePair <Long,Integer>(id,1));
    }

    public boolean add(long id, int count) {
        return add(new ComparablePair <Long,Integer>(id,count));
    }

    public boolean remove(long id) {
        // Goes through remove(Object), so without a custom word count the total drops by the
        // stored count.
        return remove(new ComparablePair <Long,Integer>(id,1));
    }

    public boolean contains(long id) {
        return contains(new ComparablePair <Long,Integer>(id,1));
    }

    /**
     * Updates the count of an entry in the set by adding the count
     * of the given pair to the stored entry.
     * @param addition the pair whose count is added
     * @return the new count of the stored entry, or -1
     */
    public int updateCount(ComparablePair <Long,Integer> addition) {
        // The stored entry is the first one not below the given pair;
        // it is equal to, but not necessarily identical to this pair.
        ComparablePair <Long,Integer> oldPair =
            tailSet(addition).iterator().next();
        if (oldPair != null) {
            if (!customWordCount)
                totalWordCount += addition.getSecond();
            // The count is changed in place, without reinserting the pair, so the set's ordering
            // must not depend on the count or the tree goes out of order.
            oldPair.setSecond(oldPair.getSecond() + addition.getSecond());
            return oldPair.getSecond();
        }
        return -1;
    }

    /* (non-Javadoc)
     * @see java.util.Collection#add(java.lang.Object)
     */
    public boolean add(ComparablePair <Long,Integer> e) {
        // A duplicate merges its count into the stored pair and still returns true, though the
        // size stays the same.
        if (contains(e)) {
            // Since the entry is already in the set, we modify its
            // frequency by adding the frequency of e.
            updateCount(e);
            return true;
        }
        else {
            if (!customWordCount)
                totalWordCount += e.getSecond();
            return wordsWithCounts.add(e);
        }
    }

    /* (non-Javadoc)
     * @see java.util.Collection#addAll(java.util.Collection)
     */
    public boolean addAll(Collection <? extends ComparablePair<Long,Integer>> c) {
        // This is fine if customWordCount is set to true; otherwise,
        // we have to do this round about way to update the wordcount.
        if (!customWordCount) {
            // Each element goes through add so duplicates merge counts and the total grows;
            // returns true even for an empty collection.
            Iterator<? extends ComparablePair<Long, Integer>> it = c.iterator();
            while(it.hasNext())
                add(it.next());
            return true;
        }
        // With a custom word count TreeSet.addAll skips pairs already present, so their counts are
        // not merged.
        return wordsWithCounts.addAll(c);
    }

    /**
     * Add all entries in a sorted set; they will be added with
     * a count of 1.
     * @param c the set of IDs to add
     * @return true, since this method will only add entries.
     */
    public boolean addAll(SortedSet <Long> c) {
        // Each id is added with count 1, e.g. {3, 7} adds (3,1) and (7,1) and raises a computed
        // total by 2.
        Iterator <Long>it = c.iterator();
        while (it.hasNext()) {
            add(it.next().longValue());
        }
        return true;
    }
    
    /* (non-Javadoc)
     * @see java.util.Collection#clear()
     */
    public void clear() {
        // A custom total keeps its value; a computed one is zero, as for any empty set.
        wordsWithCounts.clear();
        if (!customWordCount)
            totalWordCount = 0;
    }

    /* (non-Javadoc)
     * @see java.util.Collection#contains(java.lang.Object)
     */
    public boolean contains(Object o) {
        return wordsWithCounts.contains(o);
    }

    /* (non-Javadoc)
     * @see java.util.Collection#containsAll(java.util.Collection)
     */
    public boolean containsAll(Collection <?> c) {
        return wordsWithCounts.containsAll(c);
    }

    /* (non-Javadoc)
     * @see java.util.Collection#isEmpty()
     */
    public boolean isEmpty() {
        return wordsWithCounts.isEmpty();
    }

    /* (non-Javadoc)
     * @see java.util.Collection#iterator()
     */
    public Iterator <ComparablePair <Long,Integer>> iterator() {
        return wordsWithCounts.iterator();
    }

    /* (non-Javadoc)
     * @see java.util.Collection#remove(java.lang.Object)
     */
    public boolean remove(Object o) {
        // The total is reduced by the count of the stored pair that is removed, if there is one.
        if (!customWordCount && o instanceof ComparablePair && wordsWithCounts.contains(o)) {
            ComparablePair <Long,Integer> p = tailSet((ComparablePair <Long,Integer>)o).first();
            totalWordCount -= p.getSecond();
        }
        return wordsWithCounts.remove(o);
    }

    /* (non-Javadoc)
     * @see java.util.Collection#removeAll(java.util.Collection)
     */
    public boolean removeAll(Collection <?> c) {
        if (!customWordCount) {
            Iterator <?> it = c.iterator();
            while (it.hasNext()) {
                Object o = it.next();
                if (o instanceof ComparablePair && wordsWithCounts.contains(o)) {
                    ComparablePair <Long,Integer> p = tailSet((ComparablePair <Long,Integer>)o).first();
                    totalWordCount -= p.getSecond();
                }
            }
        }
        return wordsWithCounts.removeAll(c);
    }

    /* (non-Javadoc)
     * @see java.util.Collection#retainAll(java.util.Collection)
     */
    public boolean retainAll(Collection <?> c) {
        if (!customWordCount) {
            // The total is rebuilt as the sum of counts of the pairs kept.
            totalWordCount = 0;
            Iterator <ComparablePair<Long,Integer>> it = wordsWithCounts.iterator();
            while (it.hasNext()) {
                ComparablePair <Long,Integer> p = it.next();
                if (c.contains(p)) {
                    totalWordCount += p.getSecond();
                }
            }
        }
        return wordsWithCounts.retainAll(c);
    }

    /* (non-Javadoc)
     * @see java.util.Collection#size()
     */
    public int size() {
        return wordsWithCounts.size();
    }

    /* (non-Javadoc)
     * @see java.util.Collection#toArray()
     */
    public Object[] toArray() {
        return wordsWithCounts.toArray();
    }

    /* (non-Javadoc)
     * @see java.util.Collection#toArray(T[])
     */
    public <T> T[] toArray(T[] a) {
        return wordsWithCounts.toArray(a);
    }
    
    /**
     * Layout: one flag byte, the total as a var long, then for each pair the id gap from the
     * previous id and the count, each as 7-bit groups low group first with 0x80 marking that more
     * follow. E.g. id 300 after id 0 gives gap bytes 0xAC 0x02.
     */
    public static byte[] serialize(WordCountSet instance) {
    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
    	bos.write((byte)(instance.customWordCount ? 1 : 0));
    	try {
			bos.write( VarLongUtil.longToVarLong( instance.getTotalWordCount() ) );
		} catch (IOException e) {
			e.printStackTrace();
		}
    	Iterator <ComparablePair<Long, Integer>> it = instance.iterator();
    	long counter = 0;
    	while (it.hasNext()) {
    		ComparablePair<Long,Integer> p = it.next();
    		// Gaps follow iteration order; ascending ids give non-negative gaps, while a negative
    		// gap has high bits set and takes ten bytes.
    		long gap = p.getFirst(); 
    			gap -= counter; 
    			counter += gap;    			
    		while( ( gap & ~0x7F ) != 0 ) {
    			bos.write((byte)((gap & 0x7F) | 0x80));
    			gap >>>= 7;
    		}
    		bos.write((byte)gap);
    		
    		long count = p.getSecond();
    		// Count 1 is written as a single zero byte; a count of 0 also comes out as one zero
    		// byte and reads back as 1.
    		if (count == 1)
    			bos.write(0);
    		else {
	    		while( ( count & ~0x7F ) != 0 ) {
	    			bos.write((byte)( ( count & 0x7F ) | 0x80 ));
	    			count >>>= 7;
	    		}
	    		bos.write((byte)count);
    		}
    	}
    	return bos.toByteArray();
    }
    
    public static WordCountSet deserialize(byte[] b) {
    	if (b == null)
    		return null;
    	// Built with natural ordering; whatever total the adds below compute is replaced by the
    	// stored one at the end.
    	WordCountSet set = new WordCountSet();
    	ByteArrayInputStream bin = new ByteArrayInputStream(b);
    	int customFlag = bin.read();
    	set.setCustomWordCount(customFlag == 1);
    	long wordCount = VarLongUtil.varLongToLong(bin);
    	int value = 0;
    	long counter = 0;
    	long byteVal = 0;
    	while ((value = bin.read()) != -1) {
    		byteVal = value < 0 ? (value & 0xFF) : value;
    		long gap = byteVal & 0x7FL;
    		long shift = 7;
    		while( ( byteVal & 0x80L) != 0 ) {
    			value = bin.read();
    			byteVal = value < 0 ? (value & 0xFF) : value;
    			gap |= (byteVal & 0x7F) << shift;
    			shift += 7;
    		} 
    		// Ids are restored as the running sum of gaps, mirroring the counter in serialize.
    		long id = gap + counter; 
    		counter += gap;   

    		// A single zero byte stands for a count of 1
    		value = bin.read();
    		long count;
    		if (value == 0)
    			count = 1L;
    		else {
    			byteVal = value < 0 ? (value & 0xFF) : value;
    			count = byteVal & 0x7FL;
    			shift = 7;
    			while( ( byteVal & 0x80L) != 0 ) {
    				value = bin.read();
    				byteVal = value < 0 ? (value & 0xFF) : value;
    				count |= (byteVal & 0x7F) << shift;
    				shift += 7;
    			} 
     		}
    		// The cast to int is lossless for counts that serialize wrote from Integer values.
    		set.add(id, (int) count);
    	}
    	// Setting the stored total last lets a custom total survive the round trip.
    	set.setWordCount( wordCount );
    	return set;
    }
    
    public void setWordCount(long totalWordCount) {
        this.totalWordCount = totalWordCount;
    }
    
    /**
     * Return the total number of words represented by a wordcount
     * set. Generally differs from <code>size()</code>, since that
     * returns the number of unique words, as opposed to the
     * number of words.
     * @return the number of total words represented by this set
     */
    public long getWordCount() {
        return getTotalWordCount();
    }
    
	@Override
	public String toString() {
		return "WCS: count=" + getTotalWordCount() + ", set=" + wordsWithCounts.toString();  
	}
	
	private long getTotalWordCount() {
		return totalWordCount;
	}
	
}
