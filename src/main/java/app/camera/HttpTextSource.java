/*
 * Turns CameraCommand.sendRequest into a cold Observable of one String. The blocking request runs
 * on an io thread for each subscription, and a null URL or a null body becomes an IOException
 * delivered through onError on the main thread.
 */
package app.camera;

import java.io.IOException;
import java.net.URL;
import java.util.concurrent.Callable;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The text a camera URL answers with, fetched off the main thread and delivered on it.
 */
public final class HttpTextSource {

	private HttpTextSource() {
	}

	/**
	 * Emits the body of an HTTP 200 answer; errors when the URL is null or the camera gives no such answer.
	 */
	public static Observable<String> request(final URL url) {
		return Observable.fromCallable(new Callable<String>() {
			@Override
			public String call() throws Exception {
				// Checked inside the Callable so the failure arrives through onError instead of
				// being thrown at the caller.
				if (url == null) {
					throw new IOException("No camera address");
				}
				String body = CameraCommand.sendRequest(url);
				if (body == null) {
					throw new IOException("No answer from " + url);
				}
				return body;
			}
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
	}
}
