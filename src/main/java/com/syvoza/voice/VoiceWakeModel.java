/*
 * Builds a keyword spotter on demand from the transducer model files in a directory and a wake
 * profile, and releases it on close. get() creates the spotter on its first call and returns that
 * same instance until close() clears it. A get() after close() builds a new spotter.
 */
package com.syvoza.voice;

import com.k2fsa.sherpa.onnx.KeywordSpotter;
import com.k2fsa.sherpa.onnx.KeywordSpotterConfig;
import com.k2fsa.sherpa.onnx.OnlineModelConfig;
import com.k2fsa.sherpa.onnx.OnlineTransducerModelConfig;

import java.io.File;
import java.io.IOException;

public final class VoiceWakeModel implements AutoCloseable {
    private final File directory;
    private final VoiceWakeProfile profile;
    private KeywordSpotter spotter;

    public VoiceWakeModel(File directory) {
        // Uses the profile that VoiceWakeProfile.parse produces from an empty JSON object.
        this(directory, VoiceWakeProfile.parse("{}"));
    }

    public VoiceWakeModel(File directory, VoiceWakeProfile profile) {
        this.directory = directory;
        this.profile = profile;
    }

    /**
     * Expects encoder.onnx, decoder.onnx, joiner.onnx and tokens.txt in the directory. The keyword
     * file, threshold and score come from the profile. The spotter runs on one CPU thread with at
     * most 6 active paths and 1 trailing blank.
     */
    public KeywordSpotter get() throws IOException {
        if (spotter == null) {
            OnlineTransducerModelConfig transducer = OnlineTransducerModelConfig.builder()
                    .setEncoder(new File(directory, "encoder.onnx").getPath())
                    .setDecoder(new File(directory, "decoder.onnx").getPath())
                    .setJoiner(new File(directory, "joiner.onnx").getPath())
                    .build();
            OnlineModelConfig modelConfig = OnlineModelConfig.builder()
                    .setTransducer(transducer)
                    .setTokens(new File(directory, "tokens.txt").getPath())
                    .setNumThreads(1)
                    .setProvider("cpu")
                    .setDebug(false)
                    .build();
            spotter = new KeywordSpotter(KeywordSpotterConfig.builder()
                    .setOnlineModelConfig(modelConfig)
                    .setKeywordsFile(profile.file(directory).getPath())
                    .setKeywordsThreshold(profile.threshold)
                    .setKeywordsScore(profile.score)
                    .setMaxActivePaths(6)
                    .setNumTrailingBlanks(1)
                    .build());
        }
        return spotter;
    }

    @Override
    public void close() {
        // The field is cleared before release, so a later get() rebuilds the spotter rather than
        // returning a released one. A second close() finds null and releases nothing.
        KeywordSpotter value = spotter;
        spotter = null;
        if (value != null) value.release();
    }
}
