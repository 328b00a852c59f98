// Stand-in for sherpa-onnx: carries the PCM produced by the stand-in OfflineTts.
package com.k2fsa.sherpa.onnx;

public final class GeneratedAudio {
    private final float[] samples;

    GeneratedAudio(float[] samples) { this.samples = samples; }

    public float[] getSamples() { return samples; }
}
