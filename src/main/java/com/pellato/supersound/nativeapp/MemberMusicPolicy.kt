/*
 * Reads an entitlement JSON object to decide whether music playback is denied and how long a
 * playback lease may run. Access needs a "sides" array containing "B" and musicEnabled not set to
 * false; lease also bounds the grant by the parsed expiresAt and cacheUntil timestamps and caps it
 * at one minute.
 */
package com.pellato.supersound.nativeapp

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import org.json.JSONObject

object MemberMusicPolicy {
    fun revokesPlayback(entitlement: JSONObject?): Boolean = entitlement?.let { it.opt("musicEnabled") == false || it.optJSONArray("sides")?.let { sides -> (0 until sides.length()).none { index -> sides.optString(index) == "B" } } == true } == true
    /**
     * Once previous is true, denial persists until a sides array containing "B" is seen; a null
     * entitlement or a missing array keeps it.
     */
    fun playbackDenied(entitlement: JSONObject?, previous: Boolean): Boolean = revokesPlayback(entitlement) || previous && entitlement?.optJSONArray("sides")?.let { sides -> (0 until sides.length()).none { index -> sides.optString(index) == "B" } } != false

    private fun date(value: String): Long? {
        if (value.isBlank()) return null
        for (pattern in listOf("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX")) {
            val format = SimpleDateFormat(pattern, Locale.US).apply { isLenient = false; timeZone = TimeZone.getTimeZone("UTC") }
            val position = ParsePosition(0)
            // Trims fractional seconds to three digits before the zone, e.g. ".123456Z" becomes
            // ".123Z", so SSS does not read the extra digits as milliseconds.
            val text = value.replace(Regex("(\\.\\d{3})\\d+(?=[Z+-])"), "$1")
            val parsed = format.parse(text, position) ?: continue
            // A partial parse is rejected and the next pattern is tried.
            if (position.index == text.length) return parsed.time
        }
        return null
    }

    fun lease(entitlement: JSONObject?, now: Long, requestMillis: Long): Long {
        if (entitlement == null || requestMillis < 0) return 0
        if ((0 until (entitlement.optJSONArray("sides") ?: return 0).length()).none { entitlement.optJSONArray("sides")!!.optString(it) == "B" }) return 0
        if (entitlement.opt("musicEnabled") == false) return 0
        val finite = entitlement.optString("mediaAccess") in setOf("LOGIN", "OPEN")
        val expires = if (entitlement.has("expiresAt") && !entitlement.isNull("expiresAt")) date(entitlement.optString("expiresAt")) ?: return 0 else null
        if (expires == null) {
            // Without expiresAt, a lease needs mediaAccess LOGIN or OPEN and parsable checkedAt
            // and cacheUntil values.
            if (!finite || date(entitlement.optString("checkedAt")) == null || date(entitlement.optString("cacheUntil")) == null) return 0
        }
        val checked = if (entitlement.has("checkedAt") && !entitlement.isNull("checkedAt")) date(entitlement.optString("checkedAt")) ?: return 0 else now
        val cache = if (entitlement.has("cacheUntil") && !entitlement.isNull("cacheUntil")) date(entitlement.optString("cacheUntil")) ?: return 0 else expires ?: return 0
        val deadline = minOf(expires ?: cache, cache)
        // E.g. cacheUntil 30 s after checkedAt with requestMillis 5000: min(60000, 30000) - 5000 =
        // 25000 ms; the result is never negative.
        return (minOf(60_000, deadline - checked) - requestMillis).coerceAtLeast(0)
    }
}
