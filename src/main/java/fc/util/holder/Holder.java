package fc.util.holder;

/**
 * A holder, think of it as a reference to a reference
 * @param <T> the type of the reference being held
 */
public class Holder<T>
{
	/**
	 * The object being held
	 */
	private T held;
	/**
	 * Create a new instance not holding anything
	 */
	public Holder() {}
	/**
	 * Create a new instance with the thing being held
	 * @param thing the thing to be held
	 */
	public Holder(T thing) { held = thing; }
	/**
	 * Change to the provided object
	 * @param thing the thing to change to
	 */
	public void set(T thing) { held = thing; }
	public T get() { return held; }
	/**
	 * toString, equals and hashCode delegate to the held object, so they throw
	 * NullPointerException while nothing is held.
	 */
	public String toString() { return held.toString(); }
	public boolean equals(Object o) { return held.equals(o); }
	/**
	 * The copy holds the same object, not a copy of it.
	 */
	public Object clone() { return new Holder<>(held); }
	public int hashCode() { return held.hashCode(); }
}
