/*
 * Turns a ConnectableObservable subclass into a shared, reference-counted Observable. wrapIfNeeded
 * swaps a classic publish source for an ObservablePublishAlt built over the same source.
 * toPublisher wraps that result in ObservableRefCount, and both steps pass through the
 * RxJavaPlugins assembly hook.
 */
package app.observable;

import io.reactivex.Observable;
import io.reactivex.observables.ConnectableObservable;

import io.reactivex.functions.Consumer;

import io.reactivex.disposables.Disposable;

import io.reactivex.internal.operators.observable.ObservableRefCount;
import io.reactivex.internal.operators.observable.ObservablePublishClassic;
import io.reactivex.internal.operators.observable.ObservablePublishAlt;

import io.reactivex.plugins.RxJavaPlugins;

public abstract class AbstractObservable<T> extends ConnectableObservable<T> {

  /**
   * Subclasses supply the connection logic; the consumer receives the Disposable that ends the
   * connection.
   */
  public abstract void connect(Consumer<? super Disposable> consumer);

  /**
   * Classic publish sources are rewrapped as an ObservablePublishAlt over their source; any other
   * instance is returned unchanged.
   */
  public final ConnectableObservable<T> wrapIfNeeded() {
    return this instanceof ObservablePublishClassic ? RxJavaPlugins.onAssembly(new ObservablePublishAlt<T>(((ObservablePublishClassic<T>) this).publishSource())) : this;
  }

  public Observable<T> toPublisher() {
    // ObservableRefCount connects on the first subscriber and disconnects when the subscriber
    // count drops back to zero.
    return RxJavaPlugins.onAssembly(new ObservableRefCount<>(wrapIfNeeded()));
  }
}
