package info.quavilor.util;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.List;
import java.util.RandomAccess;

/**
 * Immutable copy of a list or array. Equality and hash code follow the List contract (by content),
 * so instances serve as map keys; the hash code is computed once. A null source gives an empty
 * list.
 */
public final class UnmodifiableList<T> extends AbstractList<T> implements RandomAccess {

	private final Object[] elements;
	private int hash;

	public UnmodifiableList(T[] elements) {
		this.elements = elements == null ? new Object[0] : Arrays.copyOf(elements, elements.length, Object[].class);
	}

	public UnmodifiableList(List<T> elements) {
		this.elements = elements == null ? new Object[0] : elements.toArray();
	}

	@Override
	@SuppressWarnings("unchecked")
	public T get(int index) {
		return (T) elements[index];
	}

	@Override
	public int size() {
		return elements.length;
	}

	@Override
	public int hashCode() {
		int h = hash;
		if (h == 0) {
			h = Arrays.hashCode(elements);
			hash = h;
		}
		return h;
	}

	@Override
	public boolean equals(Object other) {
		if (other instanceof UnmodifiableList) {
			return Arrays.equals(elements, ((UnmodifiableList<?>) other).elements);
		}
		return super.equals(other);
	}
}
