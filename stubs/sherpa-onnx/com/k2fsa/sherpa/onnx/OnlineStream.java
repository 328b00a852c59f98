// Stand-in for sherpa-onnx: a per-stream buffer of audio not yet decoded, plus the loudness run
// state the stand-in KeywordSpotter keeps for this stream. No features are computed.
package com.k2fsa.sherpa.onnx;

import java.util.Arrays;

public final class OnlineStream {
    private float[] pending = new float[0];
    private int start;
    private int end;
    int sampleRate = 16000;
    /** Samples of consecutive loud audio seen so far. */
    long loudRun;
    KeywordSpotterResult result = new KeywordSpotterResult("");

    OnlineStream() { }

    public void acceptWaveform(float[] samples, int sampleRate) {
        if (sampleRate > 0) this.sampleRate = sampleRate;
        if (samples == null || samples.length == 0) return;
        int size = end - start;
        if (pending.length - end < samples.length) {
            float[] grown = new float[Math.max(pending.length * 2, size + samples.length)];
            System.arraycopy(pending, start, grown, 0, size);
            pending = grown;
            start = 0;
            end = size;
        }
        System.arraycopy(samples, 0, pending, end, samples.length);
        end += samples.length;
    }

    int available() { return end - start; }

    /** Removes and returns up to max of the oldest pending samples. */
    float[] take(int max) {
        int n = Math.min(max, end - start);
        float[] out = Arrays.copyOfRange(pending, start, start + n);
        start += n;
        if (start == end) start = end = 0;
        return out;
    }

    public void release() {
        pending = new float[0];
        start = end = 0;
        loudRun = 0;
    }
}
