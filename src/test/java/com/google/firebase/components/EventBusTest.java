/*
 * Drives EventBus with direct and queued executors to check its delivery rules. Events published
 * before enablePublishingAndFlushPending are held, then delivered once and in publish order. After
 * that they arrive immediately, and only to handlers of their own type. A handler given its own
 * executor runs only when that executor runs the delivery. After unsubscribing, that handler gets
 * nothing, and publishing null throws.
 */
package com.google.firebase.components;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class EventBusTest {
    private final List<String> received = new ArrayList<>();
    private final List<Runnable> queued = new ArrayList<>();
    /**
     * This executor only records each task, so the test decides when queued handlers run.
     */
    private final Executor queue = queued::add;
    private final EventHandler<String> handler = event -> received.add(event.getPayload());

    @Test
    public void eventsWaitForTheFlushThenArriveInOrderOnlyForTheirType() {
        // Runnable::run delivers on the publishing thread, so received can be checked right after
        // each call.
        EventBus bus = new EventBus(Runnable::run);
        bus.subscribe(String.class, handler);
        bus.subscribe(Integer.class, event -> received.add("integer"));
        bus.publish(new Event<>(String.class, "first"));
        bus.publish(new Event<>(String.class, "second"));
        assertTrue(received.isEmpty());

        bus.enablePublishingAndFlushPending();
        // The second flush must deliver nothing again, or the list would hold four entries.
        bus.enablePublishingAndFlushPending();
        assertEquals(List.of("first", "second"), received);

        bus.publish(new Event<>(String.class, "third"));
        assertEquals(List.of("first", "second", "third"), received);
    }

    @Test
    public void eachHandlerRunsOnItsOwnExecutorUntilUnsubscribed() {
        EventBus bus = new EventBus(Runnable::run);
        bus.enablePublishingAndFlushPending();
        bus.subscribe(String.class, queue, handler);
        bus.publish(new Event<>(String.class, "queued"));
        assertTrue(received.isEmpty());
        queued.forEach(Runnable::run);
        assertEquals(List.of("queued"), received);

        bus.unsubscribe(String.class, handler);
        // Removing a handler that was never subscribed, for a type with no handlers, must not
        // throw.
        bus.unsubscribe(Integer.class, event -> { });
        bus.publish(new Event<>(String.class, "unheard"));
        // Still one task, the one for "queued", so "unheard" reached no handler.
        assertEquals(1, queued.size());
    }

    @Test(expected = NullPointerException.class)
    public void publishingNoEventIsRefused() {
        new EventBus(Runnable::run).publish(null);
    }
}
