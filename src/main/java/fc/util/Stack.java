/*
 * A LIFO stack on an ArrayList: push appends at the end and pop removes the last element.
 */
package fc.util;

import java.util.ArrayList;

/**
 * A last-in first-out stack.
 */
public class Stack<E> {
	private final ArrayList<E> items = new ArrayList<E>();

	public E push(E e) {
		items.add(e);
		return e;
	}

	public E pop() {
		return items.remove(items.size() - 1);
	}

	public boolean isEmpty() {
		return items.isEmpty();
	}
}
