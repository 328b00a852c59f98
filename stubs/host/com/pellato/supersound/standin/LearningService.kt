package com.pellato.supersound.standin

import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

/**
 * The backend stand-in's learning side (/ai/learning/...), for a signed-in account whose request
 * names an AI speaker (SuperSound S1) in its X-Supersound-Speaker headers, as the service's AI
 * grant does. It keeps what the service keeps, per account: saved words, the practice history
 * (sentences and scenario turns, newest first, paged by cursor), each sentence's state by its
 * requestId, scenario sessions with their revision, goals and expiry, and live-practice tickets.
 * A retry with the same requestId gets the first result again. What a model would do is done by
 * rules over the request: the dictionary and translation by LearningWords, speech recognition by
 * reading back the microphone stand-in's coded speech (transcript), and the scenario
 * partner's turns by each stage's goal keywords (a matching keyword moves to the next stage).
 */
object LearningService {
    class Stage(val id: String, val title: String, val expressions: List<String>, val goal: String, val goalTitle: String, val keywords: List<String>, val en: String, val zh: String)
    class Scenario(val id: String, val title: String, val description: String, val userRole: String, val aiRole: String, val openingEn: String, val openingZh: String, val stages: List<Stage>)
    class Session(val id: String, val accountId: String, val requestId: String, val scenario: Scenario, val expires: Long, val reply: JSONObject) {
        var revision = 1; var stage = 0; var closed = false
        val done = mutableSetOf<String>(); val turns = mutableMapOf<String, JSONObject>()
    }
    class Live(val id: String, val ticket: String, val expires: Long) { var used = false }
    class Store {
        val words = mutableListOf<JSONObject>(); val history = mutableListOf<JSONObject>()
        val sentences = mutableMapOf<String, JSONObject>(); var sequence = 0L
    }

    private const val SESSION_MILLIS = 30 * 60_000L
    private val stores = ConcurrentHashMap<String, Store>()
    private val sessions = ConcurrentHashMap<String, Session>()
    val live = ConcurrentHashMap<String, Live>()

    val scenarios = listOf(
        Scenario("cafe", "咖啡店点单", "点一杯饮品，选好杯型，再道谢", "顾客", "咖啡师", "Hi there! What can I get for you today?", "你好！今天想喝点什么？", listOf(
            Stage("order", "点饮品", listOf("Could I get a latte, please?", "I'd like a cup of tea."), "order", "点一杯饮品", listOf("latte", "coffee", "tea", "water", "拿铁", "咖啡", "茶", "水"),
                "One {0}, sure. What size would you like?", "好的，一杯{0}。要什么杯型？"),
            Stage("size", "选杯型", listOf("A large one, please.", "Small, please."), "size", "说出杯型", listOf("large", "medium", "small", "大", "中", "小"),
                "A {0} one, got it. That's four dollars.", "{0}杯，好的。一共四美元。"),
            Stage("pay", "付款道谢", listOf("Here you go. Thank you!", "Thanks a lot!"), "thanks", "礼貌道谢", listOf("thank", "谢谢"),
                "You're welcome ({0})! Enjoy your drink.", "不客气（{0}）！请慢用。"),
        )),
        Scenario("hotel", "酒店入住", "报上预订姓名，说明住几晚，问问早餐", "客人", "前台", "Good evening! Do you have a reservation?", "晚上好！请问有预订吗？", listOf(
            Stage("name", "报上姓名", listOf("I have a reservation under the name Ada.", "My name is Ada."), "name", "说出预订姓名", listOf("name", "reservation", "名字", "预订"),
                "Thank you, I found the {0}. How many nights will you stay?", "谢谢，找到了（{0}）。您住几晚？"),
            Stage("nights", "入住晚数", listOf("Two nights, please.", "Just one night."), "nights", "说明入住晚数", listOf("night", "晚"),
                "Fine, the {0}s are booked. Anything else?", "好的，已为您安排（{0}）。还需要什么吗？"),
            Stage("breakfast", "询问早餐", listOf("Is breakfast included?", "What time is breakfast?"), "breakfast", "询问早餐", listOf("breakfast", "早餐"),
                "Yes, {0} is from seven to ten. Here is your key.", "含{0}，七点到十点。这是您的钥匙。"),
        )),
    )

    fun handle(ex: Exchange): MockResponse? = with(ex) {
        if (!path.startsWith("/ai/learning/")) return null
        // The live socket is opened with its ticket (sent once the socket is up), not the session token.
        if (on("GET", "/ai/learning/realtime/{}/socket")) {
            val session = live[segment(3)] ?: return Exchange.fail(404, "LIVE_SESSION_UNKNOWN", "实时会话不存在")
            return MockResponse().withWebSocketUpgrade(LearningLive(session))
        }
        val account = account ?: return Accounts.unauthorized()
        val mac = request.getHeader("X-Supersound-Speaker-Mac").orEmpty()
        if (Speakers.seeded.none { it.mac.equals(mac, true) && it.type == "AI" }) return Exchange.fail(403, "AI_NOT_ENABLED", "请连接可用设备")
        val store = stores.getOrPut(account.id) { Store() }
        synchronized(store) { route(ex, account.id, store) } ?: Exchange.fail(404, "NOT_FOUND", "Not found")
    }

    private fun route(ex: Exchange, accountId: String, store: Store): MockResponse? = with(ex) {
        val now = System.currentTimeMillis()
        when {
            on("GET", "/ai/learning/words") -> Exchange.ok(JSONObject().put("rows", JSONArray(store.words)))
            on("POST", "/ai/learning/words") -> {
                val result = body.optJSONObject("dictionaryResult")
                if (result == null || result.optString("headwordEn").isBlank() || result.optString("meaningZh").isBlank()) return invalid("词典结果无效")
                // One saved word per headword: saving it again answers the saved one.
                val saved = store.words.firstOrNull { it.getJSONObject("dictionaryResult").optString("headwordEn").equals(result.optString("headwordEn"), true) }
                    ?: JSONObject().put("id", UUID.randomUUID().toString()).put("dictionaryResult", result).put("createdAt", time(now)).also { store.words += it }
                Exchange.ok(saved)
            }
            on("DELETE", "/ai/learning/words/{}") ->
                if (store.words.removeIf { it.getString("id") == segment(3) }) Exchange.ok(JSONObject().put("id", segment(3)).put("removed", true)) else Exchange.fail(404, "WORD_UNKNOWN", "单词不存在")
            on("POST", "/ai/learning/translate") -> {
                val text = body.optString("text").trim()
                if (text.isEmpty() || text.length > 120) return invalid("请输入 1–120 个字符")
                val entry = LearningWords.lookup(text) ?: return Exchange.fail(404, "WORD_NOT_FOUND", "词典里没有“$text”，请换一个单词")
                Exchange.ok(LearningWords.card(entry, body.optString("requestId")))
            }
            on("GET", "/ai/learning/v1/history") -> {
                val limit = query("limit")?.toIntOrNull()?.coerceIn(1, 50) ?: 20
                val cursor = query("cursor")?.let { it.removePrefix("c").toLongOrNull() ?: return invalid("Invalid cursor") } ?: Long.MAX_VALUE
                val after = store.history.filter { it.getLong("sequence") < cursor }
                val page = after.take(limit)
                Exchange.ok(JSONObject().put("rows", JSONArray(page)).put("nextCursor", if (after.size > limit) "c" + page.last().getLong("sequence") else JSONObject.NULL))
            }
            on("DELETE", "/ai/learning/v1/history") -> {
                store.history.clear()
                store.sentences.values.forEach { if (it.getString("state") == "SUCCEEDED") it.put("state", "REMOVED").remove("record") }
                Exchange.ok(JSONObject().put("cleared", true))
            }
            on("DELETE", "/ai/learning/v1/history/{}") -> {
                val row = store.history.firstOrNull { it.getString("id") == segment(4) } ?: return Exchange.fail(404, "HISTORY_UNKNOWN", "记录不存在")
                store.history.remove(row)
                store.sentences[row.optString("requestId")]?.put("state", "REMOVED")?.remove("record")
                Exchange.ok(JSONObject().put("id", row.getString("id")).put("removed", true))
            }
            on("GET", "/ai/learning/v1/sentences/{}") -> Exchange.ok(store.sentences[segment(3)] ?: JSONObject().put("state", "UNKNOWN"))
            on("POST", "/ai/learning/v1/sentences") -> sentence(ex, store, now)
            on("GET", "/ai/learning/scenarios") -> Exchange.ok(JSONObject().put("rows", JSONArray(scenarios.map(::row))))
            on("POST", "/ai/learning/sessions") -> {
                sessions.values.firstOrNull { it.accountId == accountId && it.requestId == body.optString("requestId") }?.let { return Exchange.ok(it.reply) }
                val scenario = scenarios.firstOrNull { it.id == body.optString("scenarioId") } ?: return Exchange.fail(404, "SCENARIO_UNKNOWN", "情景不存在")
                if (body.optInt("scenarioVersion") != 1) return Exchange.fail(409, "SCENARIO_CHANGED", "情景已更新，请重新加载")
                val id = UUID.randomUUID().toString()
                val reply = JSONObject().put("requestId", body.optString("requestId")).put("sessionId", id).put("scenarioId", scenario.id).put("scenarioVersion", 1)
                    .put("revision", 1).put("stageId", scenario.stages[0].id).put("expiresAt", time(now + SESSION_MILLIS))
                    .put("opening", JSONObject().put("en", scenario.openingEn).put("zh", scenario.openingZh))
                sessions[id] = Session(id, accountId, body.optString("requestId"), scenario, now + SESSION_MILLIS, reply)
                Exchange.ok(reply)
            }
            on("POST", "/ai/learning/sessions/{}/turns") -> turn(ex, accountId, store, now)
            on("DELETE", "/ai/learning/sessions/{}") -> {
                val session = sessions[segment(3)]?.takeIf { it.accountId == accountId } ?: return Exchange.fail(404, "LEARNING_SESSION_EXPIRED", "情景会话已过期，请重试")
                if (session.closed) return Exchange.fail(409, "LEARNING_SESSION_CLOSED", "本次练习已结束，可以重新开始")
                session.closed = true
                Exchange.ok(JSONObject().put("sessionId", session.id).put("turns", session.turns.size).put("goals", session.done.size))
            }
            on("POST", "/ai/learning/realtime/sessions") -> {
                val languages = listOf(body.optString("sourceLanguage"), body.optString("targetLanguage"))
                if (languages.any { it !in listOf("zh", "en") } || languages[0] == languages[1]) return invalid("实时练习语言无效")
                val session = Live(UUID.randomUUID().toString(), UUID.randomUUID().toString(), now + 60_000)
                live[session.id] = session
                val format = { rate: Int -> JSONObject().put("sampleRate", rate).put("encoding", "pcm_s16le").put("channels", 1) }
                Exchange.ok(JSONObject().put("sessionId", session.id).put("ticket", session.ticket).put("webSocketUrl", "ai/learning/realtime/${session.id}/socket")
                    .put("inputFormat", format(16000)).put("outputFormat", format(24000)).put("expiresAt", time(session.expires)))
            }
            else -> null
        }
    }

    /** A sentence: typed text, or speech to recognise; translated into the other language and kept in the history. */
    private fun sentence(ex: Exchange, store: Store, now: Long): MockResponse = with(ex) {
        val requestId = body.optString("requestId")
        if (!requestId.matches(Regex("[0-9a-fA-F-]{36}")) || body.keySet().any { it !in setOf("requestId", "text", "audio") }) return invalid("Unexpected request fields")
        store.sentences[requestId]?.takeIf { it.getString("state") == "SUCCEEDED" }?.let { return Exchange.ok(it.getJSONObject("record")) }
        val text = input(ex) ?: return invalid("请输入 1–1000 个字符")
        if (text.isEmpty()) {
            store.sentences[requestId] = JSONObject().put("state", "FAILED")
            return Exchange.fail(422, "NO_SPEECH", "没有录到清晰语音，请重新开始练习")
        }
        val target = if (LearningWords.chinese(text)) "en" else "zh"
        val dialogue = JSONObject().put("requestId", requestId).put("transcript", text).put("sourceLanguage", if (target == "en") "zh" else "en")
            .put("translation", JSONObject().put("text", LearningWords.translate(text)).put("targetLanguage", target)).put("createdAt", time(now))
        remember(store, JSONObject(dialogue.toString()).put("kind", "sentence"))
        val record = JSONObject().put("dialogue", dialogue)
        store.sentences[requestId] = JSONObject().put("state", "SUCCEEDED").put("record", record)
        Exchange.ok(record)
    }

    /** A scenario turn at the session's revision: the partner answers the stage whose goal the input reaches. */
    private fun turn(ex: Exchange, accountId: String, store: Store, now: Long): MockResponse = with(ex) {
        val session = sessions[segment(3)]?.takeIf { it.accountId == accountId } ?: return Exchange.fail(404, "LEARNING_SESSION_EXPIRED", "情景会话已过期，请重试")
        session.turns[body.optString("requestId")]?.let { return Exchange.ok(it) }
        if (body.keySet().any { it !in setOf("requestId", "text", "audio", "expectedRevision") }) return invalid("Unexpected request fields")
        if (session.closed) return Exchange.fail(409, "LEARNING_SESSION_CLOSED", "本次练习已结束，可以重新开始")
        if (session.expires < now) return Exchange.fail(404, "LEARNING_SESSION_EXPIRED", "情景会话已过期，请重试")
        if (body.optInt("expectedRevision") != session.revision) return Exchange.fail(409, "LEARNING_REVISION_CONFLICT", "练习轮次不匹配，请恢复上一条结果")
        val text = input(ex) ?: return invalid("请输入 1–1000 个字符")
        if (text.isEmpty()) return Exchange.fail(422, "NO_SPEECH", "没有录到清晰语音，请重新开始练习")
        val stage = session.scenario.stages[session.stage]
        val keyword = stage.keywords.firstOrNull { text.contains(it, ignoreCase = true) }
        val (en, zh) = if (keyword != null) {
            session.done += stage.goal
            session.stage = minOf(session.stage + 1, session.scenario.stages.lastIndex)
            stage.en.replace("{0}", keyword) to stage.zh.replace("{0}", keyword)
        } else "Sorry, I didn't catch \"$text\". You could say: \"${stage.expressions[0]}\"" to "抱歉，我没听懂“$text”。你可以说：“${stage.expressions[0]}”"
        session.revision++
        val reply = JSONObject().put("requestId", body.optString("requestId")).put("sessionId", session.id).put("revision", session.revision)
            .put("stageId", session.scenario.stages[session.stage].id).put("goalProgress", JSONArray(listOfNotNull(stage.goal.takeIf { keyword != null })))
            .put("transcript", text).put("assistant", JSONObject().put("en", en).put("zh", zh))
            .put("suggestion", session.scenario.stages[session.stage].expressions[0]).put("completed", session.done.size == session.scenario.stages.size)
        session.turns[body.optString("requestId")] = reply
        remember(store, JSONObject().put("kind", "scenario").put("requestId", body.optString("requestId")).put("transcript", text)
            .put("translation", JSONObject().put("text", en).put("targetLanguage", "en")).put("createdAt", time(now)))
        Exchange.ok(reply)
    }

    /** The input's text: typed, or read from speech ("" when none is heard); null when the input is out of bounds. */
    private fun input(ex: Exchange): String? = with(ex) {
        if (body.has("audio")) {
            val pcm = runCatching { Base64.getDecoder().decode(body.getString("audio")) }.getOrNull() ?: return null
            if (pcm.size !in 6400..960000) null else Assistant.transcript(pcm)
        } else body.optString("text").trim().takeIf { it.length in 1..1000 }
    }

    private fun remember(store: Store, row: JSONObject) {
        store.history.add(0, row.put("id", UUID.randomUUID().toString()).put("sequence", ++store.sequence))
    }

    private fun row(scenario: Scenario) = JSONObject().put("id", scenario.id).put("version", 1).put("title", scenario.title).put("description", scenario.description)
        .put("userRole", scenario.userRole).put("aiRole", scenario.aiRole)
        .put("stages", JSONArray(scenario.stages.map { JSONObject().put("id", it.id).put("title", it.title).put("expressions", JSONArray(it.expressions)) }))
        .put("goals", JSONArray(scenario.stages.map { JSONObject().put("id", it.goal).put("title", it.goalTitle) }))

    private fun invalid(message: String) = Exchange.fail(400, "INVALID_INPUT", message)

    private fun time(millis: Long) = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(millis))
}
