/*
 * A single-method callback that hands one value of type T to its receiver.
 */
package app.callback;

/**
 * The result of an asynchronous job, delivered once.
 */
public interface ResultCallback<T> {
	void onResult(T result);
}
