/*
 * Hands copied float PCM blocks from a producer thread to a consumer thread. The total buffered
 * samples stay at or below capacity. put waits for room and take waits for data. finish lets the
 * consumer drain what remains, while cancel discards everything.
 */
package com.syvoza.voice;

import java.util.ArrayDeque;
import java.util.function.BooleanSupplier;

/** Bounded queue of float PCM blocks. */
final class SpeechPcmQueue {
    private final int capacity;
    private final ArrayDeque<float[]> blocks = new ArrayDeque<>();
    private int samples;
    private boolean ended;
    private boolean cancelled;

    SpeechPcmQueue(int capacity) {
        if (capacity < 1) {
            throw new IllegalArgumentException("PCM capacity");
        }
        this.capacity = capacity;
    }

    synchronized boolean put(float[] values, int offset, int length,
                             BooleanSupplier running)
            throws InterruptedException {
        // A block longer than capacity could never fit, so it is rejected instead of waiting
        // forever.
        if (values == null || offset < 0 || length < 1
                || offset > values.length - length || length > capacity) {
            throw new IllegalArgumentException("PCM block");
        }
        while (!ended && !cancelled && running.getAsBoolean()
                && samples + length > capacity) {
            // The timed wait re-checks the running supplier every 20 ms, since a change in it
            // sends no notification.
            wait(20L);
        }
        if (ended || cancelled || !running.getAsBoolean()) {
            return false;
        }
        float[] copy = new float[length];
        System.arraycopy(values, offset, copy, 0, length);
        blocks.addLast(copy);
        samples += length;
        notifyAll();
        return true;
    }

    synchronized float[] take(BooleanSupplier running) throws InterruptedException {
        while (blocks.isEmpty() && !ended && !cancelled && running.getAsBoolean()) {
            wait(20L);
        }
        // After finish, the remaining blocks are still returned, and null comes back once the
        // queue is empty; after cancel, null comes back at once.
        if (cancelled || !running.getAsBoolean()) {
            return null;
        }
        float[] next = blocks.pollFirst();
        if (next != null) {
            samples -= next.length;
            notifyAll();
        }
        return next;
    }

    synchronized void finish() {
        ended = true;
        notifyAll();
    }

    /**
     * Setting ended too makes any later put return false.
     */
    synchronized void cancel() {
        cancelled = true;
        ended = true;
        blocks.clear();
        samples = 0;
        notifyAll();
    }

    synchronized int bufferedSamples() {
        return samples;
    }
}
