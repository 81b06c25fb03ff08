/*
 * A contract for object pools that lend out and take back reusable instances.
 */
package app.util;

public interface Pool<T> {

	T acquire();

	boolean release(T instance);
}
