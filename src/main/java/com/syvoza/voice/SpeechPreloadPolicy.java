/*
 * Preloads local speech models in the background while keeping them out of the way of real speech.
 * start queues a plan only when nothing else is running or queued, and only at least 30 s after
 * the last start. run loads "en" and then, unless memory is low, "zh-Hans". Before each load it
 * re-checks ownership under the shared lock. speechRequested and cancel invalidate the plan by
 * bumping counters, and the running task observes this at its next check or through the owned
 * supplier. State fields are volatile so they can be read without the lock.
 */
package com.syvoza.voice;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

/** Cancellable preload of local speech models. */
final class SpeechPreloadPolicy {
    interface Loader {
        void load(String locale, BooleanSupplier owned) throws Exception;
    }

    static final long MAX_MILLIS = 90_000L;
    static final long DEBOUNCE_MILLIS = 30_000L;

    private final Object lock;
    private final LongSupplier clock;
    private Plan current;
    private volatile long generation;
    private long speechEpoch;
    /**
     * Starting at minus the debounce lets a first start at clock 0 pass, since 0 minus -30000 is
     * not below 30000.
     */
    private long lastStart = -DEBOUNCE_MILLIS;
    private volatile String state = "idle";
    private volatile String locale = "";
    private volatile long loadMillis = -1L;

    SpeechPreloadPolicy(Object lock, LongSupplier clock) {
        this.lock = lock;
        this.clock = clock;
    }

    void start(ThreadPoolExecutor executor, boolean lowMemory,
               BooleanSupplier user, Loader loader, Runnable finished) {
        synchronized (lock) {
            long now = clock.getAsLong();
            if (current != null || user.getAsBoolean()
                    || executor.getActiveCount() != 0
                    || !executor.getQueue().isEmpty()
                    || now - lastStart < DEBOUNCE_MILLIS) {
                return;
            }
            // Each new generation makes active() false for any older plan still running.
            generation += 1L;
            Plan plan = new Plan(generation, speechEpoch, now + MAX_MILLIS, lowMemory);
            current = plan;
            lastStart = now;
            state = "queued";
            try {
                executor.execute(
                        () -> run(plan, executor, user, loader, finished));
            } catch (RejectedExecutionException ignored) {
                current = null;
                state = "skipped";
            }
        }
    }

    void speechRequested() {
        synchronized (lock) {
            speechEpoch += 1L;
            // A queued plan is dropped here. A plan already loading stays current but fails the
            // epoch check before its next candidate.
            if (current != null && state.equals("queued")) {
                generation += 1L;
                current = null;
                state = "skipped";
            }
        }
    }

    void cancel() {
        synchronized (lock) {
            // Bumping the generation makes the loader's owned supplier return false, so an
            // in-progress load can stop early.
            generation += 1L;
            current = null;
            if (state.equals("queued") || state.equals("loading")) {
                state = "cancelled";
            }
        }
    }

    private boolean active(Plan plan) {
        return generation == plan.generation && clock.getAsLong() < plan.deadline;
    }

    private void run(Plan plan, ThreadPoolExecutor executor,
                     BooleanSupplier user, Loader loader,
                     Runnable finished) {
        boolean loaded = false;
        boolean failed = false;
        try {
            String[] candidates = plan.lowMemory
                    ? new String[]{"en"}
                    : new String[]{"en", "zh-Hans"};
            for (String candidate : candidates) {
                synchronized (lock) {
                    // A pending task in the executor also ends the plan, so preloading yields to
                    // queued work.
                    if (!active(plan) || current != plan
                            || speechEpoch != plan.speechEpoch
                            || user.getAsBoolean()
                            || !executor.getQueue().isEmpty()) {
                        return;
                    }
                    locale = candidate;
                    state = "loading";
                }
                long begun = clock.getAsLong();
                try {
                    loader.load(candidate, () -> active(plan));
                    loaded = true;
                } catch (Throwable error) {
                    // A failed load ends the plan; the failure is reported through state().
                    failed = true;
                    return;
                } finally {
                    // Records the duration of the most recent attempt, failed or not.
                    loadMillis = Math.max(0L, clock.getAsLong() - begun);
                }
            }
        } finally {
            try {
                // finished runs on every exit path, and its exceptions are swallowed so the state
                // update below still happens.
                finished.run();
            } catch (Throwable ignored) {
            }
            synchronized (lock) {
                // State is set only if no cancel or speech request replaced the plan. Example: a
                // plan started at 1000 has deadline 91000, so a load ending at 95000 reports
                // "cancelled" even though it loaded.
                if (current == plan) {
                    current = null;
                    state = !active(plan) ? "cancelled"
                            : failed ? "failed"
                            : loaded ? "loaded" : "skipped";
                }
            }
        }
    }

    String state() {
        return state;
    }

    String locale() {
        return locale;
    }

    long loadMillis() {
        return loadMillis;
    }

    private static final class Plan {
        final long generation;
        final long speechEpoch;
        final long deadline;
        final boolean lowMemory;

        Plan(long generation, long speechEpoch, long deadline, boolean lowMemory) {
            this.generation = generation;
            this.speechEpoch = speechEpoch;
            this.deadline = deadline;
            this.lowMemory = lowMemory;
        }
    }
}
