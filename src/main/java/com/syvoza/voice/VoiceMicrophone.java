/*
 * Opens a 16 kHz mono 16-bit PCM AudioRecord. It prefers the voice-communication source with a
 * working echo canceler and otherwise falls back to the voice-recognition source. open() picks the
 * source, and the constructor attaches echo cancellation and noise suppression where available.
 * start() begins recording and can swap in a fallback instance; close() releases the effects and
 * the recorder once. Callers must keep the object that start() returns, because it may differ from
 * the one start() was called on.
 */
package com.syvoza.voice;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;

import java.io.IOException;

import org.json.JSONObject;

public final class VoiceMicrophone implements AutoCloseable {
    public final AudioRecord recorder;
    public final int source;
    /**
     * Records whether the device reported echo-cancellation support, not whether the effect is
     * running; diagnostics() reports the latter.
     */
    public final boolean aecAvailable;

    private final int buffer;
    private AcousticEchoCanceler echo;
    private NoiseSuppressor noise;
    /**
     * Makes close() run only once. start()'s fallback path also closes this instance.
     */
    private boolean closed;

    /**
     * Releases the recorder and throws if it fails to initialise. Failures when attaching the
     * effects are ignored, so the microphone still opens without them.
     */
    private VoiceMicrophone(int source, int buffer, boolean aecAvailable) throws IOException {
        this.source = source;
        this.aecAvailable = aecAvailable;
        this.buffer = buffer;
        recorder = new AudioRecord(
        source, 16_000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, buffer
        );
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            recorder.release();
            throw new IOException("Microphone initialization");
        }
        if (aecAvailable) {
            try {
                echo = AcousticEchoCanceler.create(recorder.getAudioSessionId());
                if (echo != null) echo.setEnabled(true);
            } catch (RuntimeException ignored) {}
        }
        try {
            if (NoiseSuppressor.isAvailable()) {
                noise = NoiseSuppressor.create(recorder.getAudioSessionId());
                if (noise != null) noise.setEnabled(true);
            }
        } catch (RuntimeException ignored) {}
    }

    public static VoiceMicrophone open() throws IOException {
        int minimum = AudioRecord.getMinBufferSize(
        16_000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
        );
        if (minimum <= 0) throw new IOException("Microphone format");
        // The buffer is at least 3200 samples, or 6400 bytes, which is 200 ms at 16 kHz.
        int buffer = Math.max(minimum, 3_200 * Short.BYTES);
        boolean aecAvailable = false;
        try {
            aecAvailable = AcousticEchoCanceler.isAvailable();
        } catch (RuntimeException ignored) {}

        if (aecAvailable) {
            VoiceMicrophone processed = null;
            try {
                processed = new VoiceMicrophone(
                        MediaRecorder.AudioSource.VOICE_COMMUNICATION, buffer, true
                );
                // The processed source is kept only if its echo canceler is actually enabled.
                // Otherwise it is closed and the voice-recognition source is used.
                if (processed.echoEnabled()) return processed;
            } catch (RuntimeException | IOException ignored) {
            }
            if (processed != null) processed.close();
        }
        return new VoiceMicrophone(MediaRecorder.AudioSource.VOICE_RECOGNITION, buffer, aecAvailable);
    }

    private boolean echoEnabled() {
        try {
            return echo != null && echo.getEnabled();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * If starting a voice-communication recorder throws, this instance is closed, and a new
     * voice-recognition instance is started and returned. For any other source the exception is
     * rethrown. A fallback that also fails is closed before its exception propagates.
     */
    public VoiceMicrophone start() throws IOException {
        try {
            recorder.startRecording();
            return this;
        } catch (RuntimeException first) {
            if (source != MediaRecorder.AudioSource.VOICE_COMMUNICATION) throw first;
            close();
            VoiceMicrophone fallback = new VoiceMicrophone(
                    MediaRecorder.AudioSource.VOICE_RECOGNITION, buffer, aecAvailable
            );
            try {
                fallback.recorder.startRecording();
                return fallback;
            } catch (RuntimeException second) {
                fallback.close();
                throw second;
            }
        }
    }

    public JSONObject diagnostics() {
        JSONObject value = new JSONObject();
        try {
            value.put("source", source);
            value.put("aecAvailable", aecAvailable);
            value.put("aecEnabled", echoEnabled());
            // Any exception here leaves the returned object holding only the keys set before it.
            value.put("noiseSuppressionEnabled", noise != null && noise.getEnabled());
        } catch (Exception ignored) {}
        return value;
    }

    @Override
    public void close() {
        // Effects are released before the recorder. Stop failures are ignored so that release
        // still runs.
        if (closed) return;
        closed = true;
        try {
            if (echo != null) echo.release();
        } catch (RuntimeException ignored) {}
        try {
            if (noise != null) noise.release();
        } catch (RuntimeException ignored) {}
        try {
            recorder.stop();
        } catch (RuntimeException ignored) {}
        recorder.release();
    }
}
