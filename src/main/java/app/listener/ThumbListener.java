/*
 * Four callbacks covering one thumbnail request, in the order of the request's life.
 */
package app.listener;

/**
 * Told of a ThumbnailLoader request on the main thread: onPrepare when it starts, onThumb per saved
 * thumbnail, onError with the loader's code, onFinish when the camera has sent all.
 */
public interface ThumbListener {
	void onPrepare();

	void onThumb(byte[] data);

	void onError(int code, String msg);

	void onFinish();
}
