/*
 * Gets offline speech ready for one locale at a time and tracks a single current Preparation,
 * which callers read as JSON through poll. prepare cancels the previous attempt. On the main
 * looper it then either verifies a bundled pack or tests the phone's text-to-speech engine by
 * writing a short phrase to a temporary WAV file. If the phone voice is missing, wrong, silent or
 * too slow, unavailable falls back to a bundled pack that is present or to a downloaded pack, with
 * file work done on a one-thread worker. Each callback first checks that its Preparation is still
 * current, in the expected state and before its deadline, so late results from a replaced attempt
 * change nothing.
 */
package com.syvoza.voice;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.io.File;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class SuperSoundSpeechLocale {
    /**
     * Engine creation, its callbacks, timeouts and result handling are all posted here, so they
     * run in order on the main looper.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * 15 × 60 × 1000 = 900,000 ms, the overall limit for one preparation.
     */
    private static final long MAX_MILLIS = 15L * 60L * 1000L;
    /**
     * One daemon thread with a one-slot queue. Since enqueue clears that slot before each execute,
     * a new task finds room even while the thread is busy.
     */
    private static final ThreadPoolExecutor worker = new ThreadPoolExecutor(
            1,
            1,
            0L,
            TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(1),
            r -> {
                Thread t = new Thread(r, "supersound-speech-prepare");
                t.setDaemon(true);
                return t;
            }
    );
    /**
     * Locales whose system playback was reported as failed. prepare removes the entry and uses it
     * to force the downloaded route once.
     */
    private static final Set<String> playbackFailed = ConcurrentHashMap.newKeySet();
    /**
     * Incremented only inside the synchronized prepare. It numbers each Preparation and names its
     * utterance.
     */
    private static int generation;
    /**
     * The single attempt that poll, cancel and readyForOffline read. An attempt that has been
     * replaced fails the current == prep check in pending.
     */
    private static volatile Preparation current;

    private SuperSoundSpeechLocale() {
    }

    private static final class Preparation {
        final int ticket;
        final Context context;
        final String id;
        final String locale;
        final boolean forceDownloaded;
        final boolean forceVerification;
        final String utterance;
        final long deadline;
        /**
         * State moves from checking to verifying or downloading, then ends as ready, error or
         * cancelled. Only the first three count as pending.
         */
        volatile String state = "checking";
        volatile String backend = "none";
        volatile String error = "";
        volatile String systemStatus = "initializing";
        volatile boolean cached;
        volatile long downloadedBytes;
        volatile long totalBytes;
        volatile HttpsURLConnection connection;
        volatile TextToSpeech engine;
        volatile File probe;

        Preparation(int ticket, Context context, String id, String locale, boolean forceDownloaded, boolean forceVerification) {
            this.ticket = ticket;
            // Keeps the application context instead of the one passed in, because the object can
            // live for up to fifteen minutes of posted callbacks.
            this.context = context.getApplicationContext();
            this.id = id;
            this.locale = locale;
            this.forceDownloaded = forceDownloaded;
            this.forceVerification = forceVerification;
            // Tags the synthesis request so progress callbacks can be matched to this attempt; the
            // third call to prepare gives "speech-probe-3".
            this.utterance = "speech-probe-" + ticket;
            this.deadline = SystemClock.elapsedRealtime() + MAX_MILLIS;
        }
    }

    /**
     * True while this attempt is still current and not finished, with no check on time. fail and
     * the 15-minute timeout rely on this, because active is already false once the deadline has
     * passed.
     */
    private static boolean pending(Preparation prep) {
        return current == prep && (prep.state.equals("checking") || prep.state.equals("downloading") || prep.state.equals("verifying"));
    }

    /**
     * The guard most steps use: pending, and also before the deadline.
     */
    private static boolean active(Preparation prep) {
        return pending(prep) && SystemClock.elapsedRealtime() < prep.deadline;
    }

    // Drops any waiting task so only the newest one runs after the current one.
    private static synchronized void enqueue(Runnable task) {
        // Runs under the class lock, so clearing and submitting cannot interleave with another
        // enqueue.
        worker.getQueue().clear();
        worker.execute(task);
    }

    public static void prepare(Context context, String id, String locale) {
        prepare(context, id, locale, true);
    }

    /**
     * Marks the old attempt cancelled right away and disconnects it, but releases its engine and
     * probe file on the main looper. verifyBundled chooses ensureFresh over ensure for bundled
     * packs.
     */
    public static synchronized void prepare(Context context, String id, String locale, boolean verifyBundled) {
        Preparation old = current;
        if (old != null) {
            old.state = "cancelled";
            disconnect(old);
            main.post(() -> cleanup(old));
        }
        SuperSoundSpeech.retainMemoryPolicy(context);
        String nextLocale = locale == null ? "" : locale;
        // If the locale had a recorded playback failure, remove returns true and sets
        // forceDownloaded. A null id or locale becomes an empty string.
        Preparation next = new Preparation(++generation, context, id == null ? "" : id, nextLocale, playbackFailed.remove(nextLocale), verifyBundled);
        current = next;
        main.post(() -> {
            if (!active(next)) {
                return;
            }
            try {
                // Called for its checks only. Any exception it throws, like an empty id or one
                // over 100 characters, ends as SPEECH_TEXT_INVALID.
                VoiceLocale.speech(next.locale);
                if (next.id.isEmpty() || next.id.length() > 100) {
                    throw new IllegalArgumentException();
                }
                if (SpeechPackPolicy.bundled(next.locale)) {
                    bundled(next);
                } else {
                    probe(next);
                }
            } catch (Exception ignored) {
                fail(next, "SPEECH_TEXT_INVALID");
            }
        });
        // Uses pending rather than active, because at MAX_MILLIS the deadline has passed and
        // active would be false.
        main.postDelayed(() -> {
            if (pending(next)) {
                fail(next, "SPEECH_PACK_DOWNLOAD_FAILED");
            }
        }, MAX_MILLIS);
    }

    /**
     * True only when the current attempt is for this exact locale, has finished as ready, and got
     * there through a downloaded or bundled pack, not the system engine.
     */
    public static boolean readyForOffline(String locale) {
        Preparation item = current;
        return SpeechPackPolicy.localModel(locale)
                && item != null
                && item.locale.equals(locale)
                && item.state.equals("ready")
                && (item.backend.equals("downloaded") || item.backend.equals("bundled"));
    }

    /**
     * Only downloadable locales are recorded, since only they have a pack to fall back to on the
     * next prepare.
     */
    public static void systemFailed(String locale) {
        if (SpeechPackPolicy.downloadable(locale)) {
            playbackFailed.add(locale);
        }
    }

    /**
     * Locales not listed here get the English phrase.
     */
    private static String phrase(String locale) {
        return switch (locale) {
            case "zh-Hans" -> "你好，语音已准备好。";
            case "zh-Hant" -> "你好，語音已準備好。";
            case "fr" -> "Bonjour, je suis prêt.";
            case "it" -> "Ciao, sono pronto.";
            case "ar" -> "مرحبًا، أنا جاهز.";
            default -> "Hello, I am ready.";
        };
    }

    /**
     * Checks for the phone voice in stages, and each stage has its own deadline: 8 s for the
     * engine to start, 10 s for synthesis, and a 2 MiB size limit checked every 250 ms. The first
     * failure goes to unavailable.
     */
    private static void probe(Preparation prep) {
        try {
            prep.engine = new TextToSpeech(prep.context, status -> main.post(() -> {
                // The init callback may arrive after the 8-second timeout or after cancel. The
                // state check makes that late arrival do nothing.
                if (!active(prep) || !prep.state.equals("checking")) {
                    return;
                }
                if (status != TextToSpeech.SUCCESS) {
                    unavailable(prep, "initialization_failed");
                    return;
                }
                try {
                    Locale required = VoiceLocale.speech(prep.locale);
                    Voice installed = SuperSoundSpeech.installedVoice(prep.engine, required);
                    if (installed == null) {
                        unavailable(prep, "missing_local_voice");
                        return;
                    }
                    // Checks the voice the engine reports after setVoice, because a SUCCESS return
                    // alone does not prove it chose a local voice in the required language.
                    if (prep.engine.setVoice(installed) != TextToSpeech.SUCCESS
                            || !actualVoice(prep, required)) {
                        unavailable(prep, "language_mismatch");
                        return;
                    }
                    // Moving off "initializing" stops the 8-second init timeout from firing during
                    // synthesis.
                    prep.systemStatus = "synthesizing";
                    prep.probe = File.createTempFile("supersound-speech-probe-", ".wav", prep.context.getCacheDir());
                    prep.engine.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                        @Override
                        public void onStart(String id) {
                        }

                        @Override
                        public void onDone(String id) {
                            main.post(() -> {
                                // Checks the voice again after synthesis. The utterance id must
                                // match, so callbacks for another request are ignored.
                                if (!active(prep) || !prep.state.equals("checking") || !prep.utterance.equals(id)) {
                                    return;
                                }
                                try {
                                    if (!actualVoice(prep, required)) {
                                        unavailable(prep, "language_mismatch");
                                        return;
                                    }
                                } catch (Exception ignored) {
                                    unavailable(prep, "probe_failed");
                                    return;
                                }
                                // The WAV check reads the file, so it runs on the worker, and the
                                // result is posted back to the main looper.
                                enqueue(() -> {
                                    boolean audible = false;
                                    try {
                                        audible = active(prep) && SpeechProbeWave.audible(prep.probe);
                                    } catch (Exception ignored) {
                                    }
                                    final boolean ok = audible;
                                    main.post(() -> {
                                        if (!active(prep) || !prep.state.equals("checking")) {
                                            return;
                                        }
                                        if (!ok) {
                                            unavailable(prep, "empty_synthesis");
                                        } else if (prep.forceDownloaded) {
                                            unavailable(prep, "prior_playback_failed");
                                        } else {
                                            ready(prep, "system", false);
                                        }
                                    });
                                });
                            });
                        }

                        @Override
                        public void onError(String id) {
                            main.post(() -> {
                                if (active(prep) && prep.state.equals("checking") && prep.utterance.equals(id)) {
                                    unavailable(prep, "probe_failed");
                                }
                            });
                        }

                        @Override
                        public void onError(String id, int error) {
                            onError(id);
                        }

                        // An interrupted synthesis counts as cancelled, not as a failure, so no
                        // fallback begins.
                        @Override
                        public void onStop(String id, boolean interrupted) {
                            main.post(() -> {
                                if (active(prep) && prep.state.equals("checking") && prep.utterance.equals(id)) {
                                    prep.state = "cancelled";
                                    cleanup(prep);
                                }
                            });
                        }
                    });
                    // On failure, unavailable deletes the temp file through cleanup.
                    if (prep.engine.synthesizeToFile(phrase(prep.locale), new Bundle(), prep.probe, prep.utterance) != TextToSpeech.SUCCESS) {
                        unavailable(prep, "probe_failed");
                        return;
                    }
                    // The synthesis timeout is set only after the request is accepted. Any outcome
                    // that moves state off "checking" stops it from acting.
                    main.postDelayed(() -> {
                        if (active(prep) && prep.state.equals("checking")) {
                            unavailable(prep, "probe_timeout");
                        }
                    }, 10_000L);
                    // Starts the polling loop. It ends once the attempt is no longer active or
                    // checking.
                    checkProbeSize(prep);
                } catch (Exception ignored) {
                    unavailable(prep, "probe_failed");
                }
            }));
            // Set outside the init callback, so it fires even if the engine never reports status.
            main.postDelayed(() -> {
                if (active(prep) && prep.systemStatus.equals("initializing")) {
                    unavailable(prep, "initialization_timeout");
                }
            }, 8_000L);
        } catch (Exception ignored) {
            unavailable(prep, "initialization_failed");
        }
    }

    /**
     * Reads the engine again instead of trusting the chosen Voice. A null feature set counts as
     * installed. Both the voice locale and the engine language must match the required locale.
     */
    private static boolean actualVoice(Preparation prep, Locale required) {
        Voice actual = prep.engine.getVoice();
        return actual != null
                && !actual.isNetworkConnectionRequired()
                && (actual.getFeatures() == null
                || !actual.getFeatures().contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED))
                && VoiceLanguageMatch.matches(required, actual.getLocale())
                && VoiceLanguageMatch.matches(required, prep.engine.getLanguage());
    }

    // Polls the probe file while synthesis runs and gives up once it grows past 2 MiB.
    private static void checkProbeSize(Preparation prep) {
        main.postDelayed(() -> {
            if (!active(prep) || !prep.state.equals("checking")) {
                return;
            }
            // 2 × 1024 × 1024 = 2,097,152 bytes. A larger probe file counts as a failed probe.
            if (prep.probe != null && prep.probe.length() > 2L * 1024L * 1024L) {
                unavailable(prep, "probe_failed");
            } else {
                checkProbeSize(prep);
            }
        }, 250L);
    }

    /**
     * Synchronized, and only acts while checking, so a second trigger such as a timeout racing
     * onError does nothing. The engine is released before any fallback starts.
     */
    private static synchronized void unavailable(Preparation prep, String status) {
        if (!active(prep) || !prep.state.equals("checking")) {
            return;
        }
        prep.systemStatus = status;
        cleanup(prep);
        // A bundled pack already on the device comes before any download, even for downloadable
        // locales.
        if (SuperSoundBundledStore.present(prep.context, prep.locale)) {
            bundled(prep);
            return;
        }
        if (!SpeechPackPolicy.downloadable(prep.locale)) {
            fail(prep, "PHONE_TTS_UNAVAILABLE");
            return;
        }
        // Moves off "checking" before the worker starts, which closes the guard above against
        // repeat calls.
        prep.state = "verifying";
        enqueue(() -> {
            try {
                if (!active(prep)) {
                    return;
                }
                // The store polls active(prep) to stop early. progress may change the state to
                // values such as "downloading" while the store works.
                boolean cached = SuperSoundPackStore.ensure(prep.context, () -> active(prep), new SuperSoundPackStore.Progress() {
                    @Override
                    public void update(String state, long downloaded, long total) {
                        progress(prep, state, downloaded, total);
                    }

                    @Override
                    public void connection(HttpsURLConnection connection) {
                        prep.connection = connection;
                        // Covers a cancel that ran before this connection was stored: the
                        // connection is closed at once instead of being left open.
                        if (connection != null && !active(prep)) {
                            connection.disconnect();
                        }
                    }
                });
                main.post(() -> ready(prep, "downloaded", cached));
            } catch (Exception failure) {
                main.post(() -> {
                    if (!active(prep)) {
                        return;
                    }
                    String message = failure.getMessage();
                    // Only the three known codes pass through. A null message or something like
                    // "timeout" becomes SPEECH_PACK_DOWNLOAD_FAILED.
                    fail(prep, message != null
                            && message.matches("SPEECH_PACK_(INVALID|STORAGE|DOWNLOAD_FAILED)")
                            ? message : "SPEECH_PACK_DOWNLOAD_FAILED");
                });
            }
        });
    }

    /**
     * Reached from prepare for bundled locales and from unavailable when a bundled pack is
     * present. The backend is set to "bundled" before verification, so poll shows it even while
     * verifying.
     */
    private static void bundled(Preparation prep) {
        if (!active(prep)) {
            return;
        }
        prep.backend = "bundled";
        prep.systemStatus = "bundled";
        prep.state = "verifying";
        enqueue(() -> {
            try {
                SuperSoundBundledStore.Result result = prep.forceVerification
                        ? SuperSoundBundledStore.ensureFresh(
                        prep.context, prep.locale, () -> active(prep),
                        (downloaded, total) -> progress(prep, "verifying", downloaded, total))
                        : SuperSoundBundledStore.ensure(
                        prep.context, prep.locale, () -> active(prep),
                        (downloaded, total) -> progress(prep, "verifying", downloaded, total));
                main.post(() -> ready(prep, "bundled", result.cached));
            } catch (Exception failure) {
                main.post(() -> {
                    if (!active(prep)) {
                        return;
                    }
                    String message = failure.getMessage();
                    // For bundled packs only the storage code is kept. Every other failure is
                    // reported as SPEECH_PACK_INVALID.
                    fail(prep, "SPEECH_PACK_STORAGE".equals(message)
                            ? message : "SPEECH_PACK_INVALID");
                });
            }
        });
    }

    /**
     * Clears the field before disconnecting, so a second call finds null and does nothing.
     */
    private static void disconnect(Preparation prep) {
        HttpsURLConnection connection = prep.connection;
        prep.connection = null;
        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * Hands off the engine and probe fields before releasing them, so a repeat call is harmless.
     * Errors from shutdown are swallowed so the temp file is still deleted.
     */
    private static void cleanup(Preparation prep) {
        disconnect(prep);
        TextToSpeech old = prep.engine;
        prep.engine = null;
        if (old != null) {
            try {
                old.setOnUtteranceProgressListener(null);
                old.stop();
                old.shutdown();
            } catch (Exception ignored) {
            }
        }
        File oldProbe = prep.probe;
        prep.probe = null;
        if (oldProbe != null && oldProbe.exists()) {
            oldProbe.delete();
        }
    }

    /**
     * Synchronized with ready and fail, so a late progress update cannot overwrite a finished
     * state.
     */
    private static synchronized void progress(Preparation prep, String state, long downloaded, long total) {
        if (active(prep)) {
            prep.state = state;
            prep.downloadedBytes = downloaded;
            prep.totalBytes = total;
        }
    }

    /**
     * All successful paths end here. The engine and probe are released even when a pack backend
     * was used.
     */
    private static synchronized void ready(Preparation prep, String backend, boolean cached) {
        if (!active(prep)) {
            return;
        }
        prep.backend = backend;
        prep.cached = cached;
        if (backend.equals("system")) {
            prep.systemStatus = "available";
        }
        prep.state = "ready";
        // Makes poll report full progress: with totalBytes 5000 and downloadedBytes 4800, both now
        // read 5000.
        prep.downloadedBytes = prep.totalBytes;
        cleanup(prep);
    }

    /**
     * Uses pending, not active, so the 15-minute timeout can still record an error after the
     * deadline.
     */
    private static synchronized void fail(Preparation prep, String code) {
        if (pending(prep)) {
            prep.error = code;
            prep.state = "error";
            cleanup(prep);
        }
    }

    /**
     * Sets the state before disconnecting, so a connection callback that runs now sees the attempt
     * inactive. Engine release is posted to the main looper.
     */
    public static synchronized void cancel() {
        Preparation prep = current;
        if (prep == null) {
            return;
        }
        prep.state = "cancelled";
        disconnect(prep);
        main.post(() -> cleanup(prep));
    }

    /**
     * Does nothing if the id belongs to an older request or the attempt has already finished.
     */
    public static synchronized void cancel(String id) {
        Preparation prep = current;
        if (prep != null && prep.id.equals(id) && pending(prep)) {
            cancel();
        }
    }

    /**
     * With no attempt yet, reports idle state with empty and zero fields. packId is filled only
     * for the downloaded or bundled backends.
     */
    public static synchronized String poll() {
        Preparation prep = current;
        try {
            return new JSONObject()
                    .put("id", prep == null ? "" : prep.id)
                    .put("locale", prep == null ? "" : prep.locale)
                    .put("state", prep == null ? "idle" : prep.state)
                    .put("backend", prep == null ? "none" : prep.backend)
                    .put("error", prep == null ? "" : prep.error)
                    .put("systemStatus", prep == null ? "idle" : prep.systemStatus)
                    .put("downloadedBytes", prep == null ? 0L : prep.downloadedBytes)
                    .put("totalBytes", prep == null ? 0L : prep.totalBytes)
                    .put("packId", prep == null || (!prep.backend.equals("downloaded") && !prep.backend.equals("bundled")) ? "" : SpeechPackPolicy.modelId(prep.locale))
                    .put("cached", prep != null && prep.cached)
                    .toString();
        } catch (Exception ignored) {
            // JSONObject.put throws a checked JSONException, so the caller always gets a string
            // back.
            return "{}";
        }
    }
}
