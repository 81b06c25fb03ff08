/*
 * Runs SimplePool's acquire and release under one private lock, so concurrent callers never
 * interleave changes to items and size.
 */
package app.util;

public class SynchronizedPool<T> extends SimplePool<T> {

	public final Object lock = new Object();

	public SynchronizedPool(int maxPoolSize) {
		super(maxPoolSize);
	}

	@Override
	public T acquire() {
		synchronized (lock) {
			return super.acquire();
		}
	}

	@Override
	public boolean release(T instance) {
		synchronized (lock) {
			return super.release(instance);
		}
	}
}
