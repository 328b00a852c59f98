/*
 * Chooses an installed TextToSpeech voice and applies a fixed speech rate and pitch.
 */
package com.syvoza.voice;

import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.util.Locale;
import java.util.Set;

public final class VoiceSpeechStyle {
    public static final float RATE = 0.98f;
    public static final float PITCH = 1.1f;

    private VoiceSpeechStyle() {}

    /**
     * Considers only voices in the requested language that are marked female by name pattern or
     * feature, and not flagged as not installed. The score is 10000 for a voice that needs no
     * network, plus 2000 for a matching country, plus quality, minus latency. An offline
     * same-country voice with quality 400 and latency 200 scores 12200. Ties go to the
     * alphabetically first name, and null is returned if no voice qualifies.
     */
    public static Voice select(Set<Voice> installed, Locale requested) {
        if (installed == null) return null;
        Voice selected = null;
        int bestScore = Integer.MIN_VALUE;
        for (Voice candidate : installed) {
            if (candidate == null
            || !requested.getLanguage().equals(candidate.getLocale().getLanguage())) continue;
            Set<String> features = candidate.getFeatures();
            boolean explicitlyFemale = candidate.getName().toLowerCase(Locale.ROOT)
            .matches(".*(female|yaoyao|xiaoxiao|xiaoyi|xiaomo|xiaohan|zira|女声|女聲).*")
            || features != null && (features.contains("female") || features.contains("gender=female"));
            if (!explicitlyFemale) continue;
            if (features != null && features.contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)) continue;
            int score = (candidate.isNetworkConnectionRequired() ? 0 : 10_000)
            + (requested.getCountry().equals(candidate.getLocale().getCountry()) ? 2_000 : 0)
            + candidate.getQuality() - candidate.getLatency();
            if (selected == null || score > bestScore
            || score == bestScore && candidate.getName().compareTo(selected.getName()) < 0) {
                selected = candidate;
                bestScore = score;
            }
        }
        return selected;
    }

    /**
     * Voice lookup errors are ignored so that rate and pitch are still applied. With no match, the
     * engine keeps its current voice.
     */
    public static void apply(TextToSpeech speech, Locale requested) {
        try {
            Voice voice = select(speech.getVoices(), requested);
            if (voice != null) speech.setVoice(voice);
        } catch (RuntimeException ignored) {}
        speech.setSpeechRate(RATE);
        speech.setPitch(PITCH);
    }
}
