/*
 * Routes events to callbacks registered per event class, and each callback is paired with the
 * Executor that will run it. Until drainQueue is called, post only appends events to
 * pendingEvents. drainQueue detaches that queue under the lock and reposts its events in order.
 * After that, post goes straight to findSubscribers and hands each returned entry to its executor
 * as an EntryRunnable.
 */
package unnamed;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

public class EventBus implements EventSubscriber, EventPublisher {

    public final Executor executor;
    /**
     * The outer map is written only inside synchronized subscribe; each inner map keeps one
     * executor per callback.
     */
    public final Map<Class<?>, ConcurrentHashMap<Callback2, Executor>> subscribers = new HashMap();

    /**
     * Events posted before the queue is drained are held here.
     */
    public Queue<Object> pendingEvents = new ArrayDeque<>();

    /**
     * Use default executor as fallback
     *
     * @param executor - default executor
     */
    public EventBus(Executor executor) {
        this.executor = executor;
    }

    /**
     * Synchronized
     */
    @Override
    public synchronized void subscribe(
            Class eventClass, Executor e, Callback2 subscriber) {
        ArgChecks.checkNotNull(eventClass);
        ArgChecks.checkNotNull(subscriber);
        ArgChecks.checkNotNull(e);
        if (!subscribers.containsKey(eventClass)) {
            subscribers.put(eventClass, new ConcurrentHashMap<>());
        }
        // Registering the same callback again for a class replaces its executor rather than adding
        // a second entry.
        subscribers.get(eventClass).put(subscriber, e);

    }


    @Override
    public void subscribeDefault(Class eventClass, Callback2 subscriber) {
        subscribe(eventClass, executor, subscriber);
    }

    /**
     * Drain queue
     */
    public void drainQueue() {
        Queue<Object> pending = null;
        // Swapping the queue to null under the lock makes a second drain do nothing, and events
        // posted from then on bypass the queue.
        synchronized (this) {
            if (this.pendingEvents != null) {
                pending = this.pendingEvents;
                this.pendingEvents = null;
            }
        }
        if (pending != null) {
            // Reposting happens outside the lock, in the order the events were queued.
            for (Object next : pending) {
                Casts.check(next);
                post((BusEvent) next);
            }
        }
    }

    /**
     * No handler lookup is available; always throws.
     */
    public final synchronized Set<Map.Entry<Callback2, Executor>> findSubscribers(final BusEvent event) {
        throw null;
    }

    /**
     * do the fan-out
     */
    public void post(final BusEvent event) {
        ArgChecks.checkNotNull(event);

        synchronized (this) {
            if (pendingEvents != null) {
                pendingEvents.add(event);
                return;
            }
        }
        Set<Map.Entry<Callback2, Executor>> subscribers = findSubscribers(event);
        for (Map.Entry<Callback2, Executor> entry : subscribers) {
            entry.getValue().execute(
                new EntryRunnable(entry, event)
            );
        }
    }

    private static class EntryRunnable implements Runnable {

        private final Map.Entry entry;
        private final BusEvent event;

        public EntryRunnable(Map.Entry entry, BusEvent event) {
            this.entry = entry;
            this.event = event;
        }

        @Override
        public void run() {
            dispatch(entry, event);
        }
    }

    public static void dispatch(Map.Entry<Callback2,Executor> entry, final BusEvent event) {
        ((Callback2)(entry.getKey())).onResult(event);
    }

}
