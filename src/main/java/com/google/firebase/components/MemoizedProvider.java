/*
 * Runs the factory on the first get and returns that value from then on, using double-checked
 * locking on volatile fields. A factory that throws is retried on the next call.
 */
package com.google.firebase.components;

import com.google.firebase.inject.Provider;

/**
 * A {@link Provider} which implements memoization.
 */
final class MemoizedProvider<T> implements Provider<T> {

  /**
   * Sentinel distinct from any factory result, so a null result is cached too.
   */
  private static final Object UNINITIALIZED = new Object();

  private volatile Provider<T> delegate;

  private volatile Object value = UNINITIALIZED;

  MemoizedProvider(ComponentFactory<T> factory, ComponentContainer container) {
    delegate = () -> factory.create(container);
  }

  @Override
  public final T get() {
    Object local = value;
    if (local == UNINITIALIZED) {
      synchronized (this) {
        local = value;
        if (local == UNINITIALIZED) {
          value = delegate.get();
          local = value;
          // We can remove the reference to the delegate component.
          delegate = null;
        }
      }
    }
    return (T) local;
  }
}
