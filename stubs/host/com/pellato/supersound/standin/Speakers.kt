package com.pellato.supersound.standin

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject

/**
 * The backend stand-in's speaker registry: the speakers it knows by Bluetooth MAC, each with the
 * grant its type gives (AI: playback, control and AI; BLUETOOTH: playback and control; SLEEP:
 * sleep sounds only). An unknown speaker gets no grant.
 */
object Speakers {
    class Speaker(val mac: String, val name: String, val type: String, val bleName: String, val image: String)

    val seeded = listOf(
        Speaker("A4:C1:38:0B:11:2F", "SuperSound S1", "AI", "SuperSound-S1", "/syvoza/media/speakers/s1.png"),
        Speaker("A4:C1:38:0B:11:30", "SuperSound Mini", "BLUETOOTH", "SuperSound-Mini", "/syvoza/media/speakers/mini.png"),
        Speaker("A4:C1:38:0B:11:31", "Dream Pod", "SLEEP", "", "/syvoza/media/speakers/pod.png"),
    )

    fun handle(ex: Exchange): MockResponse? = with(ex) {
        if (!on("POST", "/speaker-access")) return null
        if (account == null) return Accounts.unauthorized()
        val mac = body.optString("audioMac").uppercase(Locale.ROOT)
        val speaker = seeded.firstOrNull { it.mac == mac }?.takeIf { body.optBoolean("audioConnected") }
            ?: return Exchange.fail(404, "SPEAKER_UNKNOWN", "请连接可用设备")
        val expires = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(System.currentTimeMillis() + 60_000))
        Exchange.ok(
            JSONObject().put("speakerType", speaker.type).put("available", true).put("aiEnabled", speaker.type == "AI")
                .put("controlEnabled", speaker.type != "SLEEP").put("playbackEnabled", true).put("imageUrl", speaker.image)
                .put("bleName", speaker.bleName).put("speakerName", speaker.name).put("mac", speaker.mac).put("expiresAt", expires)
        )
    }
}
