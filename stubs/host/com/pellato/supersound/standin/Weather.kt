package com.pellato.supersound.standin

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Random
import java.util.TimeZone
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

/**
 * The weather service stand-in on weather.visualcrossing.com, on the Timeline API path PhoneWeather
 * calls (/VisualCrossingWebServices/rest/services/timeline/<lat>,<lng>): a forecast computed from
 * the place and the date, not observed. The place's time zone is the whole-hour zone of its
 * longitude (Etc/GMT-8 at 121°E). Each day's mean temperature follows latitude and season (by
 * hemisphere) with a swing drawn from the place and date; the rain chance, wind and sky follow from
 * the same draw, and the current temperature from the hour. 15 days from the place's today, as the
 * service gives them.
 */
object Weather {
    const val HOST = "weather.visualcrossing.com"
    private const val FOLDER = "/VisualCrossingWebServices/rest/services/timeline/"

    fun handle(request: RecordedRequest, path: String): MockResponse? {
        if (request.getHeader("Host")?.substringBefore(':') != HOST || !path.startsWith(FOLDER)) return null
        val place = path.removePrefix(FOLDER).split(',').mapNotNull(String::toDoubleOrNull)
        if (place.size != 2 || place[0] !in -90.0..90.0 || place[1] !in -180.0..180.0) {
            return MockResponse().setResponseCode(400).setBody("Bad API Request:Invalid location parameter value.")
        }
        return Exchange.json(200, forecast(place[0], place[1], System.currentTimeMillis()))
    }

    fun forecast(latitude: Double, longitude: Double, now: Long): JSONObject {
        val hours = (longitude / 15).roundToInt()
        val zone = TimeZone.getTimeZone(if (hours == 0) "Etc/GMT" else "Etc/GMT${if (hours > 0) "-" else "+"}${abs(hours)}")
        val calendar = Calendar.getInstance(zone).apply { timeInMillis = now; set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = zone }
        val days = JSONArray()
        repeat(15) {
            val date = dateFormat.format(calendar.time)
            days.put(day(latitude, longitude, date, calendar.get(Calendar.DAY_OF_YEAR)).put("datetime", date).put("datetimeEpoch", calendar.timeInMillis / 1000))
            calendar.add(Calendar.DATE, 1)
        }
        // The latest observation, on the quarter hour.
        val observed = now / 900_000 * 900_000
        val hour = Calendar.getInstance(zone).apply { timeInMillis = observed }.get(Calendar.HOUR_OF_DAY)
        val today = days.getJSONObject(0)
        val low = today.getDouble("tempmin"); val high = today.getDouble("tempmax")
        val night = hour < 6 || hour >= 19
        val current = JSONObject().put("datetime", SimpleDateFormat("HH:mm:ss", Locale.US).apply { timeZone = zone }.format(Date(observed)))
            .put("datetimeEpoch", observed / 1000).put("temp", round1((low + high) / 2 + (high - low) / 2 * sin(2 * PI * (hour - 9) / 24)))
            .put("windspeed", today.getDouble("windspeed")).put("icon", today.getString("icon").let { if (night) it.replace("-day", "-night") else it })
        return JSONObject().put("queryCost", 1).put("latitude", latitude).put("longitude", longitude).put("resolvedAddress", "$latitude,$longitude")
            .put("address", "$latitude,$longitude").put("timezone", zone.id).put("tzoffset", hours).put("days", days).put("currentConditions", current)
    }

    private fun day(latitude: Double, longitude: Double, date: String, dayOfYear: Int): JSONObject {
        val draw = Random("%.2f|%.2f|%s".format(Locale.ROOT, latitude, longitude, date).hashCode().toLong())
        // Warmest around day 200 in the north and day 17 in the south.
        val season = cos(2 * PI * (dayOfYear - 200) / 365.0) * (if (latitude >= 0) 1 else -1) * minOf(14.0, 0.3 * abs(latitude))
        val mean = 27 - 0.3 * abs(latitude) + season + (draw.nextDouble() - 0.5) * 6
        val spread = 3 + draw.nextDouble() * 3
        val rain = (draw.nextDouble() * 100).roundToInt()
        val icon = when { rain >= 60 -> if (mean + spread < 1) "snow" else "rain"; rain >= 35 -> "cloudy"; rain >= 15 -> "partly-cloudy-day"; else -> "clear-day" }
        return JSONObject().put("tempmax", round1(mean + spread)).put("tempmin", round1(mean - spread)).put("temp", round1(mean)).put("precipprob", rain)
            .put("windspeed", round1(5 + draw.nextDouble() * 25)).put("icon", icon)
    }

    private fun round1(value: Double) = Math.rint(value * 10) / 10
}
