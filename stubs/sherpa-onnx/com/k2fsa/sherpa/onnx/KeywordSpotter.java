// Stand-in for sherpa-onnx: no speech is recognised. The spotter fires when the input stays
// louder than a fixed RMS level for about 0.3 s; it then reports the first keyword named in the
// configured keywords file (or "wake" if that file gives none) and starts counting afresh.
package com.k2fsa.sherpa.onnx;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class KeywordSpotter {
    private static final double RMS_THRESHOLD = 0.02;
    private static final double FIRE_SECONDS = 0.3;
    /** Each decode step looks at 20 ms of audio. */
    private static final int FRAME_MILLIS = 20;

    private final String keyword;

    public KeywordSpotter(KeywordSpotterConfig config) {
        if (config == null) throw new IllegalArgumentException("config");
        keyword = firstKeyword(config.keywordsFile);
    }

    public OnlineStream createStream() { return new OnlineStream(); }

    public boolean isReady(OnlineStream stream) { return stream.available() > 0; }

    public void decode(OnlineStream stream) {
        int frame = Math.max(1, stream.sampleRate * FRAME_MILLIS / 1000);
        float[] samples = stream.take(frame);
        if (samples.length == 0) {
            stream.result = new KeywordSpotterResult("");
            return;
        }
        double sum = 0;
        for (float s : samples) sum += (double) s * s;
        double rms = Math.sqrt(sum / samples.length);
        stream.loudRun = rms >= RMS_THRESHOLD ? stream.loudRun + samples.length : 0;
        if (stream.loudRun >= FIRE_SECONDS * stream.sampleRate) {
            stream.loudRun = 0;
            stream.result = new KeywordSpotterResult(keyword);
        } else {
            stream.result = new KeywordSpotterResult("");
        }
    }

    public KeywordSpotterResult getResult(OnlineStream stream) { return stream.result; }

    public void release() { }

    /**
     * Lines look like "T1 T2 @name"; the name after '@' is used, or the whole line when there is
     * none. Falls back to "wake" when the file is missing or has no usable line.
     */
    private static String firstKeyword(String path) {
        if (path == null || path.isEmpty()) return "wake";
        try {
            for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
                String text = line.trim();
                if (text.isEmpty()) continue;
                int at = text.lastIndexOf('@');
                String name = at >= 0 ? text.substring(at + 1).trim() : text;
                return name.isEmpty() ? text : name;
            }
        } catch (IOException | RuntimeException e) {
            // fall through to the marker
        }
        return "wake";
    }
}
