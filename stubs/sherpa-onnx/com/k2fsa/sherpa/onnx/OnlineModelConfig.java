// Stand-in for sherpa-onnx: streaming model settings, stored as given; nothing is loaded.
package com.k2fsa.sherpa.onnx;

/**
 * Only a transducer model can be set here, while the library's builder also takes other streaming
 * model types such as Paraformer.
 */
public final class OnlineModelConfig {
    final OnlineTransducerModelConfig transducer;
    final String tokens;
    final int numThreads;
    final String provider;
    final boolean debug;

    private OnlineModelConfig(Builder b) {
        transducer = b.transducer;
        tokens = b.tokens;
        numThreads = b.numThreads;
        provider = b.provider;
        debug = b.debug;
    }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private OnlineTransducerModelConfig transducer;
        private String tokens = "";
        private int numThreads = 1;
        private String provider = "cpu";
        private boolean debug;

        public Builder setTransducer(OnlineTransducerModelConfig value) { transducer = value; return this; }
        public Builder setTokens(String value) { tokens = value; return this; }
        public Builder setNumThreads(int value) { numThreads = value; return this; }
        public Builder setProvider(String value) { provider = value; return this; }
        public Builder setDebug(boolean value) { debug = value; return this; }
        public OnlineModelConfig build() { return new OnlineModelConfig(this); }
    }
}
