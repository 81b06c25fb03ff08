/*
 * An Observable that carries an immutable key set at construction.
 */
package app.observable;

import io.reactivex.Observable;

public abstract class KeyedObservable<K, T> extends Observable<T> {

  public final K key;

  public KeyedObservable(K key) {
    this.key = key;
  }
}
