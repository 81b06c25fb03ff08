package app.observable;

import reactive.Observable;

import functions.Consumer;

import disposables.Disposable;

import operators.ObservableOnly;
import operators.ScalarSource;
import operators.ScalarObservable;

import plugins.RxHooks;

public abstract class AbstractObservable<T> extends Observable<T> {

  public abstract void subscribe(Consumer<? super Disposable> consumer);

  /**
   * Scalar sources are rewrapped as a ScalarObservable holding their current value; any other
   * instance is returned unchanged.
   */
  public final AbstractObservable<T> wrapIfNeeded() {
    return this instanceof ScalarSource ? RxHooks.onAssembly(new ScalarObservable(((ScalarSource) this).getValue())) : this;
  }

  public Observable<T> toPublisher() {
    return RxHooks.onAssembly(new ObservableOnly<>(wrapIfNeeded()));
  }
}
