/*
 * Tracks one text-to-speech request at a time as a small state machine guarded by a generation
 * ticket. begin() and cancel() each advance the generation. The other transitions take the ticket
 * from begin(), and do nothing once that ticket is stale or the state is neither starting nor
 * speaking. The public fields are volatile, so they can be read without the lock.
 */
package com.syvoza.voice;

public final class VoiceSpeechRequest {
    public volatile String id = "";
    public volatile String locale = "";
    public volatile String source = "";
    public volatile String state = "idle";
    public volatile String error = "";
    private int generation;

    public synchronized int begin(String requestId, String requestLocale, String requestSource) {
        generation += 1;
        id = requestId == null ? "" : requestId;
        locale = requestLocale == null ? "" : requestLocale;
        source = requestSource == null ? "" : requestSource;
        state = "starting";
        error = "";
        return generation;
    }

    public synchronized boolean active(int ticket) {
        return ticket == generation && (state.equals("starting") || state.equals("speaking"));
    }

    public synchronized boolean started(int ticket, String requestId) {
        if (!active(ticket) || !id.equals(requestId)) return false;
        state = "speaking";
        return true;
    }

    public synchronized boolean fallback(int ticket) {
        // Only a request that is still starting on the system source can switch to offline. A
        // second call fails, because the source is no longer system.
        if (!active(ticket) || !state.equals("starting") || !source.equals("system")) return false;
        source = "offline";
        state = "starting";
        error = "";
        return true;
    }

    public synchronized boolean done(int ticket, String requestId) {
        if (!active(ticket) || !id.equals(requestId)) return false;
        // Completion that arrives before started() counts as a failure, with PHONE_TTS_FAILED.
        state = state.equals("speaking") ? "done" : "error";
        error = state.equals("done") ? "" : "PHONE_TTS_FAILED";
        return true;
    }

    public synchronized boolean fail(int ticket, String value) {
        if (!active(ticket)) return false;
        state = "error";
        error = value;
        return true;
    }

    public synchronized int cancel() {
        generation += 1;
        state = "cancelled";
        error = "";
        return generation;
    }

    public synchronized boolean generationIs(int ticket) {
        return ticket == generation;
    }
}
