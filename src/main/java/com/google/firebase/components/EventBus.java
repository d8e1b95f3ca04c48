/*
 * Delivers each event to the handlers registered for its exact type. Each handler runs on its own
 * executor, or on the default one. Events published before enablePublishingAndFlushPending are
 * queued and replayed in order. The instance lock guards the listeners map, while each per-type
 * map is concurrent so that delivery can iterate it outside the lock.
 */
package com.google.firebase.components;

import static com.google.android.gms.common.internal.Preconditions.checkNotNull;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/** Default implementation of {@link Subscriber} and {@link Publisher} */
class EventBus implements Publisher, Subscriber {
  private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> listeners =
      new HashMap<>();
  /**
   * While this queue is non-null, publish() buffers events instead of delivering them.
   * enablePublishingAndFlushPending() sets it to null once, and publishing is immediate from then
   * on.
   */
  private Queue<Event<?>> pendingEvents = new ArrayDeque<>();
  private final Executor defaultExecutor;

  EventBus(Executor defaultExecutor) {
    this.defaultExecutor = defaultExecutor;
  }

  @Override
  public void publish(Event<?> event) {
    checkNotNull(event);

    synchronized (this) {
      if (pendingEvents != null) {
        pendingEvents.add(event);
        return;
      }
    }

    // Iteration runs outside the lock over a live view of the concurrent map, so handlers added or
    // removed meanwhile may or may not receive this event.
    for (final Map.Entry<EventHandler<Object>, Executor> entry : getSubscribers(event)) {
      entry.getValue().execute(() -> ((EventHandler) entry.getKey()).handle(event));
    }
  }

  private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> getSubscribers(
      Event<?> event) {
    ConcurrentHashMap<EventHandler<Object>, Executor> handlers = listeners.get(event.getType());
    if (handlers == null) {
      return Collections.emptySet();
    } else {
      return handlers.entrySet();
    }
  }

  @Override
  public synchronized <T> void subscribe(
      Class<T> type, Executor executor, EventHandler<? super T> handler) {
    checkNotNull(type);
    checkNotNull(handler);
    checkNotNull(executor);
    if (!listeners.containsKey(type)) {
      listeners.put(type, new ConcurrentHashMap<>());
    }
    // Subscribing the same handler again for a type replaces its executor rather than adding a
    // second delivery.
    listeners.get(type).put((EventHandler<Object>) handler, executor);
  }

  @Override
  public <T> void subscribe(Class<T> type, EventHandler<? super T> handler) {
    subscribe(type, defaultExecutor, handler);
  }

  @Override
  public synchronized <T> void unsubscribe(Class<T> type, EventHandler<? super T> handler) {
    checkNotNull(type);
    checkNotNull(handler);
    if (!listeners.containsKey(type)) {
      return;
    }

    ConcurrentHashMap<EventHandler<Object>, Executor> handlers = listeners.get(type);
    handlers.remove(handler);
    // Dropping the empty map lets getSubscribers return the empty set for this type.
    if (handlers.isEmpty()) {
      listeners.remove(type);
    }
  }

  final void enablePublishingAndFlushPending() {
    Queue<Event<?>> events;
    synchronized (this) {
      if (pendingEvents != null) {
        events = pendingEvents;
        pendingEvents = null;
      } else {
        events = null;
      }
    }
    // Replay runs outside the lock with pendingEvents already null, so each event is delivered at
    // once. Events that other threads publish meanwhile may arrive before the rest of the queue,
    // and later calls find null and do nothing.
    if (events != null) {
      for (Event<?> evt : events) {
        publish(evt);
      }
    }
  }
}
