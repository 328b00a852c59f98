/*
 * Exercises the assistant's rule objects directly, without the UI: command parsing, weather dates
 * and places, city disambiguation, ordering fences for live events, realtime socket URLs, sentence
 * detection over PCM and offline speech chunking. Refusals are read as exception messages through
 * refused, so each case pins the exact text the user would see.
 */
package com.pellato.supersound.nativeapp

import com.syvoza.voice.OfflineSpeechPolicy
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AssistantRulesTest {
    /**
     * Runs the work and returns the message of whatever it threw, or null if it returned normally,
     * so a case that is wrongly accepted fails the equality check.
     */
    private fun refused(work: () -> Any?): String? = runCatching(work).exceptionOrNull()?.message

    /**
     * Builds a command with all three string keys present; each case then changes one key.
     */
    private fun command(action: String, query: String = "", value: String = "") =
        JSONObject().put("action", action).put("query", query).put("value", value)

    @Test
    fun commandsAreTakenOnlyInTheirExactShape() {
        // A plain volume in range parses to an AssistantCommand with an empty query.
        assertEquals(AssistantCommand("player.volume", "", "30"), AssistantCommand.parse(command("player.volume", value = "30")))
        // A signed adjustment keeps its sign in value.
        assertEquals("+5", AssistantCommand.parse(command("player.volume.adjust", value = "+5")).value)
        val unsupported = "暂不支持这条指令，请换一种说法。"
        // Each is refused as unsupported: volume 101, volume with a leading zero, a zero-padded
        // signed step, timer values 28801 and 0, light colour 8, a blank or multi-line query,
        // chat.reply with no query, an extra key, a 161-character query and power.off. The message
        // argument names the failing case.
        listOf(
            command("player.volume", value = "101"), command("player.volume", value = "030"), command("player.volume.adjust", value = "+05"),
            command("sleep.timer.set", value = "28801"), command("sleep.timer.set", value = "0"), command("light.color", value = "8"),
            command("music.play", " "), command("weather.query", "天气\n上海"), command("chat.reply"), command("light.on").put("extra", ""),
            command("music.play", "x".repeat(161)), command("power.off"),
        ).forEach { assertEquals(it.toString(), unsupported, refused { AssistantCommand.parse(it) }) }
        // A number where a string is expected gets the format refusal instead of the unsupported
        // one.
        assertEquals("指令格式不正确", refused { AssistantCommand.parse(command("player.volume").put("value", 30)) })
    }

    @Test
    fun weatherQuestionsNameTheirDayAndSayWhetherToLocate() {
        // A question with no place, in Chinese or in English, defaults to the current location;
        // naming 上海 turns that off.
        assertTrue(WeatherQuestion.defaultsToCurrentLocation("明天天气怎么样？"))
        assertTrue(WeatherQuestion.defaultsToCurrentLocation("will it rain tomorrow"))
        assertFalse(WeatherQuestion.defaultsToCurrentLocation("上海明天天气怎么样"))
        // Relative days count from the given today and cross the leap day correctly: the next day
        // is February 29, and the day after rolls into March.
        assertEquals("2024-02-29", WeatherQuestion.date("明天天气", "2024-02-28"))
        assertEquals("2024-03-01", WeatherQuestion.date("后天会下雨吗", "2024-02-28"))
        // An explicit ISO date wins over the word 明天 in the same question.
        assertEquals("2024-03-05", WeatherQuestion.date("明天 2024-03-05 的天气", "2024-02-28"))
        // Naming no day gives null, not a refusal.
        assertNull(WeatherQuestion.date("天气", "2024-02-28"))
        val redate = "请使用今天、明天、后天或 YYYY-MM-DD 日期重新提问"
        // Refused: a weekday name, three days out, an unpadded date, February 30, an English day
        // count and two dates at once.
        listOf("下周一天气", "大后天天气", "2024-3-5 天气", "2024-02-30 天气", "weather in 3 days", "2024-03-01 和 2024-03-02 天气")
            .forEach { assertEquals(it, redate, refused { WeatherQuestion.date(it, "2024-02-28") }) }
        assertTrue(WeatherQuestion.isWeather("上海气温多少"))
        // 下雨 used as a sound to play is not taken as a weather question.
        assertFalse(WeatherQuestion.isWeather("播放下雨的声音"))
        assertTrue(WeatherQuestion.isWeather("What is the weather like today"))
    }

    @Test
    fun aWeatherAnswerNeedsAFreshObservationForThePlaceAsked() {
        // A fixed clock in epoch milliseconds; the observation below is stamped 600 seconds, or
        // ten minutes, before it.
        val now = 1_709_100_000_000L
        val raw = JSONObject().put("latitude", 31.23).put("longitude", 121.47).put("timezone", "Asia/Shanghai")
            .put("currentConditions", JSONObject().put("datetimeEpoch", now / 1000 - 600).put("datetime", "13:50:00"))
        // A point 0.01 degrees off in each axis is accepted, while 31.3 is 0.07 off in latitude
        // and is refused.
        WeatherQuestion.coordinates(raw, 31.24, 121.48)
        assertEquals("天气查询失败，请稍后重试", refused { WeatherQuestion.coordinates(raw, 31.3, 121.47) })
        // A fresh observation yields its local date.
        assertEquals("2024-02-28", WeatherQuestion.validate(raw, now))
        // Four hours later the same observation is refused as stale.
        assertEquals("天气实况已过期，请稍后重试", refused { WeatherQuestion.validate(raw, now + 4 * 3_600_000) })
        // A value of 81.0 is outside the accepted temperature range.
        assertEquals("天气温度数据异常", refused { WeatherQuestion.temperature(81.0) })
    }

    @Test
    fun aTypedCityIsTakenOnlyWhenItNamesOnePlace() {
        val illinois = WeatherCity("Springfield", "Illinois", "United States", "US", 39.78, -89.65)
        val massachusetts = WeatherCity("Springfield", "Massachusetts", "United States", "US", 42.10, -72.59)
        val shanghai = WeatherCity("上海", "上海市", "中国", "CN", 31.23, 121.47)
        // Two entries that differ by 0.0001 in latitude count as one place, so select returns it
        // instead of asking.
        assertEquals(AssistantArea("上海", "上海市，中国", 31.23, 121.47), WeatherCity.select("上海", listOf(shanghai, shanghai.copy(latitude = 31.2301))))
        // A state name after the comma, matched regardless of case, picks one Springfield; the
        // label joins state and country with a full-width comma.
        assertEquals(AssistantArea("Springfield", "Massachusetts，United States", 42.10, -72.59), WeatherCity.select("Springfield, massachusetts", listOf(illinois, massachusetts)))
        // An English country name after the full-width comma still selects the single 上海 entry.
        assertEquals(AssistantArea("上海", "上海市，中国", 31.23, 121.47), WeatherCity.select("上海，China", listOf(shanghai)))
        // Two distinct matches with no qualifier are refused, and both are listed, joined by a
        // full-width semicolon.
        assertEquals("有多个同名城市，请输入更具体的城市名称：Springfield，Illinois，United States；Springfield，Massachusetts，United States", refused { WeatherCity.select("Springfield", listOf(illinois, massachusetts)) })
        // A qualifier that matches no candidate gets the format hint.
        assertEquals("未找到匹配地区，请使用 城市,国家代码 或 城市,省州 名称", refused { WeatherCity.select("Springfield, FR", listOf(illinois)) })
        assertEquals("未找到城市，请输入更具体的城市名称", refused { WeatherCity.select("Atlantis", emptyList()) })
        // A comma with nothing after it is refused as an invalid name.
        assertEquals("请输入有效的城市或区县名称", refused { WeatherCity.select("上海，", listOf(shanghai)) })
    }

    @Test
    fun liveEventsPassTheirFencesInOrderOnly() {
        val input = InputFence()
        // Sequence numbers pass when they are above the last accepted one: 0 and 2 pass, a
        // repeated 2 and a late 1 are dropped, and 3 passes even after the gap.
        assertEquals(listOf(true, true, false, false, true), listOf(0L, 2L, 2L, 1L, 3L).map(input::accept))
        val output = OutputFence()
        assertTrue(output.accept(0, 0, "response.delta"))
        assertFalse(output.accept(0, 0, "response.delta"))
        // Trace: after interrupt returns 0, events whose second argument is 0 are dropped,
        // including a response.started. A response.started with 1 passes, then a delta with 0 is
        // dropped and a delta with 1 passes.
        assertEquals(0L, output.interrupt())
        assertFalse(output.accept(1, 0, "response.delta"))
        assertFalse(output.accept(2, 0, "response.started"))
        assertTrue(output.accept(3, 1, "response.started"))
        assertFalse(output.accept(4, 0, "response.delta"))
        assertTrue(output.accept(5, 1, "response.delta"))
        // A relative path is placed under the base, and the scheme changes from https to wss.
        assertEquals("wss://service.example/api/syvoza/app/realtime/1", NativePolicy.socketUrl("https://service.example/api/syvoza/app", "realtime/1"))
        // An absolute path under the same base is also accepted, and building an okhttp Request
        // checks that okhttp parses the result.
        Request.Builder().url(NativePolicy.socketUrl("https://service.example/api/syvoza/app", "/api/syvoza/app/realtime/1")).build()
        // Another host is refused, and so is a path outside the base.
        assertEquals("实时地址必须使用同源 HTTPS", refused { NativePolicy.socketUrl("https://service.example/api/syvoza/app", "https://cdn.example/api/syvoza/app/x") })
        assertEquals("实时地址超出应用接口范围", refused { NativePolicy.socketUrl("https://service.example/api/syvoza/app", "/api/other") })
    }

    @Test
    fun aSentenceEndsAfterSpeechAndQuiet() {
        // Builds little-endian 16-bit PCM where every sample equals level; the byte count is twice
        // the sample count, and feed receives that byte count as its second argument.
        fun pcm(level: Int, samples: Int) = ByteArray(samples * 2) { if (it % 2 == 0) (level and 0xff).toByte() else (level shr 8).toByte() }
        val vad = SentenceVAD()
        // The first loud block of 1600 samples leaves heardSpeech false, and a second one sets it.
        assertEquals(SentenceVAD.Result.LISTENING, vad.feed(pcm(2000, 1600), 3200))
        assertFalse(vad.heardSpeech)
        assertEquals(SentenceVAD.Result.LISTENING, vad.feed(pcm(2000, 1600), 3200))
        assertTrue(vad.heardSpeech)
        // 12,000 quiet samples after speech don't yet end the sentence, but 800 more do, so the
        // quiet threshold lies between 12,000 and 12,800 samples.
        assertEquals(SentenceVAD.Result.LISTENING, vad.feed(pcm(100, 12_000), 24_000))
        assertEquals(SentenceVAD.Result.SENTENCE, vad.feed(pcm(100, 800), 1600))
        val silent = SentenceVAD()
        // With no speech, 127,999 silent samples still count as listening, and one more sample
        // turns the result to QUIET.
        assertEquals(SentenceVAD.Result.LISTENING, silent.feed(pcm(0, 127_999), 255_998))
        assertEquals(SentenceVAD.Result.QUIET, silent.feed(pcm(0, 1), 2))
        // A single byte, less than one sample, just keeps listening.
        assertEquals(SentenceVAD.Result.LISTENING, SentenceVAD().feed(ByteArray(1), 1))
    }

    @Test
    fun offlineSpeechIsCutIntoSentencesWithAQuickFirstOne() {
        assertEquals(listOf("Hello there.", "How are you?"), OfflineSpeechPolicy.chunks("Hello there. How are you?"))
        // The decimal point in 3.5 doesn't end a sentence, and a short text stays one chunk even
        // in fast-first mode.
        assertEquals(listOf("It costs 3.5 dollars today."), OfflineSpeechPolicy.chunksFastFirst("It costs 3.5 dollars today."))
        val long = "word ".repeat(40).trim()
        // Forty words make 199 characters with no punctuation. chunks splits them at spaces into
        // 119 and 79 characters; chunksFastFirst gives a shorter first piece of 59, then 119 and
        // 19.
        assertEquals(listOf(119, 79), OfflineSpeechPolicy.chunks(long).map(String::length))
        assertEquals(listOf(59, 119, 19), OfflineSpeechPolicy.chunksFastFirst(long).map(String::length))
        val clause = "这是一个比较长的开头部分，用来测试第一段在逗号处就能先播放出来，" + "后面还有很多内容需要继续朗读。".repeat(5)
        // The fast first chunk ends at the first comma that comes after enough text.
        assertEquals("这是一个比较长的开头部分，用来测试第一段在逗号处就能先播放出来，", OfflineSpeechPolicy.chunksFastFirst(clause).first())
        // Blank text and a text of 501 characters are both refused with the same code.
        listOf(" ", "a".repeat(501)).forEach { assertEquals("SPEECH_TEXT_INVALID", refused { OfflineSpeechPolicy.chunks(it) }) }
        assertTrue(OfflineSpeechPolicy.supported("zh-Hans"))
        assertFalse(OfflineSpeechPolicy.supported("vi"))
    }
}
