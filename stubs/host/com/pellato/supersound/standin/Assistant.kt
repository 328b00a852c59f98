/*
 * Routes the assistant's requests by method and path. A turn can run only after an authorize call
 * has stored a lease for this account, and only within 20 seconds of its grant or last renewal.
 * The command, recognize, turn stream and search summary routes each check the lease in turn()
 * before they do their work. Each renewal moves the current token to previous, so a request that
 * still holds the old token passes until the next renewal. A renewal that fails its check removes
 * that lease. Text goes from command() to rule(), and to reply() when it becomes chat. The stream
 * route splits a chat reply into event-stream events.
 */
package com.pellato.supersound.standin

import java.net.URLDecoder
import java.util.Base64
import java.util.Calendar
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

/**
 * The backend stand-in's assistant: a plain stand-in for the AI service (no model). It keeps what
 * the service keeps (speaker leases for AI turns, running turns) and refuses what it refuses: every
 * AI call needs a session, turns need a live lease, and a lease is granted only to an AI speaker
 * (SuperSound S1) whose MAC the request names, the same one the X-Supersound-Speaker headers name
 * when the app sends them. What a model would do is done by rules over the request:
 * - commands (command): phrases such as 打开灯光 → light.on, 播放雨声 → music.play "雨声",
 *   音量调到 30 → player.volume "30", 10 分钟后停止 → sleep.timer.set "600", 几点了 → time.now,
 *   上海的天气 → weather.query; anything else is chat;
 * - chat replies (reply): greetings, who it is, thanks, sums asked for, and otherwise what it heard
 *   and what it can do, in the language of the request;
 * - recognition (transcript): the microphone stand-in codes a phrase's UTF-8 bytes as tones
 *   (Microphone.kt); each run of Microphone.SAMPLES_PER_BYTE loud samples at level
 *   BASE + STEP * byte reads back as that byte, silence ends the phrase;
 * - music: side-B catalog rows whose title, artist or category holds the query; recommendations
 *   are the account's favourites, then the catalog from today's offset;
 * - web summaries: the query and the first sources' titles and snippets.
 */
object Assistant {
    class Lease(val id: String, val accountId: String, val mac: String, var token: String, var previous: String, var until: Long)

    private const val LEASE_MILLIS = 20_000L
    private val leases = ConcurrentHashMap<String, Lease>()
    private val turns = ConcurrentHashMap<String, String>()
    /** Actions a client has to declare (clientCapabilities) before it is sent them. */
    private val declared = setOf("music.recommend", "sleep.timer.set", "sleep.timer.cancel", "sleep.timer.status", "assistant.close", "web.search.local", "time.now", "weather.query")
    private val colors = listOf("红", "蓝", "绿", "紫", "青", "黄", "白")
    private val presets = listOf("标准", "流行", "柔和", "重低音", "摇滚", "古典").zip(listOf("standard", "pop", "soft", "bass", "rock", "classical"))

    fun handle(ex: Exchange): MockResponse? = with(ex) {
        when {
            on("GET", "/bootstrap") -> Exchange.ok(JSONObject().put("application", JSONObject().put("appId", "supersound").put("name", "SuperSound")
                .put("features", JSONObject().put("catalog", true).put("chat", true).put("webSearch", true).put("deviceControl", true))
                .put("voice", JSONObject().put("wakeWord", "Hi Sound").put("aliases", JSONArray()))))
            on("GET", "/ai/capabilities") -> if (account == null) Accounts.unauthorized() else Exchange.ok(JSONObject().put("turnStream", true).put("transcriptOnly", false)
                .put("speechInputLocales", JSONArray(listOf("zh-CN", "en-US"))).put("actions", JSONArray(declared.toList())))
            on("POST", "/ai/native-speaker/authorize") -> authorize(this)
            on("POST", "/ai/native-speaker/connection") -> renew(this)
            on("DELETE", "/ai/native-speaker/connection") -> {
                val account = account ?: return@with Accounts.unauthorized()
                val lease = leases[body.optString("connectionId")]?.takeIf { it.accountId == account.id && body.optString("connectionToken") in listOf(it.token, it.previous) }
                    ?: return@with Exchange.fail(404, "CONNECTION_UNKNOWN", "连接不存在")
                leases.remove(lease.id)
                Exchange.ok(JSONObject().put("connectionId", lease.id).put("revoked", true))
            }
            on("POST", "/ai/command") -> turn(this) { requestId, _ ->
                val text = body.optString("text").trim()
                if (text.isEmpty() || text.length > 300) return@turn Exchange.fail(400, "TEXT_INVALID", "请输入 1–300 个字符")
                Exchange.ok(JSONObject().put("requestId", requestId).put("text", text).put("command", command(text, capabilities())))
            }
            on("POST", "/ai/recognize") -> turn(this) { requestId, _ ->
                val pcm = runCatching { Base64.getDecoder().decode(body.optString("audio")) }.getOrNull() ?: ByteArray(0)
                val text = transcript(pcm)
                if (text.isBlank() || text.length > 300) return@turn Exchange.fail(422, "SPEECH_UNRECOGNIZED", "没有听清，请再说一次。")
                Backend.log("heard: $text")
                val only = body.optBoolean("transcriptOnly")
                val command = if (only) JSONObject().put("action", "none").put("query", "").put("value", "") else command(text, capabilities())
                Exchange.ok(JSONObject().put("requestId", requestId).put("source", if (only) "transcript" else "speech").put("text", text).put("command", command))
            }
            on("POST", "/ai/turn/stream") -> turn(this) { requestId, account ->
                val text = body.optString("text").trim()
                if (text.isEmpty() || text.length > 300) return@turn Exchange.fail(400, "TEXT_INVALID", "请输入 1–300 个字符")
                turns[requestId] = account.id
                MockResponse().setHeader("Content-Type", "text/event-stream; charset=utf-8").setHeader("Cache-Control", "no-cache").setBody(stream(requestId, command(text, capabilities())))
            }
            on("DELETE", "/ai/turn/{}") -> {
                val account = account ?: return@with Accounts.unauthorized()
                if (!turns.remove(segment(2), account.id)) return@with Exchange.fail(404, "TURN_UNKNOWN", "对话不存在")
                Exchange.ok(JSONObject().put("requestId", segment(2)).put("cancelled", true))
            }
            on("GET", "/ai/catalog") || on("GET", "/ai/recommend") -> music(this)
            on("POST", "/ai/search-summary") -> turn(this) { requestId, _ ->
                val query = body.optString("query").trim()
                val sources = body.optJSONArray("sources")?.let { list -> List(list.length()) { list.optJSONObject(it) ?: JSONObject() } }.orEmpty()
                if (query.isEmpty() || sources.isEmpty()) return@turn Exchange.fail(400, "SOURCES_REQUIRED", "暂时无法回答，请补充问题后重试")
                val points = sources.take(2).joinToString(" ") { "${it.optString("title").trim()}：${it.optString("snippet").trim()}".trimEnd('：') }
                Exchange.ok(JSONObject().put("requestId", requestId).put("summary", "关于「$query」，${sources.size} 个来源中提到：$points".take(500)))
            }
            else -> null
        }
    }

    /** A lease for the AI speaker named by the body (and by the headers, when they are sent). */
    private fun authorize(ex: Exchange): MockResponse = with(ex) {
        val account = account ?: return Accounts.unauthorized()
        val id = body.optString("connectionId")
        if (!id.matches(Regex("[0-9a-fA-F-]{36}"))) return Exchange.fail(400, "CONNECTION_INVALID", "请求无效")
        val mac = body.optString("speakerMac").uppercase(Locale.ROOT)
        val header = request.getHeader("X-Supersound-Speaker-Mac")
        if (header != null && (!header.equals(mac, true) || URLDecoder.decode(request.getHeader("X-Supersound-Speaker-Name").orEmpty(), "UTF-8") != body.optString("speakerName"))) {
            return Exchange.fail(403, "SPEAKER_MISMATCH", "这台音箱暂不可用，请重新连接后重试。")
        }
        val speaker = Speakers.seeded.firstOrNull { it.mac == mac && body.optBoolean("audioConnected") && body.optBoolean("connected") }
        val lease = if (speaker?.type == "AI") Lease(id, account.id, mac, UUID.randomUUID().toString(), "", System.currentTimeMillis() + LEASE_MILLIS).also { leases[id] = it } else null
        grant(id, speaker != null, lease)
    }

    /** The heartbeat: a live lease of this account gets a fresh token; anything else is refused. */
    private fun renew(ex: Exchange): MockResponse = with(ex) {
        val account = account ?: return Accounts.unauthorized()
        val id = body.optString("connectionId")
        val lease = leases[id]?.takeIf { it.accountId == account.id && it.until > System.currentTimeMillis() && body.optString("speakerMac", it.mac).equals(it.mac, true) }
        lease?.apply { previous = token; token = UUID.randomUUID().toString(); until = System.currentTimeMillis() + LEASE_MILLIS }
        if (lease == null) leases.remove(id)
        grant(id, lease != null, lease)
    }

    private fun grant(id: String, available: Boolean, lease: Lease?) = Exchange.ok(
        JSONObject().put("connectionId", id).put("available", available).put("authorized", lease != null).put("connectionToken", lease?.token.orEmpty())
    )

    /** A turn: signed in, with a live lease of this account and a request id to echo. */
    private fun turn(ex: Exchange, work: (String, Accounts.Account) -> MockResponse): MockResponse = with(ex) {
        val account = account ?: return Accounts.unauthorized()
        val lease = leases[body.optString("connectionId")]
        val token = body.optString("connectionToken")
        if (lease == null || lease.accountId != account.id || token.isEmpty() || token !in listOf(lease.token, lease.previous) || lease.until <= System.currentTimeMillis()) {
            return Exchange.fail(403, "SPEAKER_NOT_AUTHORIZED", "这台音箱暂不可用，请重新连接后重试。")
        }
        val requestId = body.optString("requestId")
        if (requestId.isBlank() || requestId.length > 100) return Exchange.fail(400, "REQUEST_ID_REQUIRED", "请求无效")
        work(requestId, account)
    }

    private fun Exchange.capabilities() = body.optJSONArray("clientCapabilities")?.let { list -> List(list.length()) { list.optString(it) } }.orEmpty().toSet()

    /** Music for a signed-in account on a speaker the headers name: a search page, or recommendations. */
    private fun music(ex: Exchange): MockResponse = with(ex) {
        val account = account ?: return Accounts.unauthorized()
        val mac = request.getHeader("X-Supersound-Speaker-Mac")?.uppercase(Locale.ROOT)
        if (Speakers.seeded.none { it.mac == mac && it.type != "SLEEP" }) return Exchange.fail(403, "SPEAKER_REQUIRED", "请连接可用设备")
        if (query("side") != "B") return Exchange.ok(JSONObject().put("rows", JSONArray()).put("total", 0))
        if (path == "/ai/recommend") {
            val favorites = Content.favoritesOf(account.id)
            val offset = Calendar.getInstance().get(Calendar.DAY_OF_YEAR) % Content.catalog.size
            val rows = (favorites + Content.catalog.drop(offset) + Content.catalog.take(offset)).distinct()
            return Exchange.ok(JSONObject().put("rows", JSONArray(rows.map(Content::row))).put("total", rows.size))
        }
        val wanted = normalized(query("query").orEmpty())
        val artist = normalized(query("artist").orEmpty())
        val rows = Content.catalog.filter { item ->
            val names = listOf(item.title, item.category) + item.artists
            (wanted.isEmpty() || names.any { normalized(it).let { name -> name.isNotEmpty() && (wanted in name || name in wanted) } }) &&
                (artist.isEmpty() || item.artists.any { normalized(it) == artist })
        }
        val page = query("page")?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val size = query("pageSize")?.toIntOrNull()?.coerceIn(1, 50) ?: 20
        Exchange.ok(JSONObject().put("rows", JSONArray(rows.drop((page - 1) * size).take(size).map(Content::row))).put("total", rows.size))
    }

    private fun normalized(value: String) = value.lowercase(Locale.ROOT).filter(Char::isLetterOrDigit)

    /** The turn's events, as the app reads them: meta, action, then (chat) delta and sentence pairs, done. */
    private fun stream(requestId: String, command: JSONObject): String {
        val events = StringBuilder()
        fun event(name: String, data: JSONObject) = events.append("event: $name\ndata: ${data.put("requestId", requestId)}\n\n")
        event("meta", JSONObject().put("turnId", requestId))
        if (command.optString("action") != "chat.reply") {
            event("action", JSONObject().put("command", command))
            event("done", JSONObject().put("text", ""))
            return events.toString()
        }
        val answer = command.getString("value")
        event("action", JSONObject().put("command", JSONObject().put("action", "chat.reply").put("query", "").put("value", "")))
        var index = 0
        Regex("[^。！？!?.]+[。！？!?.]*").findAll(answer).map { it.value }.forEach { sentence ->
            event("delta", JSONObject().put("text", sentence))
            if (sentence.isNotBlank()) event("sentence", JSONObject().put("index", index++).put("text", sentence.trim()))
        }
        event("done", JSONObject().put("text", answer))
        return events.toString()
    }

    /** The phrase coded in the PCM (16 kHz mono, 16-bit little-endian), or "" when none is. */
    fun transcript(pcm: ByteArray): String {
        val samples = IntArray(pcm.size / 2) { kotlin.math.abs((pcm[it * 2].toInt() and 0xff or (pcm[it * 2 + 1].toInt() shl 8)).toShort().toInt()) }
        val quiet = Microphone.BASE * 7 / 10
        var index = samples.indexOfFirst { it >= quiet }.takeIf { it >= 0 } ?: return ""
        val bytes = java.io.ByteArrayOutputStream()
        while (index + Microphone.SAMPLES_PER_BYTE <= samples.size) {
            val level = samples.copyOfRange(index, index + Microphone.SAMPLES_PER_BYTE).sorted()[Microphone.SAMPLES_PER_BYTE / 2]
            if (level < quiet) break
            bytes.write(Math.round((level - Microphone.BASE).toDouble() / Microphone.STEP).toInt().coerceIn(0, 255))
            index += Microphone.SAMPLES_PER_BYTE
        }
        return bytes.toString(Charsets.UTF_8.name()).trim()
    }

    /** The command for a request's text; actions the client has not declared become chat. */
    fun command(text: String, capabilities: Set<String>): JSONObject {
        val rule = rule(text.trim().trimEnd('。', '！', '？', '!', '?', '.'))
        val (action, query, value) = rule.takeIf { it.first !in declared || it.first in capabilities } ?: Triple("chat.reply", "", reply(text))
        return JSONObject().put("action", action).put("query", query).put("value", value)
    }

    private fun rule(text: String): Triple<String, String, String> {
        val t = text.lowercase(Locale.ROOT)
        fun has(pattern: String) = Regex(pattern).containsMatchIn(t)
        // "一点"/"一下" mean "a little", not an amount.
        val amount = Regex("([0-9]+|[零一二两三四五六七八九十百]+)").find(t.replace(Regex("一[点些下]"), ""))?.value?.let(::number)
        fun action(name: String, query: String = "", value: String = "") = Triple(name, query, value)
        val music = Regex("^(?:请|帮我)?(?:播放|放一?[首段个]|来一?[首段个点]|我想听|play )\\s*(.+)$").find(t)
        return when {
            has("^(退出|关闭助手|再见|拜拜|bye|goodbye)") -> action("assistant.close")
            has("几点|what time") -> action("time.now")
            has("天气|气温|温度|下雨|下雪|weather|forecast|temperature") && !has("播放|play") -> action("weather.query", text)
            has("定时|睡眠") && has("取消|关闭") -> action("sleep.timer.cancel")
            has("定时") && has("还剩|多久|状态") -> action("sleep.timer.status")
            has("定时|后停止|后关闭|sleep timer") && amount != null && has("秒|分|小时|second|minute|hour") ->
                (amount * if (has("小时|hour")) 3600 else if (has("分|minute")) 60 else 1).takeIf { it in 1..28800 }?.let { action("sleep.timer.set", value = "$it") } ?: action("chat.reply", value = "睡眠定时最长 8 小时，请换一个时长。")
            has("步长|每次调") && amount != null -> action("player.volume.step", value = "${amount.coerceIn(1, 100)}")
            has("音量|声音|volume") && has("调到|设为|设置为|调成|到|set to") && amount != null -> action("player.volume", value = "${amount.coerceIn(0, 100)}")
            has("音量|大声|小声|volume") && has("加|增|高|大|up") -> action("player.volume.adjust", value = amount?.let { "+${it.coerceIn(1, 100)}" } ?: "up")
            has("音量|大声|小声|volume") && has("减|降|低|小|down") -> action("player.volume.adjust", value = amount?.let { "-${it.coerceIn(1, 100)}" } ?: "down")
            has("^(暂停|pause)") -> action("player.pause")
            has("^(继续|恢复)(播放)?$|^resume") -> action("player.resume")
            has("^(停止|停止播放|stop)$") -> action("player.stop")
            has("关(闭)?(灯|灯光)|lights? off") -> action("light.off")
            has("灯") && colors.any { t.contains(it) } -> action("light.color", value = "${colors.indexOfFirst { t.contains(it) } + 1}")
            has("灯") && has("亮一?点|调亮|最亮") -> action("light.brightness", value = "bright")
            has("灯") && has("暗") -> action("light.brightness", value = "dim")
            has("灯") && has("中等|适中") -> action("light.brightness", value = "medium")
            has("(换|切换|下一个)(个)?(灯光|灯效)") -> action("light.next")
            has("(开|打开)(灯|灯光)|lights? on") -> action("light.on")
            has("音效|均衡") -> presets.firstOrNull { t.contains(it.first) }?.let { action("sound.preset", "speaker", it.second) }
                ?: action("sound.preset", "speaker", if (has("下一|切换")) "next" else "choose")
            has("下一[首个曲]|切歌|^next") -> action("player.next")
            has("上一[首个曲]|^previous") -> action("player.previous")
            has("推荐|随便") -> action("music.recommend", value = if (has("播放|放|来")) "play" else "suggest")
            music != null -> action("music.play", music.groupValues[1].removeSuffix("吧").take(160))
            has("^(搜索|搜一下|查一下|查查|search )") -> Regex("^(?:搜索|搜一下|查一下|查查|search )\\s*(.+)$").find(t)?.groupValues?.get(1)?.let { topic ->
                action(if (has("附近|本地|当地|nearby")) "web.search.local" else "web.search", topic.take(160))
            } ?: action("chat.reply", value = reply(text))
            else -> action("chat.reply", value = reply(text))
        }
    }

    /** Digits, or Chinese numerals up to 999 (十 → 10, 二十五 → 25, 一百 → 100). */
    private fun number(value: String): Int? {
        value.toIntOrNull()?.let { return it }
        val digits = "零一二三四五六七八九"
        var total = 0; var current = 0
        for (char in value) when (char) {
            '两' -> current = 2
            '十' -> { total += (if (current == 0) 1 else current) * 10; current = 0 }
            '百' -> { total += (if (current == 0) 1 else current) * 100; current = 0 }
            else -> current = digits.indexOf(char).takeIf { it >= 0 } ?: return null
        }
        return total + current
    }

    /** A chat reply made from the request, in its language. */
    fun reply(text: String): String {
        val english = text.none { it.code in 0x4E00..0x9FFF }
        val t = text.lowercase(Locale.ROOT).trim()
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        val sum = Regex("(-?[0-9]+)\\s*([+\\-*/加减乘除]|plus|minus|times)\\s*(-?[0-9]+)").find(t)
        return when {
            sum != null -> {
                val (a, op, b) = sum.destructured
                val x = a.toLong(); val y = b.toLong()
                val result = when (op) { "+", "加", "plus" -> "${x + y}"; "-", "减", "minus" -> "${x - y}"; "*", "乘", "times" -> "${x * y}"; else -> if (y == 0L) null else if (x % y == 0L) "${x / y}" else "%.2f".format(Locale.ROOT, x.toDouble() / y) }
                if (english) result?.let { "$a $op $b is $it." } ?: "Nothing can be divided by zero." else result?.let { "$a$op$b 等于 $it。" } ?: "不能除以零。"
            }
            Regex("^(你好|您好|嗨|hi|hello|hey)").containsMatchIn(t) -> if (english) "${if (hour < 12) "Good morning" else if (hour < 18) "Good afternoon" else "Good evening"}! I can play sounds, set the volume and a sleep timer, and control the speaker's lights."
                else "${if (hour < 12) "早上好" else if (hour < 18) "下午好" else "晚上好"}！我可以帮你播放声音、调节音量、设置睡眠定时和控制音箱灯光。"
            Regex("你是谁|你叫什么|who are you|your name").containsMatchIn(t) -> if (english) "I am the SuperSound assistant on your speaker." else "我是 SuperSound 音箱里的语音助手。"
            Regex("谢谢|thank").containsMatchIn(t) -> if (english) "You're welcome." else "不客气。"
            english -> "You said \"${text.trim().take(60)}\". I can play sleep sounds and music, set the volume and a sleep timer, control the lights, and tell you the time and the weather."
            else -> "你说的是「${text.trim().take(60)}」。我可以播放助眠声音和音乐、调节音量、设置睡眠定时、控制灯光，也能告诉你时间和天气。"
        }
    }
}
