/*
 * Subclasses implement only onNext. The Disposable passed to onSubscribe is not kept, and
 * completion does nothing.
 */
package subscriber;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import logging.Logger;

/**
 * An Observer whose users only handle the values; errors are logged.
 */
public abstract class BaseSubscriber<T> implements Observer<T> {

	@Override
	public void onSubscribe(Disposable d) {
	}

	@Override
	public void onError(Throwable e) {
		Logger.error("request failed: " + e);
	}

	@Override
	public void onComplete() {
	}
}
