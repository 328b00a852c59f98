// Stand-in for sherpa-onnx: top-level TTS settings, stored as given; no engine reads rule FSTs.
package com.k2fsa.sherpa.onnx;

public final class OfflineTtsConfig {
    final OfflineTtsModelConfig model;
    final String ruleFsts;
    final int maxNumSentences;

    private OfflineTtsConfig(Builder b) {
        model = b.model;
        ruleFsts = b.ruleFsts;
        maxNumSentences = b.maxNumSentences;
    }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private OfflineTtsModelConfig model;
        private String ruleFsts = "";
        private int maxNumSentences = 1;

        public Builder setModel(OfflineTtsModelConfig value) { model = value; return this; }
        public Builder setRuleFsts(String value) { ruleFsts = value; return this; }
        public Builder setMaxNumSentences(int value) { maxNumSentences = value; return this; }
        public OfflineTtsConfig build() { return new OfflineTtsConfig(this); }
    }
}
