package com.syvoza.voice;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * Least-recently-used cache of at most two speech models. Evicted models are
 * closed inside the call that evicts them; trim requests are latched and
 * serviced by {@link #trimIfRequested()}.
 */
final class SpeechModelCache<T> {
    interface Factory<T> {
        T create() throws Exception;
    }

    /**
     * Access order (third argument true): get moves an entry to the end, so the first entry
     * iterated is the least recently used.
     */
    private final LinkedHashMap<String, T> values =
            new LinkedHashMap<>(2, 0.75f, true);
    private final Consumer<T> close;
    private final AtomicBoolean trimRequested = new AtomicBoolean();
    private int capacity;

    SpeechModelCache(int capacity, Consumer<T> close) {
        this.close = close;
        capacity(capacity);
    }

    void capacity(int value) {
        // Lowering the limit evicts and closes surplus models at once.
        if (value < 1 || value > 2) {
            throw new IllegalArgumentException("Speech cache limit");
        }
        capacity = value;
        while (values.size() > capacity) {
            evict();
        }
    }

    T acquire(String id, Factory<T> factory) throws Exception {
        T current = values.get(id);
        if (current != null) {
            return current;
        }
        // Room is made before creating, so no more than capacity models are ever open together; if
        // create throws or returns null, the evicted model stays closed and the cache is left
        // smaller.
        while (values.size() >= capacity) {
            evict();
        }
        T created = factory.create();
        if (created == null) {
            throw new IllegalStateException("No speech model");
        }
        values.put(id, created);
        return created;
    }

    int size() {
        return values.size();
    }


    /** Latches a trim request; the models are closed on the next trimIfRequested() call. */
    void requestTrim() {
        // Atomic so a trim can be requested from any thread; the closing happens on the thread
        // that calls trimIfRequested().
        trimRequested.set(true);
    }

    /** Clears the cache if a trim was requested since the last call. */
    void trimIfRequested() {
        if (trimRequested.getAndSet(false)) {
            clear();
        }
    }

    private void evict() {
        // The entry is removed before close runs, so if close throws it is already gone and the
        // exception reaches the caller.
        Map.Entry<String, T> oldest = values.entrySet().iterator().next();
        values.remove(oldest.getKey());
        close.accept(oldest.getValue());
    }

    void clear() {
        while (!values.isEmpty()) {
            evict();
        }
    }
}
