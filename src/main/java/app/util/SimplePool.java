/*
 * A fixed-capacity stack of reusable instances. acquire pops the most recently released one, or
 * returns null when the pool is empty. release pushes an instance, returns false when the pool is
 * full, and throws if that same reference is already pooled. Nothing here is synchronized.
 */
package app.util;

public class SimplePool<T> implements Pool<T> {
	public final Object[] items;
	public int size;


	public SimplePool(int maxPoolSize) {
		if (maxPoolSize <= 0) {
			throw new IllegalArgumentException("The max pool size must be > 0");
		}
		this.items = new Object[maxPoolSize];
	}

	@SuppressWarnings("unchecked")
	@Override
	public T acquire() {
		if (size > 0) {
			final int lastIndex = size - 1;
			final T instance = (T) items[lastIndex];
			// Clearing the slot drops the pool's reference to the handed-out instance.
			items[lastIndex] = null;
			size--;
			return instance;
		}
		return null;
	}

	public final boolean contains(T instance) {
		for (int i = 0; i < size; i++) {
			if (items[i] == instance) {
				return true;
			}
		}

		return false;
	}

	@Override
	public boolean release(T instance) {
		// Duplicates are found by reference identity, not equals, with a linear scan.
		if (contains(instance)) {
			throw new IllegalStateException("Already in the pool!");
		}
		if (size < items.length) {
			items[size] = instance;
			size++;
			return true;
		}
		return false;
	}
}
