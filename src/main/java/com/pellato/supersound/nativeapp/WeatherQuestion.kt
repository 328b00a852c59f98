/*
 * Recognises weather questions in Chinese, English or Vietnamese, works out which day they ask
 * about, and checks a weather JSON response before its values are used. date expects a YYYY-MM-DD
 * string such as the one today derives from the response's timezone, and it first runs
 * validateQuestion, which throws for any unsupported way of naming a day. Every response check
 * throws WeatherFailure with a user-facing message instead of returning partial data, and
 * cacheUntil limits how long a checked response may be reused.
 */
package com.pellato.supersound.nativeapp

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

object WeatherQuestion {
    /**
     * Must match the whole cleaned question, so it accepts only bare weather wording with optional
     * polite prefixes and today, tomorrow, here or now words; any other word, such as a place
     * name, makes the match fail.
     */
    private val currentLocationQuestion = Regex("""(?i)^(?:(?:请|帮我|麻烦)?(?:搜索|查|看|查询|搜|看看)?(?:一?下)?(?:(?:当地|本地|当前位置|这里|这边|现在|当前|今天|明天|后天)(?:的)?){0,2}(?:(?:天气(?:预报)?|气温|温度)(?:怎么样|如何|多少|好吗|呢|吧)?|(?:会不会|会|要|有)?(?:下雨|降雨|下雪)(?:吗|么|不|呢)?)|(?:what(?: is|\x27s) the |check (?:the )?|search (?:for )?|show (?:me )?(?:the )?)?(?:local |current )?(?:weather(?: forecast)?|temperature)(?: like)?(?: today| tomorrow| day after tomorrow| here| now)?|(?:will it |is it going to )(?:rain|snow)(?: today| tomorrow| day after tomorrow| here)?|(?:xem |tra |kiểm tra |dự báo )?(?:thời tiết|nhiệt độ)(?: hiện tại| hôm nay| ngày mai| ngày kia| ngày mốt| ở đây)?|(?:(?:hôm nay|ngày mai|ngày kia|ngày mốt) )?trời (?:có )?(?:mưa|tuyết)(?: không)?)$""")
    /**
     * Day phrases other than today, tomorrow, the day after and an ISO date: weekdays, past days,
     * next week or month, month/day forms and N days later, in all three languages.
     */
    private val unsupportedDate = Regex("""(?i)(下[周星期月年]|上周|昨天|前天|明年|星期[一二三四五六日天]|周[一二三四五六日天]|[0-9]{1,2}月(?:[0-9]{1,2}[日号]?)?|[0-9]{1,2}/[0-9]{1,2}|[三四五六七八九十0-9]+天[后後]|yesterday|next\s+(?:week|month|year)|last\s+(?:week|month)|(?<![a-z])(?:monday|tuesday|wednesday|thursday|friday|saturday|sunday)(?![a-z])|\bin\s+\d+\s+days?\b|\d+\s+days?\s+(?:later|ago)|tuần sau|tháng sau|năm sau|hôm qua|thứ (?:hai|ba|tư|năm|sáu|bảy)|chủ nhật|\d+\s+ngày\s+(?:nữa|sau))""")

    /**
     * Built once; zone checks against it because TimeZone.getTimeZone quietly returns GMT for an
     * unknown ID.
     */
    private val zones = TimeZone.getAvailableIDs().toSet()
    /**
     * Day and night variants share a label, and condition throws for any icon code not listed
     * here.
     */
    private val conditions = mapOf(
        "clear-day" to "晴",
        "clear-night" to "晴",
        "partly-cloudy-day" to "局部多云",
        "partly-cloudy-night" to "局部多云",
        "cloudy" to "多云",
        "rain" to "下雨",
        "snow" to "下雪",
        "wind" to "多风",
        "fog" to "雾",
        "showers-day" to "阵雨",
        "showers-night" to "阵雨",
        "snow-showers-day" to "阵雪",
        "snow-showers-night" to "阵雪",
        "thunder-rain" to "雷暴",
        "thunder-showers-day" to "雷暴",
        "thunder-showers-night" to "雷暴",
    )

    /**
     * Strips an ISO date (with an optional leading "on") and trailing punctuation before the full
     * match, so "weather on 2024-05-01?" reduces to "weather" and counts as asking about the
     * current location.
     */
    fun defaultsToCurrentLocation(text: String) =
        currentLocationQuestion.matches(
            text.replace(Regex("(?i)(?:on\\s+)?(?<![0-9])[0-9]{4}-[0-9]{2}-[0-9]{2}(?![0-9])"), "")
                .trim()
                .trimEnd('。', '？', '?', '！', '!', '.')
                .trim(),
        )

    /**
     * Returns the one explicit date if present, or null; any other way of naming a day throws.
     */
    fun validateQuestion(question: String): String? {
        val normalized = question.lowercase(Locale.ROOT)
        // Only padded dates are collected; the looser pattern below catches forms like 2024-3-5 so
        // they fail instead of being ignored. 大后天 is checked separately because date would
        // otherwise read it as 后天, and 下个月 because 下[周星期月年] does not cover it.
        val dates = Regex("""(?<![0-9])[0-9]{4}-[0-9]{2}-[0-9]{2}(?![0-9])""")
            .findAll(normalized).map { it.value }.toList()
        // Only a single, zero-padded YYYY-MM-DD date and the supported relative days are accepted.
        if (!(
                Regex("""(?<![0-9])[0-9]{4}-[0-9]+-[0-9]+(?![0-9])""").findAll(normalized)
                    .all { Regex("""[0-9]{4}-[0-9]{2}-[0-9]{2}""").matches(it.value) } &&
                    !normalized.contains("大后天") &&
                    !normalized.contains("下个月") &&
                    !unsupportedDate.containsMatchIn(normalized) &&
                    !Regex("""(?i)\b[0-9]+\s+days?\s+from\s+now\b|(?:sau|cách)\s+[0-9]+\s+ngày""")
                        .containsMatchIn(normalized) &&
                    dates.size <= 1
                )
        ) {
            throw WeatherFailure("请使用今天、明天、后天或 YYYY-MM-DD 日期重新提问")
        }
        // also drops parseDay's millis but lets its exception through, so a question naming
        // 2023-02-29 throws here.
        return dates.singleOrNull()?.also(::parseDay)
    }

    /**
     * An explicit date wins over relative words; otherwise the offset is added to today.
     */
    fun date(question: String, today: String): String? {
        validateQuestion(question)?.let { return it }
        val q = question.lowercase(Locale.ROOT)
        return when {
            // The day-after check must come first because "day after tomorrow" also contains
            // "tomorrow".
            q.contains("后天") ||
                q.contains("day after tomorrow") ||
                q.contains("ngày kia") ||
                q.contains("ngày mốt") -> plus(today, 2)
            q.contains("明天") || q.contains("tomorrow") || q.contains("ngày mai") -> plus(today, 1)
            q.contains("今天") || q.contains("today") || q.contains("hôm nay") -> today
            else -> null
        }
    }

    /**
     * Needs a weather keyword, or rain/snow as a whole word, and no sign of a music, translation
     * or explanation request; "what is" counts against it only when not followed by the weather or
     * temperature, so "what is rain" fails while "what is the weather" passes.
     */
    fun isWeather(text: String): Boolean {
        val q = text.lowercase(Locale.ROOT)
        return (listOf(
            "天气",
            "天氣",
            "气温",
            "氣溫",
            "温度",
            "下雨",
            "降雨",
            "下雪",
            "weather",
            "forecast",
            "temperature",
            "thời tiết",
            "nhiệt độ",
            "dự báo",
            "trời mưa",
        ).any(q::contains) || q.contains(Regex("""\b(?:rain|snow)\b|trời (?:có )?(?:mưa|tuyết)"""))) &&
            !q.contains(
                Regex("""播放|歌曲|音乐|音樂|翻译|翻譯|解释|解釋|translate|explain|what is(?! the (?:local |current )?(?:weather|temperature))|\b(?:play|music|song)\b"""),
            )
    }

    /**
     * A missing, non-string or unknown timezone value throws.
     */
    fun zone(raw: JSONObject): TimeZone =
        (raw.opt("timezone") as? String).takeIf { it != null && it in zones }
            ?.let(TimeZone::getTimeZone)
            ?: throw WeatherFailure("天气查询失败，请稍后重试")

    /**
     * The bound rejects NaN and infinities, since any comparison with NaN is false; a missing or
     * non-numeric key also throws.
     */
    fun number(raw: JSONObject, key: String): Double =
        (raw.opt(key) as? Number)?.toDouble()?.takeIf { Math.abs(it) <= Double.MAX_VALUE }
            ?: throw WeatherFailure("天气查询失败，请稍后重试")

    /**
     * Epoch seconds must be a whole, non-negative number no greater than the upper bound, so 1.5
     * is rejected; the result is in milliseconds.
     */
    private fun stamp(raw: JSONObject): Long {
        val seconds = number(raw, "datetimeEpoch")
        if (!(seconds in 0.0..253_402_300_799.0 && seconds % 1.0 == 0.0)) {
            throw WeatherFailure("天气查询失败，请稍后重试")
        }
        return (seconds * 1000.0).toLong()
    }

    /**
     * Expiry is the earliest of five minutes from now, the next local midnight in the response's
     * zone and, for current conditions, three hours after the observation time; at 23:58 local
     * time with a fresh observation, midnight two minutes away wins.
     */
    fun cacheUntil(raw: JSONObject, now: Long, forecast: Boolean = false): Long {
        val calendar = Calendar.getInstance(zone(raw))
        calendar.timeInMillis = now
        // Adding a day then zeroing the time fields gives the start of the following local day.
        calendar.add(Calendar.DATE, 1)
        calendar[Calendar.HOUR_OF_DAY] = 0
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0
        val day = calendar.timeInMillis
        val fiveMinutes = now + 300_000
        return if (forecast) {
            minOf(fiveMinutes, day)
        } else {
            minOf(
                fiveMinutes,
                day,
                stamp(raw.getJSONObject("currentConditions")) + 10_800_000,
            )
        }
    }

    fun temperature(value: Double) =
        value.takeIf { it.isFinite() && it in -100.0..80.0 } ?: throw WeatherFailure("天气温度数据异常")

    /**
     * Non-lenient UTC parsing yields midnight UTC in millis; the ParsePosition check requires the
     * whole string to be consumed, and an impossible day such as 2023-02-29 gives null and throws.
     */
    fun parseDay(value: String): Long =
        if (Regex("""[0-9]{4}-[0-9]{2}-[0-9]{2}""").matches(value)) SimpleDateFormat("yyyy-MM-dd", Locale.US).run {
            isLenient = false
            timeZone = TimeZone.getTimeZone("UTC")
            val position = ParsePosition(0)
            val date = parse(value, position)
            date?.takeIf { position.index == value.length }?.time
        } ?: throw WeatherFailure("请使用今天、明天、后天或 YYYY-MM-DD 日期重新提问")
        else throw WeatherFailure("请使用今天、明天、后天或 YYYY-MM-DD 日期重新提问")

    /**
     * Works on whole-day millis in UTC, so no daylight-saving shift can skip or repeat a day:
     * 2024-02-28 plus 2 gives 2024-03-01.
     */
    fun plus(day: String, offset: Int) =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).run {
            timeZone = TimeZone.getTimeZone("UTC")
            format(Date(parseDay(day) + offset * 86_400_000L))
        }

    fun today(raw: JSONObject, now: Long) =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).run {
            timeZone = zone(raw)
            format(Date(now))
        }

    /**
     * Throws unless the returned position is in range and within 0.02 degrees of the request on
     * each axis.
     */
    fun coordinates(raw: JSONObject, latitude: Double, longitude: Double) {
        val resolvedLatitude = number(raw, "latitude")
        val resolvedLongitude = number(raw, "longitude")
        // With 179.995 requested and -179.995 returned, the raw difference is 359.99, and 360
        // minus that gives 0.01, which passes.
        val longitudeDifference = Math.abs(resolvedLongitude - longitude)
        // Longitude distance wraps around the antimeridian.
        if (resolvedLatitude !in -90.0..90.0 ||
            resolvedLongitude !in -180.0..180.0 ||
            Math.abs(resolvedLatitude - latitude) > .02 ||
            minOf(longitudeDifference, 360.0 - longitudeDifference) > .02
        ) {
            throw WeatherFailure("天气查询失败，请稍后重试")
        }
    }

    /**
     * Returns the local today string only after the days list or the current observation proves
     * fresh for now.
     */
    fun validate(raw: JSONObject, now: Long, forecast: Boolean = false): String {
        val today = today(raw, now)
        val tz = zone(raw)
        if (forecast) {
            val days = raw.getJSONArray("days")
            if (days.length() == 0) throw WeatherFailure("天气日期数据已过期")
            val format = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = tz }
            // Only the first seven days are checked: entry i must be dated today plus i and its
            // epoch must fall on that same local date, so a list starting on an earlier day fails.
            repeat(minOf(days.length(), 7)) { i ->
                val day = days.getJSONObject(i)
                val datetime = day.getString("datetime")
                if (!(datetime == plus(today, i) && format.format(Date(stamp(day))) == datetime)) {
                    throw WeatherFailure("天气日期数据已过期")
                }
            }
        } else {
            val current = raw.getJSONObject("currentConditions")
            val time = stamp(current)
            // Observations may be up to 15 minutes ahead or 3 hours behind.
            if (now !in (time - 900_000..time + 10_800_000)) {
                throw WeatherFailure("天气实况已过期，请稍后重试")
            }
            // The observation's datetime field must equal its epoch shown as local HH:mm:ss, which
            // ties the timezone, epoch and clock time together.
            val expected = SimpleDateFormat("HH:mm:ss", Locale.US).run {
                timeZone = tz
                format(Date(time))
            }
            if (current.opt("datetime") != expected) throw WeatherFailure("天气查询失败，请稍后重试")
        }
        return today
    }

    fun condition(icon: String) = conditions[icon] ?: throw WeatherFailure("天气查询失败，请稍后重试")
}
