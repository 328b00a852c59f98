// Stand-in for sherpa-onnx: stores which TTS model setup was chosen and the runtime options;
// nothing is loaded from it.
package com.k2fsa.sherpa.onnx;

/**
 * Only a VITS or Supertonic setup can be given here, while the library's builder also takes other
 * model types such as Kokoro.
 */
public final class OfflineTtsModelConfig {
    final OfflineTtsVitsModelConfig vits;
    final OfflineTtsSupertonicModelConfig supertonic;
    final int numThreads;
    final String provider;
    final boolean debug;

    private OfflineTtsModelConfig(Builder b) {
        vits = b.vits;
        supertonic = b.supertonic;
        numThreads = b.numThreads;
        provider = b.provider;
        debug = b.debug;
    }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private OfflineTtsVitsModelConfig vits;
        private OfflineTtsSupertonicModelConfig supertonic;
        private int numThreads = 1;
        private String provider = "cpu";
        private boolean debug;

        public Builder setVits(OfflineTtsVitsModelConfig value) { vits = value; return this; }
        public Builder setSupertonic(OfflineTtsSupertonicModelConfig value) { supertonic = value; return this; }
        public Builder setNumThreads(int value) { numThreads = value; return this; }
        public Builder setProvider(String value) { provider = value; return this; }
        public Builder setDebug(boolean value) { debug = value; return this; }
        public OfflineTtsModelConfig build() { return new OfflineTtsModelConfig(this); }
    }
}
