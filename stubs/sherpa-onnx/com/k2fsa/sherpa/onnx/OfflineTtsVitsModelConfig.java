// Stand-in for sherpa-onnx: holds the VITS file paths the app passes in; no model is loaded.
package com.k2fsa.sherpa.onnx;

public final class OfflineTtsVitsModelConfig {
    final String model;
    final String lexicon;
    final String tokens;
    final String dataDir;

    private OfflineTtsVitsModelConfig(Builder b) {
        model = b.model;
        lexicon = b.lexicon;
        tokens = b.tokens;
        dataDir = b.dataDir;
    }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private String model = "";
        private String lexicon = "";
        private String tokens = "";
        private String dataDir = "";

        public Builder setModel(String value) { model = value; return this; }
        public Builder setLexicon(String value) { lexicon = value; return this; }
        public Builder setTokens(String value) { tokens = value; return this; }
        public Builder setDataDir(String value) { dataDir = value; return this; }
        public OfflineTtsVitsModelConfig build() { return new OfflineTtsVitsModelConfig(this); }
    }
}
