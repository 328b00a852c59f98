/*
 * Turns a JSON speaker grant into a typed value and derives what that grant allows. parse returns
 * the default UNKNOWN grant, which is never available, for malformed or contradictory input, and
 * expiry turns a timestamp into epoch milliseconds.
 */
package com.pellato.supersound.nativeapp

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

data class SpeakerGrant(
  val type: String = "UNKNOWN",
  val imageUrl: String = "",
  val bleName: String = "",
) {
  val available get() = type in setOf("AI", "BLUETOOTH", "SLEEP")
  val ai get() = type == "AI"
  val control get() = type in setOf("AI", "BLUETOOTH")
  /**
   * A SLEEP grant plays only SLEEP content, while AI and BLUETOOTH grants play any kind.
   */
  fun canPlay(kind: PlaybackKind) = available && (type != "SLEEP" || kind == PlaybackKind.SLEEP)

  companion object {
    // Fractional seconds are cut to milliseconds before parsing; 0 when no format matches.
    fun expiry(raw: String) = raw.replace(Regex("""(\.\d{3})\d+(?=[Z+-])"""), "$1").let { text ->
      listOf("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX").firstNotNullOfOrNull { p ->
        runCatching {
          val pos = ParsePosition(0)
          SimpleDateFormat(p, Locale.US).apply {
            isLenient = false
            timeZone = TimeZone.getTimeZone("UTC")
          }.parse(text, pos)?.takeIf { pos.index == text.length }
        }.getOrNull()?.time
      } ?: 0L
    }

    fun parse(raw: JSONObject): SpeakerGrant {
      val type = raw.optString("speakerType")
      val value = raw.opt("bleName")
      if (value != null && value !is String) {
        return SpeakerGrant()
      }
      val bleName = (value as? String).orEmpty()
      if (bleName.any { it.isISOControl() } || bleName.trim().length > 128) {
        return SpeakerGrant()
      }
      val grant = SpeakerGrant(
        type = type,
        imageUrl = raw.optString("imageUrl"),
        bleName = bleName.trim(),
      )
      // The JSON flags must agree with those derived from type; for example, a BLUETOOTH grant
      // needs aiEnabled false and controlEnabled true, and a missing key fails the check.
      val consistent = grant.available && raw.opt("available") == true &&
        raw.opt("aiEnabled") == grant.ai && raw.opt("controlEnabled") == grant.control && raw.opt("playbackEnabled") == true
      return if (consistent) grant else SpeakerGrant()
    }
  }
}
