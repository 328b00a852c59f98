// Stand-in for sherpa-onnx: keyword spotter settings. The stand-in KeywordSpotter only reads
// keywordsFile (to name what it reports); the other values are stored and ignored.
package com.k2fsa.sherpa.onnx;

public final class KeywordSpotterConfig {
    final OnlineModelConfig onlineModelConfig;
    final String keywordsFile;
    final float keywordsThreshold;
    final float keywordsScore;
    final int maxActivePaths;
    final int numTrailingBlanks;

    private KeywordSpotterConfig(Builder b) {
        onlineModelConfig = b.onlineModelConfig;
        keywordsFile = b.keywordsFile;
        keywordsThreshold = b.keywordsThreshold;
        keywordsScore = b.keywordsScore;
        maxActivePaths = b.maxActivePaths;
        numTrailingBlanks = b.numTrailingBlanks;
    }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private OnlineModelConfig onlineModelConfig;
        private String keywordsFile = "";
        private float keywordsThreshold = 0.25f;
        private float keywordsScore = 1.0f;
        private int maxActivePaths = 4;
        private int numTrailingBlanks = 1;

        public Builder setOnlineModelConfig(OnlineModelConfig value) { onlineModelConfig = value; return this; }
        public Builder setKeywordsFile(String value) { keywordsFile = value; return this; }
        public Builder setKeywordsThreshold(float value) { keywordsThreshold = value; return this; }
        public Builder setKeywordsScore(float value) { keywordsScore = value; return this; }
        public Builder setMaxActivePaths(int value) { maxActivePaths = value; return this; }
        public Builder setNumTrailingBlanks(int value) { numTrailingBlanks = value; return this; }
        public KeywordSpotterConfig build() { return new KeywordSpotterConfig(this); }
    }
}
