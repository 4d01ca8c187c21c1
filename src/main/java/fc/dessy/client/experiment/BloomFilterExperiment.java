/*
 * Fills a Bloom filter with the TextLib stopword set, then prints how many stopwords it reports
 * present and how many stopword-plus-"s" strings it wrongly reports, both before and after a
 * serialize/deserialize roundtrip. experimentLoop chooses between a counting filter and a simple
 * one. The counting variant also deletes every stopword and counts what still tests positive.
 * Through startApp, main runs only the counting variant.
 */
package fc.dessy.client.experiment;

import fc.dessy.DessyConfig;
import fc.dessy.lang.TextLib;
import fc.util.SystemProperties;
import fc.util.midp.ds.bloom.CountingBloomFilter;
import fc.util.midp.ds.bloom.Key;
import fc.util.midp.ds.bloom.SimpleBloomFilter;

import java.util.Iterator;

/**
 * Tests the BloomFilter class.
 */
public class BloomFilterExperiment {
        
    /** Expected number of elements */
    private static final int elements = 440;

    /** Filter size */
    private static final int bytes = 4400;
        

    void experimentLoop(boolean simple) {
        // The stopword property is set first, and both values are printed before any filter is
        // built, so the output shows what setting the run used.
        SystemProperties.setProperty("fc.dessy.index.stopwords","true");
        System.out.println("STOPWORDS="+DessyConfig.INDEX_STOPWORDS);
        // Prints null rather than a size when the set is absent; the test loops below iterate the
        // same set.
        System.out.println("STOPWORDS set: "+(TextLib.STOPWORDS == null ? null : TextLib.STOPWORDS.size()));
        if (simple) {
            doSimpleTest();
        } else {
            doCountingTest();
        }
        
    }

    private void doCountingTest() {
        // The size comes from the index configuration, unlike the simple test, which sizes its
        // filter from the class constants.
        CountingBloomFilter f = new CountingBloomFilter(DessyConfig.INDEX_BLOOM_SIZE,2,1);        
        // A failure while adding is printed and swallowed, so the membership checks still run on
        // whatever was added.
        try {
            System.out.println("Adding stopwords.");
            for(String s : TextLib.STOPWORDS) {                
               f.add(new Key(s.getBytes()));
            }
        } catch (Throwable th) {
            th.printStackTrace();
            System.err.println("Adding process exception");            
        }

        System.out.println("Checking success: should be all true.");
        int tru = 0;
        int all = 0;
        for(String s : TextLib.STOPWORDS) {
            boolean b = f.membershipTest(new Key(s.getBytes()));
            if (b) {
                ++tru;
            }
            ++all;
        }
        System.out.println("True "+tru+"/"+all);
        System.out.flush();
        
        tru = 0;
        all = 0;
        for(String s : TextLib.STOPWORDS) {
            // Appending "s" gives a string that was never added, so a positive result is a false
            // positive. If the new string is itself a stopword (for example, if "a" + "s" = "as"
            // is in the set), it is left out of the count but still included in the total.
            s += "s";
            boolean b = f.membershipTest(new Key(s.getBytes()));
            // *s could be stopwords themselves
            if (b && ! TextLib.STOPWORDS.contains(s)) {
                ++tru;
            }
            ++all;
        }
        System.out.println("False positives: "+tru+"/"+all);
        System.out.flush();
        
        System.out.println("Ser/deser roundtrip...");
        // The filter is replaced by its own roundtrip copy, so the two counts that follow can be
        // compared with the ones printed before.
        f = CountingBloomFilter.deserialize(CountingBloomFilter.serialize(f));

        tru = 0;
        all = 0;
        for(String s : TextLib.STOPWORDS) {
            boolean b = f.membershipTest(new Key(s.getBytes()));
            if (b) {
                ++tru;
            }
            ++all;
        }
        System.out.println("True "+tru+"/"+all);
        System.out.flush();
        
        tru = 0;
        all = 0;
        for(String s : TextLib.STOPWORDS) {
            s += "s";
            boolean b = f.membershipTest(new Key(s.getBytes()));
            if (b && ! TextLib.STOPWORDS.contains(s)) {
                ++tru;
            }
            ++all;
        }
        System.out.println("False positives: "+tru+"/"+all);
        System.out.flush();
        // Removes every key that was added, using the same byte encoding as add.
        for(String s : TextLib.STOPWORDS) {
            f.delete(new Key(s.getBytes()));
        }        

        tru = 0;
        all = 0;
        for(String s : TextLib.STOPWORDS) {
            boolean b = f.membershipTest(new Key(s.getBytes()));
            if (b) {
                ++tru;
            }
            ++all;
        }
        // Every stopword was deleted above, so any stopword still reported here is counted as a
        // false positive.
        System.out.println("(Delete) False positives: "+tru+"/"+all);
        System.out.flush();

    }

    /**
     * Check success, ser/deser roundtrip, and false positive rate.
     */
    private void doSimpleTest() {
        // Sized at 4400 bytes for 440 expected elements, which is ten bytes per element.
        SimpleBloomFilter<String> f = new SimpleBloomFilter<String>(bytes,elements);
        try {
            System.out.println("False positives at p="+f.expectedFalsePositiveProbability());
            System.out.println("Adding stopwords.");
            for(String s : TextLib.STOPWORDS) {                
               f.add(s);
            }
        } catch (Throwable th) {
            th.printStackTrace();
            System.err.println("Adding process exception");            
        }

        System.out.println("Checking success: should be all true.");
        int tru = 0;
        int all = 0;
        for(String s : TextLib.STOPWORDS) {
            boolean b = f.contains(s);
            if (b) {
                ++tru;
            }
            ++all;
        }
        System.out.println("True "+tru+"/"+all);
        System.out.flush();
        
        tru = 0;
        all = 0;
        for(String s : TextLib.STOPWORDS) {
            s += "s";
            boolean b = f.contains(s);
            // *s could be stopwords themselves
            if (b && ! TextLib.STOPWORDS.contains(s)) {
                ++tru;
            }
            ++all;
        }
        System.out.println("False positives: "+tru+"/"+all);
        System.out.flush();
        
        System.out.println("Ser/deser roundtrip...");
        // The result of the roundtrip replaces f, so later checks test only the deserialized copy.
        f = SimpleBloomFilter.deserialize(SimpleBloomFilter.serialize(f));

        tru = 0;
        all = 0;
        for(String s : TextLib.STOPWORDS) {
            boolean b = f.contains(s);
            if (b) {
                ++tru;
            }
            ++all;
        }
        System.out.println("True "+tru+"/"+all);
        System.out.flush();
        
        tru = 0;
        all = 0;
        for(String s : TextLib.STOPWORDS) {
            s += "s";
            boolean b = f.contains(s);
            if (b && ! TextLib.STOPWORDS.contains(s)) {
                ++tru;
            }
            ++all;
        }
        System.out.println("False positives: "+tru+"/"+all);
        System.out.flush();
    }

    protected void pauseApp() {}

    /**
     * Runs the counting variant; doSimpleTest is reached only through experimentLoop(true). Any
     * Throwable is printed here, including one from a check loop outside the adding try.
     */
    protected void startApp() {
        try {
            experimentLoop(false);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    public static void main(String[] args) {
        BloomFilterExperiment ex = new BloomFilterExperiment();
        ex.startApp();
    }
}
