// Stand-in for sherpa-onnx: holds the Supertonic file paths the app passes in; no model is loaded.
package com.k2fsa.sherpa.onnx;

public final class OfflineTtsSupertonicModelConfig {
    final String durationPredictor;
    final String textEncoder;
    final String vectorEstimator;
    final String vocoder;
    final String ttsJson;
    final String unicodeIndexer;
    final String voiceStyle;

    private OfflineTtsSupertonicModelConfig(Builder b) {
        durationPredictor = b.durationPredictor;
        textEncoder = b.textEncoder;
        vectorEstimator = b.vectorEstimator;
        vocoder = b.vocoder;
        ttsJson = b.ttsJson;
        unicodeIndexer = b.unicodeIndexer;
        voiceStyle = b.voiceStyle;
    }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private String durationPredictor = "";
        private String textEncoder = "";
        private String vectorEstimator = "";
        private String vocoder = "";
        private String ttsJson = "";
        private String unicodeIndexer = "";
        private String voiceStyle = "";

        public Builder setDurationPredictor(String value) { durationPredictor = value; return this; }
        public Builder setTextEncoder(String value) { textEncoder = value; return this; }
        public Builder setVectorEstimator(String value) { vectorEstimator = value; return this; }
        public Builder setVocoder(String value) { vocoder = value; return this; }
        public Builder setTtsJson(String value) { ttsJson = value; return this; }
        public Builder setUnicodeIndexer(String value) { unicodeIndexer = value; return this; }
        public Builder setVoiceStyle(String value) { voiceStyle = value; return this; }
        public OfflineTtsSupertonicModelConfig build() { return new OfflineTtsSupertonicModelConfig(this); }
    }
}
