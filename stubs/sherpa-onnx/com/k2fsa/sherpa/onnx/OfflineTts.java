// Stand-in for sherpa-onnx: no speech is synthesized. Each character of the text becomes a short
// sine tone (pitch taken from the character code), so the PCM length follows the text length.
// Samples are handed to the callback in blocks; a callback result of 0 stops generation.
package com.k2fsa.sherpa.onnx;

import java.util.Arrays;
import java.util.function.ToIntFunction;

public final class OfflineTts {
    private static final int SAMPLE_RATE = 16000;
    /** 80 ms of tone per character at speed 1.0. */
    private static final int SAMPLES_PER_CHAR = SAMPLE_RATE * 80 / 1000;
    private static final int BLOCK = 4096;

    private final OfflineTtsConfig config;
    private boolean released;

    public OfflineTts(OfflineTtsConfig config) {
        if (config == null) throw new IllegalArgumentException("config");
        this.config = config;
    }

    public int getSampleRate() { return SAMPLE_RATE; }

    public GeneratedAudio generateWithConfigAndCallback(String text, GenerationConfig generation,
                                                        ToIntFunction<float[]> callback) {
        if (released) throw new IllegalStateException("OfflineTts released");
        float[] all = render(text == null ? "" : text, generation == null ? 1.0f : generation.speed);
        int delivered = all.length;
        if (callback != null) {
            for (int offset = 0; offset < all.length; offset += BLOCK) {
                int end = Math.min(all.length, offset + BLOCK);
                if (callback.applyAsInt(Arrays.copyOfRange(all, offset, end)) == 0) {
                    delivered = end;
                    break;
                }
            }
        }
        return new GeneratedAudio(delivered == all.length ? all : Arrays.copyOf(all, delivered));
    }

    public void release() { released = true; }

    private static float[] render(String text, float speed) {
        if (!(speed > 0f)) speed = 1.0f;
        int perChar = Math.max(1, Math.round(SAMPLES_PER_CHAR / speed));
        int[] chars = text.codePoints().toArray();
        float[] out = new float[chars.length * perChar];
        // Phase runs on across characters, so pitch changes are click-free; only the very start
        // and end get a 5 ms ramp.
        int fade = Math.min(out.length / 2, SAMPLE_RATE / 200);
        double phase = 0;
        for (int c = 0; c < chars.length; c++) {
            double step = 2 * Math.PI * (180 + (chars[c] % 40) * 12) / SAMPLE_RATE;
            for (int i = c * perChar; i < (c + 1) * perChar; i++) {
                float gain = 0.3f;
                if (i < fade) gain *= (float) i / fade;
                else if (i >= out.length - fade) gain *= (float) (out.length - 1 - i) / fade;
                out[i] = gain * (float) Math.sin(phase);
                phase += step;
            }
        }
        return out;
    }
}
