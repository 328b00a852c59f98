/*
 * Loads offline text-to-speech engines built from bundled voice files and keeps them in a
 * SpeechModelCache created with a size of 2 and OfflineTts::release. Each get call checks for
 * cancellation, applies any pending trim, and asks SuperSoundBundledStore to make the files ready.
 * It then acquires an engine keyed by model id and identity, with create as the builder. create
 * uses a VITS setup with lexicon and rule FSTs for Mandarin locales and a Supertonic setup from
 * SpeechPackPolicy.FILES for every other locale. The field model holds the last engine handed out.
 */
package com.syvoza.voice;

import android.content.Context;

import com.k2fsa.sherpa.onnx.OfflineTts;
import com.k2fsa.sherpa.onnx.OfflineTtsConfig;
import com.k2fsa.sherpa.onnx.OfflineTtsModelConfig;
import com.k2fsa.sherpa.onnx.OfflineTtsSupertonicModelConfig;
import com.k2fsa.sherpa.onnx.OfflineTtsVitsModelConfig;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

final class SuperSoundOfflineModel {
    private final SpeechModelCache<OfflineTts> cache =
            new SpeechModelCache<>(2, OfflineTts::release);
    /**
     * Volatile because capacity(boolean) may be called from a thread other than the one calling
     * get; the value reaches the cache only inside trimIfRequested.
     */
    private volatile int capacity = 1;
    private OfflineTts model;

    /**
     * Foreground keeps one engine and background keeps two, but nothing changes until the next
     * trimIfRequested call, for example at the start of get.
     */
    void capacity(boolean foreground) { capacity = foreground ? 1 : 2; }
    void requestTrim() { cache.requestTrim(); }
    /**
     * Runs the cache's pending trim before applying the new capacity, and drops the model
     * reference once the cache is empty so a released engine is not kept here.
     */
    void trimIfRequested() { cache.trimIfRequested(); cache.capacity(capacity); if (cache.size() == 0) model = null; }

    OfflineTts get(Context context, String locale, BooleanSupplier active)
            throws Exception {
        if (!active.getAsBoolean()) throw new IOException("AI_CANCELLED");
        // Applying the trim first means a capacity lowered in the meantime takes effect before
        // another engine is acquired.
        trimIfRequested();
        SuperSoundBundledStore.Result bundled = SuperSoundBundledStore.ensure(
                context, locale, active, (done, total) -> { });
        // Checked again because ensure may take a long time, and a call cancelled during it should
        // not build an engine.
        if (!active.getAsBoolean()) throw new IOException("AI_CANCELLED");
        // The key joins the two values with a bar, so modelId "a" with identity "b" gives "a|b".
        model = cache.acquire(bundled.modelId + "|" + bundled.identity,
                () -> create(bundled, locale, active));
        return model;
    }

    private OfflineTts create(SuperSoundBundledStore.Result bundled, String locale,
                              BooleanSupplier active) throws Exception {
        // The trailing separator lets plain file names be appended directly to the directory path.
        String base = bundled.directory.getPath() + File.separator;
        String[] files = SpeechPackPolicy.FILES;
        if (SpeechPackPolicy.mandarin(locale)) {
            OfflineTtsVitsModelConfig vits = OfflineTtsVitsModelConfig.builder()
                    .setModel(base + "model.onnx")
                    .setLexicon(base + "lexicon.txt")
                    .setTokens(base + "tokens.txt")
                    .setDataDir("").build();
            OfflineTts loaded = new OfflineTts(OfflineTtsConfig.builder()
                    .setModel(OfflineTtsModelConfig.builder().setVits(vits)
                            .setNumThreads(2).setProvider("cpu").setDebug(false).build())
                    .setRuleFsts(base + "phone.fst," + base + "date.fst," + base + "number.fst")
                    .setMaxNumSentences(1).build());
            // An engine loaded after cancellation is released before throwing, because it has not
            // yet been handed back to the caller.
            if (!active.getAsBoolean()) { loaded.release(); throw new IOException("AI_CANCELLED"); }
            return loaded;
        }
        // Indexes 0 to 6 of SpeechPackPolicy.FILES must stay in this role order: duration
        // predictor, text encoder, vector estimator, vocoder, tts json, unicode indexer, voice
        // style.
        OfflineTtsSupertonicModelConfig supertonic = OfflineTtsSupertonicModelConfig.builder()
                .setDurationPredictor(base + files[0])
                .setTextEncoder(base + files[1])
                .setVectorEstimator(base + files[2])
                .setVocoder(base + files[3])
                .setTtsJson(base + files[4])
                .setUnicodeIndexer(base + files[5])
                .setVoiceStyle(base + files[6]).build();
        OfflineTts loaded = new OfflineTts(OfflineTtsConfig.builder()
                .setModel(OfflineTtsModelConfig.builder().setSupertonic(supertonic)
                        .setNumThreads(2).setProvider("cpu").setDebug(false).build())
                .setMaxNumSentences(1).build());
        if (!active.getAsBoolean()) { loaded.release(); throw new IOException("AI_CANCELLED"); }
        return loaded;
    }

    void release() {
        // The cache is cleared and then its pending trim is run, so no trim request is left over
        // for the next get.
        cache.clear();
        cache.trimIfRequested();
        model = null;
    }
}
