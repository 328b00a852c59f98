/*
 * Holds an identity and a per-path stamp map. A file counts as reusable only when the identity
 * matches, the recorded paths equal the required set exactly, and the stored and current stamps
 * for that path are both precise and equal.
 */
package com.syvoza.voice;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

final class SpeechBundleReceipt {
    final String identity;
    final Map<String, SpeechFileStamp> stamps;

    SpeechBundleReceipt(String identity, Map<String, SpeechFileStamp> stamps) {
        this.identity = Objects.requireNonNull(identity);
        // The map is copied into an unmodifiable map in its original order, so later changes to
        // the caller's map do not affect the receipt.
        this.stamps = Collections.unmodifiableMap(new LinkedHashMap<>(stamps));
    }

    boolean covers(String expected, Set<String> required) {
        return identity.equals(expected) && stamps.keySet().equals(required);
    }

    boolean reusable(String expected, Set<String> required, String path,
                     SpeechFileStamp current, boolean stale) {
        if (stale || !covers(expected, required) || current == null
                || !current.precise()) {
            return false;
        }
        SpeechFileStamp previous = stamps.get(path);
        return previous != null && previous.precise() && previous.equals(current);
    }
}
