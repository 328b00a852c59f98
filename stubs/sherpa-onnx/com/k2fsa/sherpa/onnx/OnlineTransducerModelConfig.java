// Stand-in for sherpa-onnx: holds the transducer file paths; no model is loaded.
package com.k2fsa.sherpa.onnx;

public final class OnlineTransducerModelConfig {
    final String encoder;
    final String decoder;
    final String joiner;

    private OnlineTransducerModelConfig(Builder b) {
        encoder = b.encoder;
        decoder = b.decoder;
        joiner = b.joiner;
    }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private String encoder = "";
        private String decoder = "";
        private String joiner = "";

        public Builder setEncoder(String value) { encoder = value; return this; }
        public Builder setDecoder(String value) { decoder = value; return this; }
        public Builder setJoiner(String value) { joiner = value; return this; }
        public OnlineTransducerModelConfig build() { return new OnlineTransducerModelConfig(this); }
    }
}
