/*
 * Runs one speech request at a time. Each speak call replaces the previous operation, checks its
 * input on the main thread and takes transient audio focus. It then either drives the platform
 * TextToSpeech engine, or passes the text to a one-thread worker that synthesizes with an offline
 * model and streams the PCM through a playback thread into an AudioTrack. These threads share
 * static state: the current operation, the request record, the model cache and the preload policy.
 * Each callback re-checks active(), so an operation that has been replaced, cancelled, failed or
 * timed out stops acting at its next check. Watchdogs on the main handler fail stalled engines,
 * cleanup releases the engine, focus and feedback, and poll reports progress as JSON.
 */
package com.syvoza.voice;

import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import com.k2fsa.sherpa.onnx.GeneratedAudio;
import com.k2fsa.sherpa.onnx.GenerationConfig;
import com.k2fsa.sherpa.onnx.OfflineTts;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;

public final class SuperSoundSpeech {
	/**
	 * Watchdogs, engine callbacks, focus changes and request outcomes are posted here, so fail,
	 * cancel and cleanup mostly run one after another on the main looper.
	 */
	private static final Handler main = new Handler(Looper.getMainLooper());
	/**
	 * Shared record of the current request's id, state, error, source and locale; an operation's
	 * ticket is checked against it to tell whether that operation still owns the request.
	 */
	private static final VoiceSpeechRequest request = new VoiceSpeechRequest();
	/**
	 * One thread with a queue of one; because enqueue clears the queue before execute, at most one
	 * task waits behind the running one.
	 */
	private static final ThreadPoolExecutor worker = new ThreadPoolExecutor(
		1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(1),
		r -> {
			Thread thread = new Thread(r, "supersound-offline-tts");
			// Daemon, so a model load or generation that never returns does not keep the JVM
			// alive.
			thread.setDaemon(true);
			return thread;
		}
	);
	/**
	 * Offline model cache shared by speech and the learning preload; its capacity follows the
	 * low-RAM flag and it trims on request.
	 */
	private static final SuperSoundOfflineModel model = new SuperSoundOfflineModel();
	/**
	 * The learning preload runs on the same worker as synthesis and gets the monotonic
	 * elapsedRealtime clock.
	 */
	private static final SpeechPreloadPolicy preload =
		new SpeechPreloadPolicy(SuperSoundSpeech.class, SystemClock::elapsedRealtime);
	/**
	 * Starts true so the model stays at the conservative capacity until retainMemoryPolicy has
	 * asked ActivityManager.
	 */
	private static boolean lowRamDevice = true;
	private static boolean memoryPolicyInstalled;
	/**
	 * The same media/speech attributes are used for the focus request, the system engine and the
	 * AudioTrack, so all three are routed alike.
	 */
	private static final AudioAttributes ATTRIBUTES = new AudioAttributes.Builder()
		.setUsage(AudioAttributes.USAGE_MEDIA)
		.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
		.build();

	/**
	 * Volatile because the worker, playback and engine threads compare against it in active();
	 * speak replaces it before the previous operation is torn down.
	 */
	private static volatile Operation current;
	/**
	 * Operation that last reported feedback true; cleanup sends false only to this operation, so
	 * each true gets exactly one false.
	 */
	private static Operation feedbackOwner;

	/**
	 * State of one request: fixed inputs, volatile progress and timing values written by the
	 * worker and playback threads and read by poll, and focus handles that are set and released
	 * from main-thread callbacks.
	 */
	private static final class Operation {
		final Context context;
		final String id;
		final String locale;
		final String text;
		final int ticket;
		final String utterance;
		final long deadline;
		final long createdAt = SystemClock.elapsedRealtime();
		final float volume;
		final Consumer<Boolean> feedback;
		volatile boolean aborted;
		/**
		 * Bumped at each synthesis step; a watchdog captures the value and fires only if it has
		 * not moved on. For example, phase 3 captured at the start of a chunk and still 3 after 45
		 * s means that generation hung.
		 */
		volatile int phase;
		volatile long modelLoadMillis = -1;
		volatile long firstPcmMillis = -1;
		volatile long playbackStartMillis = -1;
		/**
		 * Largest absolute sample value seen by write, reported by poll.
		 */
		volatile float peak;
		volatile long generatedSamples;
		volatile long writtenFrames;
		/**
		 * Frames the track has actually played, taken from its playback head; the playback thread
		 * waits until this reaches writtenFrames.
		 */
		volatile long playedFrames;
		volatile long nonZeroSamples;
		volatile int sampleRate;
		volatile String systemStatus = "initializing";
		volatile String voiceLocale = "";
		volatile String engineLocale = "";
		volatile boolean systemStarted;
		volatile boolean systemDispatched;
		volatile AudioTrack track;
		volatile Playback playback;
		volatile TextToSpeech engine;
		AudioManager manager;
		AudioManager.OnAudioFocusChangeListener listener;
		AudioFocusRequest focus;
		boolean focusRequested;

		Operation(
			int ticket,
			Context context,
			String id,
			String locale,
			String text,
			float volume,
			Consumer<Boolean> feedback
		) {
			this.ticket = ticket;
			// The application context is kept because the operation outlives the call and is used
			// from other threads.
			this.context = context.getApplicationContext();
			this.id = id;
			this.locale = locale;
			this.text = text;
			this.volume = volume;
			this.feedback = feedback;
			// The utterance id is derived from the ticket, so progress callbacks can ignore events
			// for any other utterance.
			utterance = "supersound-" + ticket;
			// Absolute deadline: active() turns false once elapsedRealtime reaches it, which ends
			// every worker and playback loop.
			deadline = SystemClock.elapsedRealtime() + OfflineSpeechPolicy.MAX_MILLIS;
		}
	}

	private SuperSoundSpeech() {}

	/**
	 * An operation keeps working only while it is not aborted, is still current, its ticket is
	 * still active in the request, and the deadline has not passed. Threads poll this instead of
	 * being interrupted.
	 */
	private static boolean active(Operation operation) {
		return !operation.aborted
			&& current == operation
			&& request.active(operation.ticket)
			&& SystemClock.elapsedRealtime() < operation.deadline;
	}

	private static boolean system(Operation operation) {
		// Engine callbacks act only while the request's source is still "system"; after the source
		// changes, late engine events are ignored.
		return active(operation) && request.source.equals("system");
	}

	// A single worker with at most one pending task; a newer task replaces
	// any task still waiting in the queue.
	private static synchronized void enqueue(Runnable task) {
		ThreadPoolExecutor executor = worker;
		// Clearing first drops a queued task that has not started, such as a superseded synthesis;
		// a task that is already running notices through active() instead.
		executor.getQueue().clear();
		executor.execute(task);
	}

	static synchronized void retainMemoryPolicy(Context context) {
		// The flag is set only after callbacks register, so a failed registration is retried on
		// the next call.
		if (memoryPolicyInstalled) return;
		Context application = context.getApplicationContext();
		boolean low = true;
		try {
			ActivityManager manager =
				(ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
			// A missing service, or an exception thrown here, leaves low at true.
			low = manager == null || manager.isLowRamDevice();
		} catch (RuntimeException ignored) {}
		lowRamDevice = low;
		model.capacity(low);
		try {
			application.registerComponentCallbacks(new ComponentCallbacks2() {
				@Override
				public void onTrimMemory(int level) {
					// TRIM_MEMORY_RUNNING_LOW and every higher level request a model trim.
					if (level >= TRIM_MEMORY_RUNNING_LOW) requestModelTrim();
				}

				@Override
				public void onLowMemory() {
					requestModelTrim();
				}

				@Override
				public void onConfigurationChanged(Configuration newConfig) {}
			});
			memoryPolicyInstalled = true;
		} catch (RuntimeException ignored) {
			// Registration failed, so the model falls back to low-RAM capacity.
			lowRamDevice = true;
			model.capacity(true);
		}
	}

	public static synchronized void preloadLearning(Context context) {
		// Preloading runs only inside one specific application package; any other context returns
		// with no work done.
		if (context == null
			|| !"com.pellato.supersound".equals(context.getPackageName())) return;
		retainMemoryPolicy(context);
		Context application = context.getApplicationContext();
		// The supplier reports whether a speech request currently holds its ticket; the loader
		// goes through the same model cache, and trimIfRequested is passed as a hook.
		preload.start(worker, lowRamDevice,
			() -> {
				Operation operation = current;
				return operation != null && request.active(operation.ticket);
			},
			(locale, shutdown) -> model.get(
				application,
				locale,
				shutdown
			),
			model::trimIfRequested);
	}

	public static void cancelLearningPreload() {
		preload.cancel();
	}

	private static synchronized void requestModelTrim() {
		// A preload in progress is cancelled before the trim is requested, so it does not reload
		// what is about to be trimmed.
		preload.cancel();
		model.requestTrim();
		ThreadPoolExecutor executor = worker;
		// A busy worker is left alone; synthesize's finally block calls trimIfRequested when it
		// ends.
		if (executor.getActiveCount() != 0 || !executor.getQueue().isEmpty()) return;
		// Idle worker: trim now. A rejection is ignored.
		try {
			executor.execute(model::trimIfRequested);
		} catch (RejectedExecutionException ignored) {}
	}

	public static void speak(
		Context context,
		String requestId,
		String locale,
		String text
	) {
		// Defaults to full volume, with no-op change and feedback callbacks.
		speak(context, requestId, locale, text, 1.0f, () -> {}, ignored -> {});
	}

	public static synchronized void speak(
		Context context,
		String requestId,
		String locale,
		String text,
		float volume,
		Runnable changed,
		Consumer<Boolean> feedback
	) {
		speak(context, requestId, locale, text, volume, changed, feedback, false);
	}

	public static void speakPrepared(
		Context context,
		String requestId,
		String locale,
		String text,
		float volume
	) {
		// prepared=true skips the system engine and goes straight to offline synthesis.
		speak(context, requestId, locale, text, volume, () -> {}, ignored -> {}, true);
	}

	private static synchronized void speak(
		Context context,
		String requestId,
		String locale,
		String text,
		float volume,
		Runnable changed,
		Consumer<Boolean> feedback,
		boolean prepared
	) {
		// User speech takes priority over the learning preload.
		preload.speechRequested();
		// Installs the memory policy before any model use, so capacity matches the device.
		retainMemoryPolicy(context);
		Operation previous = current;
		// Returns the new ticket that the operation is checked against; the request starts with
		// source "system".
		int ticket = request.begin(requestId, locale, "system");
		Operation operation = new Operation(
			ticket, context, requestId, locale, text, volume, feedback
		);
		// current is replaced before the previous operation is interrupted, so its threads see
		// active() as false at their next check, and the interrupt only needs to stop queued and
		// buffered audio.
		current = operation;
		interruptTrack(previous);
		// changed runs on the caller's thread before any validation, so it fires even for input
		// that is later rejected.
		changed.run();
		// Cleaning up the previous operation here releases its engine and focus before this
		// operation asks for focus.
		main.post(() -> {
			cleanup(previous);
			if (!active(operation)) return;
			try {
				// An exception from these checks, or an id that is null, empty or longer than 100
				// characters, ends the request as SPEECH_TEXT_INVALID.
				OfflineSpeechPolicy.chunks(text);
				VoiceLocale.speech(locale);
				if (requestId == null
					|| requestId.isEmpty()
					|| requestId.length() > 100) {
					throw new IllegalArgumentException();
				}
			} catch (Exception ignored) {
				fail(operation, "SPEECH_TEXT_INVALID");
				return;
			}
			// Feedback is reported only once the input is valid; cleanup sends the matching false.
			feedbackOwner = operation;
			operation.feedback.accept(true);
			// Denied focus ends the request as cancelled, not failed.
			if (!focus(operation)) {
				cancel(operation);
				return;
			}
			// Prepared, bundled or offline-ready packs go straight to offline
			// synthesis; everything else tries system speech first.
			if (prepared
				|| SpeechPackPolicy.bundled(operation.locale)
				|| SuperSoundSpeechLocale.readyForOffline(operation.locale)) {
				// The synthesis task is queued only if the request accepts the switch for this
				// ticket; systemStatus records which offline path was taken.
				if (request.fallback(operation.ticket)) {
					operation.systemStatus = SpeechPackPolicy.bundled(operation.locale)
						? "bundled"
						: "prepared_offline";
					enqueue(() -> synthesize(operation));
				}
			} else {
				startSystem(operation);
			}
			// Hard watchdog for a silent or stalled engine.
			main.postDelayed(() -> {
				if (current == operation && request.active(operation.ticket)) {
					fail(operation, request.source.equals("offline")
						? "OFFLINE_TTS_FAILED"
						: "PHONE_TTS_FAILED");
				}
			}, OfflineSpeechPolicy.MAX_MILLIS);
		});
	}

	/**
	 * Requests transient, may-duck focus with a listener that cancels the operation on any loss;
	 * versions before API 26 use the deprecated stream-based call. Any exception counts as denied.
	 */
	private static boolean focus(Operation operation) {
		try {
			operation.manager = (AudioManager) operation.context.getSystemService(Context.AUDIO_SERVICE);
			operation.listener = change -> {
				// Negative focus-change values are the loss events; the cancel is posted to main
				// so it runs there.
				if (current == operation && request.active(operation.ticket)
					&& change < 0) main.post(() -> cancel(operation));
			};
			int result;
			if (Build.VERSION.SDK_INT >= 26) {
				operation.focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
					.setAudioAttributes(ATTRIBUTES)
					.setOnAudioFocusChangeListener(operation.listener, main)
					.build();
				result = operation.manager.requestAudioFocus(operation.focus);
			} else {
				@SuppressWarnings("deprecation")
				int legacyResult = operation.manager.requestAudioFocus(
					operation.listener,
					AudioManager.STREAM_MUSIC,
					AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
				);
				result = legacyResult;
			}
			// focusRequested also tells cleanup whether focus has to be abandoned.
			operation.focusRequested = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
			return operation.focusRequested;
		} catch (Exception e) {
			return false;
		}
	}

	public static void prepareDownload(
		Context context,
		String locale,
		BooleanSupplier running
	) throws Exception {
		// Same download with a progress callback that does nothing.
		prepareDownload(context, locale, running, (ignoredInstalled, ignoredTotal) -> {});
	}

	public static void prepareDownload(
		Context context,
		String locale,
		BooleanSupplier running,
		BiConsumer<Long, Long> progress
	) throws Exception {
		// A null progress callback is rejected before any download starts.
		Objects.requireNonNull(progress);
		SuperSoundBundledStore.prepareDownload(
			context,
			locale,
			running,
			progress::accept
		);
	}

	/**
	 * Keeps offline, installed voices whose locale matches the expected language, then lets
	 * VoiceSpeechStyle choose. Failing that, an exact locale match wins and the name breaks ties:
	 * for expected en-US, voice "b" in en-US beats voice "a" in en-GB.
	 */
	public static Voice installedVoice(TextToSpeech engine, Locale expected) {
		Set<Voice> voices = engine.getVoices();
		// getVoices can return null, for example when the engine is not ready; that means no
		// voice.
		if (voices == null) return null;
		Set<Voice> candidates = new HashSet<>();
		for (Voice voice : voices) {
			if (voice != null
				&& VoiceLanguageMatch.matches(expected, voice.getLocale())
				&& !voice.isNetworkConnectionRequired()
				&& (voice.getFeatures() == null
					|| !voice.getFeatures().contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED))) {
				candidates.add(voice);
			}
		}
		Voice supported = VoiceSpeechStyle.select(candidates, expected);
		if (supported != null) return supported;
		// Otherwise prefer an exact locale match, then order by voice name.
		return candidates.stream()
			.sorted(Comparator
				.comparingInt((Voice voice) -> voice.getLocale().equals(expected) ? 0 : 1)
				.thenComparing(Voice::getName))
			.findFirst()
			.orElse(null);
	}

	private static void startSystem(Operation operation) {
		try {
			// The init callback is posted to main, so its checks and state changes run in order
			// with the other handlers.
			operation.engine = new TextToSpeech(operation.context, status -> main.post(() -> {
				if (!system(operation)) return;
				if (status != TextToSpeech.SUCCESS) {
					fallback(operation, "initialization_failed");
					return;
				}
				try {
				Locale expected = VoiceLocale.speech(operation.locale);
					Voice selected = installedVoice(operation.engine, expected);
					if (selected == null) {
						fallback(operation, "missing_local_voice");
						return;
					}
					// A rejected setVoice falls back before anything is dispatched, so the request
					// can still move to offline synthesis.
					if (operation.engine.setVoice(selected) != TextToSpeech.SUCCESS) {
						fallback(operation, "voice_selection_failed");
						return;
					}
				// Verify that the engine really applied an installed, offline
				// voice and language matching the requested locale.
					Voice active = operation.engine.getVoice();
					Locale activeLanguage = operation.engine.getLanguage();
					if (active == null
						|| active.isNetworkConnectionRequired()
						|| (active.getFeatures() != null
							&& active.getFeatures().contains(
								TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED))
						|| !VoiceLanguageMatch.matches(expected, active.getLocale())
						|| !VoiceLanguageMatch.matches(expected, activeLanguage)) {
						fallback(operation, "language_mismatch");
						return;
					}
					// Language tags are kept for poll's voiceLocale and engineLocale.
					operation.voiceLocale = active.getLocale().toLanguageTag();
					operation.engineLocale = activeLanguage.toLanguageTag();
					operation.systemStatus = "available";
					// Speech uses the shared attributes and VoiceSpeechStyle's fixed rate and
					// pitch.
					operation.engine.setAudioAttributes(ATTRIBUTES);
					operation.engine.setSpeechRate(VoiceSpeechStyle.RATE);
					operation.engine.setPitch(VoiceSpeechStyle.PITCH);
					// Each progress callback posts to main and acts only for this operation's
					// utterance id while system() still holds.
					operation.engine.setOnUtteranceProgressListener(new UtteranceProgressListener() {
						@Override public void onStart(String id) {
							main.post(() -> {
								if (system(operation) && operation.utterance.equals(id)) {
									operation.systemStarted = true;
									request.started(operation.ticket, operation.id);
								}
							});
						}
						@Override public void onDone(String id) {
							main.post(() -> {
								if (system(operation) && operation.utterance.equals(id)) {
									// A completion that arrives without a start counts as invalid;
									// because the utterance was already dispatched, fallback makes
									// it a final PHONE_TTS_FAILED.
									if (operation.systemStarted) {
										request.done(operation.ticket, operation.id);
										cleanup(operation);
									} else {
										fallback(operation, "invalid_completion");
									}
								}
							});
						}
						@Override public void onError(String id) {
							main.post(() -> {
								if (system(operation) && operation.utterance.equals(id))
									fallback(operation, "playback_failed");
							});
						}
						// The code-bearing error overload is handled the same way as the plain
						// one.
						@Override public void onError(String id, int code) { onError(id); }
						@Override public void onStop(String id, boolean ignored) {
							main.post(() -> {
								if (system(operation) && operation.utterance.equals(id))
									cancel(operation);
							});
						}
					});
					// Set before speak so that any later fallback is final instead of switching to
					// offline; it is reset when speak itself is rejected, so that case can still
					// fall back.
					operation.systemDispatched = true;
					if (operation.engine.speak(
						operation.text,
						TextToSpeech.QUEUE_FLUSH,
						new Bundle(),
						operation.utterance
					) != TextToSpeech.SUCCESS) {
						operation.systemDispatched = false;
						fallback(operation, "playback_failed");
						return;
					}
				// Text-derived limits for an engine that accepts speak() but
					// never reports progress.
					main.postDelayed(() -> {
						// No onStart within 5 s of dispatch ends system speech.
						if (system(operation) && !operation.systemStarted) {
							fallback(operation, "start_timeout");
						}
					}, 5_000L);
					// Allows 170 ms per code point plus 10 s, kept between 15 s and 95 s. For
					// example, 200 code points give 44 000 ms, and 20 code points give 13 400 ms,
					// raised to 15 000 ms.
					long playbackLimit = Math.max(15_000L, Math.min(95_000L,
						((long) operation.text.codePointCount(0, operation.text.length())) * 170L
							+ 10_000L));
					main.postDelayed(() -> {
						if (system(operation)) fallback(operation, "playback_timeout");
					}, playbackLimit);
				} catch (Exception e) {
					fallback(operation, "engine_error");
				}
			}));
			// systemStatus stays "initializing" until the init callback changes it, so this fires
			// only if the engine never reported within 8 s.
			main.postDelayed(() -> {
				if (system(operation) && operation.systemStatus.equals("initializing")) {
					fallback(operation, "initialization_timeout");
				}
			}, 8_000L);
		} catch (Exception e) {
			// The TextToSpeech constructor itself threw.
			fallback(operation, "initialization_failed");
		}
	}

	/**
	 * Synchronized and gated by system(), so only the first of several competing timeouts or
	 * errors acts.
	 */
	private static synchronized void fallback(Operation operation, String reason) {
		if (!system(operation)) return;
		// Once the utterance has started or been dispatched, no offline retry is made and the
		// locale is marked as failed for system speech.
		if (operation.systemStarted || operation.systemDispatched) {
			// Once system speech was dispatched, a failure is final.
			operation.systemStatus = reason;
			SuperSoundSpeechLocale.systemFailed(operation.locale);
			fail(operation, "PHONE_TTS_FAILED");
			return;
		}
		// If the request refuses the switch, nothing more happens.
		if (!request.fallback(operation.ticket)) return;
		operation.systemStatus = reason;
		// The engine is shut down before offline synthesis so two voices never overlap.
		shutdownSystem(operation);
		// A locale without a downloadable pack has no offline route left.
		if (!SpeechPackPolicy.downloadable(operation.locale)) {
			fail(operation, "PHONE_TTS_UNAVAILABLE");
			return;
		}
		// Offline synthesis runs only when the pack is ready; otherwise the locale is marked as
		// failed for system speech and the request ends as not ready.
		if (SuperSoundSpeechLocale.readyForOffline(operation.locale)) {
			enqueue(() -> synthesize(operation));
		} else {
			SuperSoundSpeechLocale.systemFailed(operation.locale);
			fail(operation, "SPEECH_LOCALE_NOT_READY");
		}
	}

	/**
	 * Runs on the worker: loads the model, streams each text chunk's PCM into the playback queue,
	 * waits for the playback to drain, and then posts done. Every exit stops playback and gives
	 * the model a chance to trim.
	 */
	private static void synthesize(Operation operation) {
		try {
			if (!active(operation)) return;
			// The load watchdog fires only if phase is still this value after 45 s, that is,
			// model.get has not returned.
			int readiness = ++operation.phase;
			// Watchdog for a model load that never returns.
			main.postDelayed(() -> {
				if (active(operation) && operation.phase == readiness) {
					fail(operation, "OFFLINE_TTS_UNAVAILABLE");
				}
			}, 45_000L);
			long modelStarted = SystemClock.elapsedRealtime();
			// The supplier lets the model cache abandon a load once the operation is no longer
			// active.
			OfflineTts tts = model.get(operation.context, operation.locale, () -> active(operation));
			operation.modelLoadMillis = SystemClock.elapsedRealtime() - modelStarted;
			++operation.phase;
			if (!active(operation)) return;
			int sampleRate = tts.getSampleRate();
			// Only rates from 8 to 48 kHz are accepted; anything else is treated as a broken
			// model.
			if (sampleRate < 8_000 || sampleRate > 48_000) throw new IllegalStateException("Invalid sample rate");
			operation.sampleRate = sampleRate;
			// The playback thread starts before generation, so audio can play while later chunks
			// are still being generated.
			Playback playback = new Playback(operation);
			operation.playback = playback;
			playback.start();
			List<String> segments = SpeechPackPolicy.bundled(operation.locale)
				? OfflineSpeechPolicy.chunksFastFirst(operation.text)
				: OfflineSpeechPolicy.chunks(operation.text);
			for (String segment : segments) {
				if (!active(operation)) return;
				// Each chunk gets its own phase value and watchdog; the increment after the chunk
				// retires the watchdog.
				int checkpoint = ++operation.phase;
				long chunkStart = operation.generatedSamples;
				// Watchdog for a chunk whose generation never returns.
				main.postDelayed(() -> {
					if (active(operation) && operation.phase == checkpoint) {
						fail(operation, "OFFLINE_TTS_FAILED");
					}
				}, 45_000L);
				GenerationConfig config = new GenerationConfig();
				// Speaker 0, eight steps and normal speed for every chunk.
				config.setSid(0);
				config.setNumSteps(8);
				config.setSpeed(1.0f);
				// Packs other than Mandarin are given the language explicitly.
				if (!SpeechPackPolicy.mandarin(operation.locale)) {
					config.setExtra(Collections.singletonMap("lang", operation.locale));
				}
				// The callback has to return an int, so an exception thrown inside it is stored
				// here and rethrown once generation returns.
				RuntimeException[] callbackFailure = new RuntimeException[1];
				// The streaming callback hands PCM to playback as it is generated;
				// returning 0 stops generation.
				GeneratedAudio audio = tts.generateWithConfigAndCallback(segment, config, samples -> {
					if (!active(operation)) return 0;
					try {
						// Caps each chunk at 45 s of audio: at 22 050 Hz that is 992 250 samples,
						// and a callback that would pass it throws.
						if (samples == null
							|| operation.generatedSamples - chunkStart + samples.length
								> (long) sampleRate * 45L) {
							throw new IllegalStateException("Chunk duration");
						}
						offer(operation, samples);
						return active(operation) ? 1 : 0;
					} catch (RuntimeException e) {
						callbackFailure[0] = e;
						return 0;
					}
				});
				if (!active(operation)) return;
				if (callbackFailure[0] != null) throw callbackFailure[0];
				// Defensive fallback for an engine that does not invoke streaming
				// callbacks; never replay samples a callback already delivered.
				if (operation.generatedSamples == chunkStart) {
					// An engine that streamed nothing must return a non-empty result within the
					// same 45 s cap.
					if (audio == null
						|| audio.getSamples().length == 0
						|| audio.getSamples().length > (long) sampleRate * 45L) {
						throw new IllegalStateException("No PCM");
					}
					offer(operation, audio.getSamples());
				}
				++operation.phase;
			}
			// Text that produced no samples at all counts as a failure.
			if (operation.generatedSamples == 0) throw new IllegalStateException("No PCM");
			// finish marks the end of input; the loop below then waits in 20 ms steps, so a
			// cancellation ends the wait quickly.
			playback.queue.finish();
			// Wait for playback to drain.
			while (active(operation) && !playback.done.await(20, TimeUnit.MILLISECONDS)) {}
			// A playback-thread failure is rethrown here so it is mapped to an error code like any
			// other.
			if (playback.failure != null) throw playback.failure;
			// Completion is checked again on main, because a cancel may arrive between posting and
			// running.
			if (active(operation)) main.post(() -> {
				if (active(operation)) {
					request.done(operation.ticket, operation.id);
					cleanup(operation);
				}
			});
		} catch (Throwable error) {
			// Only a still-active operation reports; setting aborted stops the playback thread and
			// any pending callbacks.
			if (active(operation)) {
				operation.aborted = true;
				interruptTrack(operation);
				main.post(() -> {
					// Pack and locale codes carried in the exception message are passed through as
					// they are. IOException or LinkageError, such as a missing native library,
					// maps to unavailable; anything else maps to failed.
					String code = error.getMessage();
					if ("SPEECH_LOCALE_NOT_READY".equals(code)) {
						SuperSoundSpeechLocale.systemFailed(operation.locale);
						fail(operation, "SPEECH_LOCALE_NOT_READY");
					} else if ("SPEECH_PACK_INVALID".equals(code)
						|| "SPEECH_PACK_STORAGE".equals(code)) {
						fail(operation, code);
					} else {
						fail(operation, error instanceof IOException
							|| error instanceof LinkageError
							? "OFFLINE_TTS_UNAVAILABLE"
							: "OFFLINE_TTS_FAILED");
					}
				});
			}
		} finally {
			// Stop playback and let the model trim whatever the outcome.
			Playback playback = operation.playback;
			if (playback != null) {
				playback.queue.cancel();
				try {
					// Waits up to 2 s for the playback thread to release its track before the
					// worker takes its next task.
					playback.done.await(2, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			// Deferred trim requests are applied here, once the model is no longer in use.
			model.trimIfRequested();
		}
	}

	/**
	 * Counts samples under the operation lock, then pushes them into the bounded queue in slices
	 * of 2048; put blocks while the queue is full and returns false once the supplier turns false.
	 */
	private static void offer(Operation operation, float[] samples) {
		Playback playback = operation.playback;
		if (playback == null) throw new IllegalStateException("Audio queue");
		synchronized (operation) {
			if (!active(operation) || samples.length == 0) return;
			if (operation.generatedSamples == 0) {
				// Time from operation creation to the first PCM, reported by poll.
				operation.firstPcmMillis = SystemClock.elapsedRealtime() - operation.createdAt;
			}
			operation.generatedSamples += samples.length;
			// Never hold the operation lock while bounded playback backpressures.
			// Stop tries to acquire the same lock to flush the track, so keeping it
			// here would deadlock a cancellation behind a full queue.
		}
		try {
			for (int offset = 0; offset < samples.length; ) {
				// A playback failure surfaces on the generating thread, which stops generation.
				if (playback.failure != null) throw playback.failure;
				int count = Math.min(2048, samples.length - offset);
				if (!playback.queue.put(samples, offset, count, () -> active(operation))) {
					if (playback.failure != null) throw playback.failure;
					return; // cancellation interrupted a bounded wait
				}
				offset += count;
			}
		} catch (InterruptedException error) {
			Thread.currentThread().interrupt();
			// Interruption is rethrown as an unchecked error, so the generation callback records
			// it as a failure.
			throw new IllegalStateException("Audio queue interrupted", error);
		}
	}

	// Converts float PCM to 16-bit samples and writes them to the AudioTrack,
	// creating the track on first use.
	private static void write(Operation operation, float[] samples) {
		// The track is created lazily on the first non-empty chunk, once sampleRate is known.
		if (!active(operation) || samples == null || samples.length == 0) return;
		if (operation.track == null) {
			// Create the track under the operation lock so cancellation can flush it.
			synchronized (operation) {
				if (!active(operation)) return;
				int minimum = AudioTrack.getMinBufferSize(
					operation.sampleRate,
					AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT
				);
				// A non-positive minimum is an error code from getMinBufferSize, not a size.
				if (minimum <= 0) throw new IllegalStateException("Audio buffer");
				AudioTrack track = new AudioTrack.Builder()
					.setAudioAttributes(ATTRIBUTES)
					.setAudioFormat(new AudioFormat.Builder()
						.setEncoding(AudioFormat.ENCODING_PCM_16BIT)
						.setSampleRate(operation.sampleRate)
						.setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
						.build())
					.setBufferSizeInBytes(Math.max(minimum * 2, operation.sampleRate))
					.setTransferMode(AudioTrack.MODE_STREAM)
					.build();
				track.setVolume(operation.volume);
				// The track is stored before the state check, so the playback thread's finally
				// releases even a track that failed to initialize.
				operation.track = track; // directly cancellable before play starts
				if (track.getState() != AudioTrack.STATE_INITIALIZED) {
					throw new IllegalStateException("AudioTrack unavailable");
				}
				if (!active(operation)) return;
				track.play();
				operation.playbackStartMillis =
					SystemClock.elapsedRealtime() - operation.createdAt;
				// For offline speech, the request is marked as started here, when the track starts
				// playing.
				request.started(operation.ticket, operation.id);
			}
		}
		short[] shorts = new short[1024];
		for (int index = 0; index < samples.length && active(operation); ) {
			int count = Math.min(shorts.length, samples.length - index);
			for (int local = 0; local < count; ++local) {
				float sample = samples[index + local];
				// NaN or infinite output aborts the operation rather than being written.
				if (!Float.isFinite(sample)) throw new IllegalStateException("Invalid PCM");
				operation.peak = Math.max(operation.peak, Math.abs(sample));
				if (Math.abs(sample) > 0.0001f) ++operation.nonZeroSamples;
				// Clamps to [-1, 1] and scales: 0.5 becomes 16383 after truncation, 1.2 clamps to
				// 32767, and -1 becomes -32767.
				sample = Math.max(-1f, Math.min(1f, sample));
				shorts[local] = (short) (sample * Short.MAX_VALUE);
			}
			for (int offset = 0; offset < count && active(operation); ) {
				int written;
				synchronized (operation) {
					if (!active(operation)) return;
					// Non-blocking writes hold the lock for one call at a time, so interruptTrack
					// can pause and flush between writes.
					written = operation.track.write(
								shorts,
								offset,
								count - offset,
								AudioTrack.WRITE_NON_BLOCKING
							);
					if (written > 0) {
						offset += written;
						operation.writtenFrames += written;
						// The playback head is an unsigned 32-bit count, so it is widened without
						// a sign.
						operation.playedFrames = Integer.toUnsignedLong(
							operation.track.getPlaybackHeadPosition()
						);
					}
				}
				if (written < 0) throw new IllegalStateException("Audio write");
				// A full buffer wrote nothing; sleeping 5 ms outside the lock lets a cancellation
				// take the lock.
				if (written == 0) SystemClock.sleep(5);
			}
			index += count;
		}
	}

	public static synchronized void stop() {
		preload.cancel();
		Operation operation = current;
		// Returns the cancelled request's generation, which is used to check that no newer request
		// has started.
		int cancelledGeneration = request.cancel();
		// Cleanup runs later on the main thread, only if no newer request
		// has replaced the cancelled one.
		interruptTrack(operation);
		main.post(() -> {
			if (request.generationIs(cancelledGeneration)) cleanup(operation);
		});
	}

	// Stops speech and releases the offline model on the worker.
	public static synchronized void release() {
		stop();
		// Trim is requested first, and release is queued behind any running task, replacing a
		// waiting one.
		model.requestTrim();
		enqueue(model::release);
	}

	static boolean feedbackActive() {
		// True only while the operation that reported feedback is still current and holds an
		// active ticket.
		return feedbackOwner != null && current == feedbackOwner && request.active(feedbackOwner.ticket);
	}

	private static void cancel(Operation operation) {
		// Acts only for the current, still-active operation, so late focus losses or stop events
		// for a replaced operation do nothing.
		if (current == operation && request.active(operation.ticket)) {
			request.cancel();
			interruptTrack(operation);
			cleanup(operation);
		}
	}

	private static void fail(Operation operation, String code) {
		// request.fail decides whether this ticket may still fail; if it returns false, the
		// operation is left as it is.
		if (current == operation && request.fail(operation.ticket, code)) {
			interruptTrack(operation);
			cleanup(operation);
		}
	}

	private static void interruptTrack(Operation operation) {
		if (operation == null) return;
		Playback playback = operation.playback;
		// Cancelling the queue first wakes a producer blocked in put and a consumer blocked in
		// take.
		if (playback != null) playback.queue.cancel();
		synchronized (operation) {
			AudioTrack track = operation.track;
			if (track == null) return;
			try {
				track.pause();
				track.flush();
			} catch (Exception ignored) {}
		}
	}

	/**
	 * The field is cleared before shutdown so repeated calls do nothing; the listener is removed
	 * first so stop() does not trigger this operation's onStop handler.
	 */
	private static void shutdownSystem(Operation operation) {
		if (operation.engine != null) {
			TextToSpeech engine = operation.engine;
			operation.engine = null;
			try {
				engine.setOnUtteranceProgressListener(null);
				engine.stop();
				engine.shutdown();
			} catch (Exception ignored) {}
		}
	}

	/**
	 * Safe to repeat: focus is abandoned only while focusRequested is set, and feedback false is
	 * sent only while this operation owns feedback.
	 */
	private static void cleanup(Operation operation) {
		if (operation == null) return;
		shutdownSystem(operation);
		if (operation.manager != null && operation.focusRequested) {
			operation.focusRequested = false;
			try {
				if (Build.VERSION.SDK_INT >= 26 && operation.focus != null) {
					operation.manager.abandonAudioFocusRequest(operation.focus);
				} else {
					@SuppressWarnings("deprecation")
					int ignored = operation.manager.abandonAudioFocus(operation.listener);
				}
			} catch (Exception ignored) {}
		}
		if (feedbackOwner == operation) {
			feedbackOwner = null;
			operation.feedback.accept(false);
		}
	}

	/**
	 * Builds a snapshot from fields read without locking, so the counters can be mid-update; with
	 * no operation, defaults are used. A failure to build the JSON returns "{}".
	 */
	public static String poll() {
		Operation operation = current;
		try {
			return new JSONObject()
				.put("id", request.id)
				.put("state", request.state)
				.put("error", request.error)
				.put("backend", request.source)
				.put("locale", request.locale)
				.put("systemStatus", operation == null ? "idle" : operation.systemStatus)
				.put("voiceLocale", operation == null ? "" : operation.voiceLocale)
				.put("engineLocale", operation == null ? "" : operation.engineLocale)
				.put("generatedSamples", operation == null ? 0 : operation.generatedSamples)
				.put("writtenFrames", operation == null ? 0 : operation.writtenFrames)
				.put("playedFrames", operation == null ? 0 : operation.playedFrames)
				.put("nonZeroSamples", operation == null ? 0 : operation.nonZeroSamples)
				.put("peak", operation == null ? 0d : operation.peak)
				.put("sampleRate", operation == null ? 0 : operation.sampleRate)
				.put("modelLoadMillis", operation == null ? -1 : operation.modelLoadMillis)
				.put("firstPcmMillis", operation == null ? -1 : operation.firstPcmMillis)
				.put("playbackStartMillis", operation == null ? -1 : operation.playbackStartMillis)
				.put("preloadState", preload.state())
				.put("preloadLocale", preload.locale())
				.put("preloadLoadMillis", preload.loadMillis())
				.toString();
		} catch (Exception ignored) {
			return "{}";
		}
	}

	/**
	 * Consumer thread: takes PCM from the queue and writes it to the track, pads short phrases,
	 * waits for the head to catch up, then releases the track and counts down done.
	 */
	private static final class Playback implements Runnable {
		final Operation operation;
		final SpeechPcmQueue queue;
		/**
		 * Counted down once, in the finally, so waiters in synthesize are released however the
		 * thread ends.
		 */
		final CountDownLatch done = new CountDownLatch(1);
		volatile RuntimeException failure;

		Playback(Operation operation) {
			this.operation = operation;
			// Bounded PCM buffer between generation and playback.
			queue = new SpeechPcmQueue(operation.sampleRate * 4);
		}

		void start() {
			Thread thread = new Thread(this, "supersound-speech-playback");
			thread.setDaemon(true);
			thread.start();
		}

		@Override public void run() {
			try {
				while (active(operation)) {
					// take returns null once the queue is finished and drained, or cancelled.
					float[] chunk = queue.take(() -> active(operation));
					if (chunk == null) break;
					write(operation, chunk);
				}
				// A streaming track starts playing only once its buffer has filled, so a phrase
				// shorter than the buffer is followed by silence up to the buffer's size.
				AudioTrack started = operation.track;
				// For example, with a buffer of 11 025 frames and 4 000 written, 7 025 silent
				// frames are appended.
				if (started != null && operation.writtenFrames < started.getBufferSizeInFrames()) {
					write(operation, new float[(int) (started.getBufferSizeInFrames() - operation.writtenFrames)]);
				}
				// Wait until the written frames have been played.
				while (active(operation) && operation.track != null) {
					synchronized (operation) {
						if (!active(operation)) break;
						operation.playedFrames = Integer.toUnsignedLong(
							operation.track.getPlaybackHeadPosition()
						);
					}
					// Stops once every written frame has played, polling every 10 ms.
					if (operation.playedFrames >= operation.writtenFrames) break;
					SystemClock.sleep(10);
				}
			} catch (Throwable error) {
				// The failure is kept for the generator, and cancelling the queue releases a
				// producer blocked in put.
				failure = error instanceof RuntimeException
					? (RuntimeException) error : new IllegalStateException("Audio playback", error);
				queue.cancel();
			} finally {
				// The track is released under the operation lock, so interruptTrack never touches
				// a released track.
				synchronized (operation) {
					AudioTrack track = operation.track;
					operation.track = null;
					if (track != null) {
						try {
							track.pause();
							track.flush();
						} catch (Exception ignored) {
						} finally {
							try {
								track.release();
							} catch (Exception ignored) {}
						}
					}
				}
				done.countDown();
			}
		}
	}
}
