package fc.util;

/**
 * A pair ordered by its first value alone, so a probe with any second value finds a stored pair.
 */
public class ComparablePair<A extends Comparable<A>, B> extends Pair<A, B>
		implements Comparable<ComparablePair<A, B>> {

	public ComparablePair(A first, B second) {
		super(first, second);
	}

	public int compareTo(ComparablePair<A, B> o) {
		return first.compareTo(o.first);
	}
}
