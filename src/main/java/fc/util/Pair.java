/*
 * Holds two values, either of which may be null; equals and hashCode use both of them.
 */
package fc.util;

/**
 * Two values.
 */
public class Pair<A, B> {
	protected A first;
	protected B second;

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public A getFirst() {
		return first;
	}

	public B getSecond() {
		return second;
	}

	/**
	 * Only the second value has a setter, so first changes only through subclass access to the
	 * protected field.
	 */
	public void setSecond(B second) {
		this.second = second;
	}

	public boolean equals(Object o) {
		if (!(o instanceof Pair))
			return false;
		Pair<?, ?> p = (Pair<?, ?>) o;
		return eq(first, p.first) && eq(second, p.second);
	}

	private static boolean eq(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	public int hashCode() {
		// Example: a first value hashing to 1 with a null second gives 31.
		return (first == null ? 0 : first.hashCode()) * 31 + (second == null ? 0 : second.hashCode());
	}

	public String toString() {
		return "(" + first + ", " + second + ")";
	}
}
