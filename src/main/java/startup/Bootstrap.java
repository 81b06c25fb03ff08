/*
 * Installs one global RxJava error handler. RxJava sends it the errors it can't deliver to a
 * subscriber, which would otherwise go to the thread's uncaught-exception handler. Installing it
 * replaces any handler set earlier.
 */
package startup;

import io.reactivex.plugins.RxJavaPlugins;

import io.reactivex.functions.Consumer;
import logging.Logger;

/**
 * Process-wide set-up that runs first in the application's onCreate.
 */
public final class Bootstrap {

	private Bootstrap() {
	}

	/**
	 * Camera requests that fail after their screen is gone, or that were subscribed without an error consumer, are
	 * logged instead of ending the process.
	 */
	public static void init() {
		RxJavaPlugins.setErrorHandler(new Consumer<Throwable>() {
			@Override
			public void accept(Throwable throwable) {
				Logger.error("Unhandled camera request error: %s", throwable);
			}
		});
	}
}
