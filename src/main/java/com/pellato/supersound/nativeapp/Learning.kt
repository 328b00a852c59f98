/*
 * Keeps the observable state of a learning screen (saved words, scenarios, history, a dictionary
 * card, scenario sessions, sentence translations and a hands-free voice loop) and drives it
 * through the injected host, which performs requests, timers, speech and audio capture. Requests
 * go through call, which drops replies whose generation or account no longer match. Each feature
 * also keeps its own epoch counter, so a newer action or a pause makes older callbacks and timers
 * ignore themselves. Sentence, turn and session-start writes share one Pending slot: mutate fills
 * it, retryPending and post send it, and accept validates and applies the reply. Nothing new is
 * sent until that write is accepted or discarded. The voice loop runs beginRecord, SentenceVAD
 * detection, finishRecord, sendInput, accept, speak and nextListen, then back to beginRecord, and
 * pauseContinuous breaks it at any step.
 */
package com.pellato.supersound.nativeapp

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.net.URLEncoder
import java.util.UUID
import org.json.JSONObject

// 学习页面协调器：Android 能力通过 LearningHost 注入。
class Learning(private val host: LearningHost) {
    /**
     * This class never reads or changes section, so its meaning lies with callers.
     */
    var section by mutableStateOf(0)
    /**
     * error and notice each hold one message, and a newer one overwrites the older; several
     * actions clear error before they start.
     */
    var error by mutableStateOf(""); private set
    var notice by mutableStateOf(""); private set
    /**
     * busy is set by retryPending and endScenario and cleared by accept, failure, the end handlers
     * and reset; while it is true, send, startScenario, retryPending, startContinuous, beginRecord
     * and discardPending return early.
     */
    var busy by mutableStateOf(false); private set
    var loading by mutableStateOf(false); private set
    var historyLoading by mutableStateOf(false); private set
    /**
     * Saved word rows; wordSaved compares the headwordEn inside each row's dictionaryResult.
     */
    var words by mutableStateOf(listOf<JSONObject>()); private set
    var scenarios by mutableStateOf(listOf<JSONObject>()); private set
    var history by mutableStateOf(listOf<JSONObject>()); private set
    /**
     * Sentence translation records; a record with an existing requestId replaces the old one and
     * moves to the end.
     */
    var lines by mutableStateOf(listOf<JSONObject>()); private set
    /**
     * Turn results of the current session; cleared when a session starts, and its size is the
     * round count in the summary.
     */
    var scenarioLines by mutableStateOf(listOf<JSONObject>()); private set
    var card by mutableStateOf<JSONObject?>(null); private set
    /**
     * False after closeCard, so a late lookup reply is dropped.
     */
    var wordPresented by mutableStateOf(false); private set
    var wordQuery by mutableStateOf(""); private set
    var wordLoading by mutableStateOf(false); private set
    var wordError by mutableStateOf(""); private set
    var selected by mutableStateOf<JSONObject?>(null); private set
    /**
     * Active session; after each turn it is rebuilt with the reply's revision and stageId, which
     * the next turn sends as expectedRevision.
     */
    var session by mutableStateOf<JSONObject?>(null); private set
    var lastTurn by mutableStateOf<JSONObject?>(null); private set
    var recording by mutableStateOf(false); private set
    /**
     * True only when a manual recording hit the 30-second cap and its bytes wait in clip for
     * finishRecord.
     */
    var clipReady by mutableStateOf(false); private set
    var autoSpeak by mutableStateOf(true)
    var continuous by mutableStateOf(false); private set
    val continuousPaused: Boolean get() = !continuous
    var continuousStatus by mutableStateOf("已暂停"); private set
    /**
     * Empty when there is no further history page.
     */
    var nextCursor by mutableStateOf(""); private set
    /**
     * True from mutate until accept, discardPending, endScenario or reset; backScenario refuses
     * while it is set.
     */
    var canRetry by mutableStateOf(false); private set
    var summary by mutableStateOf(""); private set
    /**
     * Union of the goal ids reported across all turns of the session.
     */
    var completedGoals by mutableStateOf(setOf<String>()); private set

    /**
     * Account the state belongs to; scope compares it with host.identity.
     */
    private var owner = host.identity
    /**
     * Only reset increments generation; requests, speech, capture and expiry timers record it and
     * give up once it has moved.
     */
    private var generation = 0L
    /**
     * Each list load takes a new epoch value, and saves and deletes also bump it, so an older load
     * reply cannot overwrite newer data.
     */
    private var wordsEpoch = 0L
    private var historyEpoch = 0L
    /**
     * While a save or delete runs, loads are skipped and late load replies are ignored.
     */
    private var wordsMutating = false
    private var historyMutating = false
    /**
     * Bumped by every start, pause and interrupt; delayed restarts in nextListen and loop
     * continuation in speak proceed only with the value they recorded.
     */
    private var loopEpoch = 0L
    /**
     * False between suspend and resume; speech, capture and loop callbacks all check it.
     */
    private var foreground = true
    private var wordEpoch = 0L
    /**
     * expires is an absolute host.now() timestamp in milliseconds.
     */
    private data class CachedWord(val value: JSONObject, val expires: Long)
    /**
     * The third argument makes the map access-ordered, so reads move an entry to the end and the
     * first key is the least recently used.
     */
    private val cache = LinkedHashMap<String, CachedWord>(16, .75f, true)
    /**
     * live is the session snapshot at send time, null for sentences and session starts; voice is
     * speechEpoch at the last retry, used by accept to decide on auto speech.
     */
    private data class Pending(val path: String, val body: JSONObject, val live: JSONObject?, val scenario: JSONObject?, val voice: Long, val submitted: () -> Unit)
    private var pending: Pending? = null
    /**
     * Whether the current pending body may have reached the server; retryPending queries the
     * sentence status instead of reposting when it is set.
     */
    private var sent = false
    /**
     * Bumped by every speak, stopSpeech and finished utterance, so speech callbacks holding an
     * older value do nothing.
     */
    private var speechEpoch = 0L
    private var captureEpoch = 0L
    /**
     * Runs right before each utterance, ahead of host.pausePlayback.
     */
    var beforeSpeak: () -> Unit = {}
    private var clip = byteArrayOf()
    /**
     * Replaced on each beginRecord so detection starts from a clean state.
     */
    private var vad = SentenceVAD()
    // Android 默认入口：用 Api 和 AudioCoordinator 组装原生宿主。
    constructor(context: Context, api: Api, audio: AudioCoordinator) : this(
        NativeLearningHost(context, api, audio),
    )

    // 通过序列化往返得到独立的深拷贝。
    private fun copy(value: JSONObject): JSONObject =
        JSONObject(value.toString())

    /**
     * Used as the requestId of each write; replies are checked against it.
     */
    private fun id(): String = UUID.randomUUID().toString()

    // The list endpoints answer {rows: [...]}.
    private fun rows(value: JSONObject): List<JSONObject> =
        value.optJSONArray("rows")?.let { rows -> (0 until rows.length()).map(rows::getJSONObject) }.orEmpty()
    // 每次操作前都重新同步身份，账号变化时先清空状态。
    private fun authenticated(): Boolean {
        // scope runs first, so an account switch resets the state before signedIn is checked.
        scope()
        if (host.signedIn) return true
        error = "请先登录"
        return false
    }
    /**
     * On an identity change, reset bumps generation and clears everything, so replies meant for
     * the old account fail valid; only then does owner take the new identity.
     */
    fun scope() {
        if (owner != host.identity) { reset(); owner = host.identity }
    }

    // 响应只在当前代际和账号仍匹配时提交，防止 reset 后旧账号复活。
    private fun valid(ticket: Long, identity: String) =
        ticket == generation && identity == host.identity && identity == owner

    // 所有请求都经过统一回程，结果绑定发起时的代际和账号。
    private fun call(
        path: String,
        method: String = "GET",
        body: JSONObject? = null,
        done: (JSONObject) -> Unit,
        failed: (LearningFailure) -> Unit = { error = it.message },
    ) {
        // Ticket and identity are recorded now, then compared again when the reply arrives.
        val ticket = generation
        val identity = owner
        host.request(
            "/ai/learning$path", method,
            body?.let(LearningPolicy::requestBody),
            { response -> if (valid(ticket, identity)) try { done(response) } catch (e: Exception) {
                // An exception thrown by done, such as a failed require or a missing JSON key,
                // becomes a failure carrying its message, so a malformed reply reaches the failed
                // handler instead of escaping; transport failures take the next branch, where the
                // message is mapped through userFacingFailure.
                failed(LearningFailure(message = e.message ?: "服务响应格式不正确，请重试"))
            } },
            { failure -> if (valid(ticket, identity)) failed(failure.copy(message = LearningPolicy.userFacingFailure(failure.message))) },
        )
    }
// 只读取服务端列表，不在加载失败时展示伪样例。
    fun loadWords() {
        // Loads are skipped while a save or delete runs, so they cannot race with it.
        if (!authenticated() || wordsMutating) return
        val ticket = ++wordsEpoch
        call("/words", done = { if (ticket == wordsEpoch && !wordsMutating) words = rows(it) })
    }

// 只读取服务端列表，不在加载失败时展示伪样例。
    fun loadScenarios() {
        if (!authenticated() || loading) return
        loading = true
        // loading is cleared on both paths; a reply dropped after reset needs no clearing because
        // reset already cleared it.
        call("/scenarios", done = { scenarios = rows(it); loading = false }) { loading = false; error = it.message }
    }

    fun loadHistory(more: Boolean = false) {
        // historyLoading is set here and cleared only by the current ticket, a delete or reset.
        if (!authenticated() || historyLoading || historyMutating) return
        val ticket = ++historyEpoch
        historyLoading = true
        // more with a blank cursor reloads the first page instead of appending.
        val paged = more && nextCursor.isNotBlank()
        // For example, cursor "a b" becomes "&cursor=a+b".
        val path = "/v1/history?limit=20" + if (paged) "&cursor=${URLEncoder.encode(nextCursor, "UTF-8")}" else ""
        // Pages are merged by id with the first copy kept; org.json's optString yields the text
        // "null" for a JSON null cursor, which is mapped to empty.
        call(path, done = { response ->
            if (ticket != historyEpoch || historyMutating) return@call
            history = ((if (paged) history else emptyList()) + rows(response)).distinctBy { it.optString("id") }
            nextCursor = response.optString("nextCursor").takeIf { it != "null" }.orEmpty()
            historyLoading = false
        }, failed = { if (ticket == historyEpoch) { historyLoading = false; error = it.message } })
    }

    fun openHistory() { pauseContinuous(); loadHistory() }

    fun closeHistory() { pauseContinuous() }

    /**
     * null means delete the whole history.
     */
    fun clearHistory() { removeHistory(null) }

    fun removeHistory(id: String?) {
        if (!authenticated() || historyMutating) return
        // Bumping the epoch makes an in-flight load reply drop itself, so historyLoading is
        // cleared here or it would stay stuck.
        historyMutating = true; historyEpoch++; historyLoading = false
        // null gives "/v1/history"; id "h1" gives "/v1/history/h1".
        val endpoint = "/v1/history" + if (id == null) "" else "/$id"
        // The local list is updated without reloading, and deleting everything also forgets the
        // cursor.
        call(endpoint, "DELETE", done = {
            history = if (id == null) emptyList() else history.filterNot { it.optString("id") == id }
            if (id == null) nextCursor = ""
            historyMutating = false
        }, failed = { historyMutating = false; error = it.message })
    }

    // 词典结果缓存 30 分钟，最多保留 128 条，按最近访问淘汰。
    private fun remember(query: String, value: JSONObject) {
        // The expiry is host.now() plus 1,800,000 ms, and the stored value is a copy, so later
        // edits to the caller's object do not reach the cache.
        cache[query] = CachedWord(copy(value), host.now() + 1800000L)
        // Inserting a 129th entry evicts the entry read or written longest ago.
        while (cache.size > 128) cache.remove(cache.keys.first())
    }

    /**
     * Shows a saved result without a request, bumping wordEpoch so any in-flight lookup reply is
     * dropped.
     */
    fun openSavedCard(value: JSONObject) {
        pauseContinuous()
        wordEpoch++
        wordQuery = value.optString("headwordEn")
        wordPresented = true; wordLoading = false; wordError = ""
        card = copy(value)
        // The card is cached under its headwordEn, so a later lookup of that exact text is served
        // locally.
        remember(wordQuery, value)
    }

    fun lookup(text: String, force: Boolean = false) {
        if (!authenticated()) return
        val query = text.trim()
        // The length is counted after trimming, so "  " is rejected.
        if (query.isBlank() || query.length > 120) { error = "请输入 1–120 个字符"; return }
        // A repeated tap on the same query while it loads is ignored unless forced.
        if (wordPresented && wordQuery == query && wordLoading && !force) return
        pauseContinuous()
        val ticket = ++wordEpoch
        wordQuery = query; wordPresented = true; wordError = ""; card = null
        // force always goes to the network; expired entries stay in the map until overwritten or
        // evicted.
        cache[query]?.takeIf { !force && it.expires > host.now() }?.let {
            wordLoading = false; card = copy(it.value); return
        }
        wordLoading = true
        val requestId = id()
        // The server has to echo requestId for the reply to be accepted.
        val body = JSONObject().put("requestId", requestId).put("text", query).put("sourceLanguage", "auto")
        // A superseded or closed lookup drops its reply; if the require fails, call's catch sends
        // its message to wordError.
        call("/translate", "POST", body, done = { response ->
            if (ticket != wordEpoch || !wordPresented) return@call
            require(response.optString("requestId") == requestId && response.optString("headwordEn").isNotBlank() && response.optString("meaningZh").isNotBlank())
            { "词典结果未确认，请重试" }
            remember(query, response); card = response; wordLoading = false
        }, failed = { if (ticket == wordEpoch && wordPresented) { wordLoading = false; wordError = it.message } })
    }

    /**
     * The epoch bump makes an in-flight lookup reply drop itself.
     */
    fun closeCard() {
        wordEpoch++; wordPresented = false; wordLoading = false; wordError = ""; card = null
        stopSpeech()
    }

    /**
     * The comparison ignores case, so "Apple" matches a saved "apple"; rows without a
     * dictionaryResult never match.
     */
    fun wordSaved(word: JSONObject) =
        words.any { it.optJSONObject("dictionaryResult")?.optString("headwordEn")?.equals(word.optString("headwordEn"), ignoreCase = true) == true }

    fun saveWord() {
        val value = card ?: return
        if (!authenticated() || wordsMutating || wordSaved(value)) return
        // Bumping wordsEpoch discards the reply of any loadWords still in flight.
        wordsMutating = true; wordsEpoch++
        val body = JSONObject().put("dictionaryResult", value)
        // A row with the same id is replaced and the saved row goes to the end; failures show on
        // the card through wordError.
        call("/words", "POST", body, done = { saved ->
            words = words.filterNot { it.optString("id") == saved.optString("id") } + saved
            wordsMutating = false; notice = "已保留到我的单词"
        }, failed = { wordsMutating = false; wordError = it.message })
    }

    fun removeWord(id: String) {
        if (!authenticated() || wordsMutating) return
        // Same guard as saveWord: one word mutation at a time, and any load in flight is
        // invalidated.
        wordsMutating = true; wordsEpoch++
        call("/words/$id", "DELETE", done = {
            words = words.filterNot { it.optString("id") == id }
            wordsMutating = false
        }, failed = { wordsMutating = false; error = it.message })
    }

    /**
     * Clears the last turn and summary but leaves any session untouched.
     */
    fun choose(value: JSONObject) {
        pauseContinuous()
        selected = copy(value)
        lastTurn = null; summary = ""
    }

    fun startScenario() {
        val scenario = selected ?: return
        if (!authenticated() || busy) return
        // A pending session start is retried, while any other pending write blocks with an error.
        pending?.let { item ->
            if (item.path == "/sessions") retryPending() else error = "请先恢复上一条结果"
            return
        }
        // getString and getInt throw when the scenario lacks id or version.
        val body = JSONObject().put("requestId", id()).put("scenarioId", scenario.getString("id"))
            .put("scenarioVersion", scenario.getInt("version"))
        // live is null, which sends accept down the session-start branch, and the scenario copy is
        // what the reply is validated against.
        mutate("/sessions", body, null, copy(scenario))
    }

    /**
     * Returns after pausing the loop when there is no session.
     */
    fun endScenario(closed: () -> Unit = {}) {
        if (busy) return
        pauseContinuous()
        val active = session ?: return
        busy = true
        // With 3 turns and 2 goals the summary reports 3 rounds and 2 goals, prefixed by an expiry
        // line when the server said the session was already closed.
        fun ended(expired: Boolean) {
            busy = false
            summary = (if (expired) "会话已到期，已结束本次练习。\n" else "") + "本次完成 ${scenarioLines.size} 轮对话 · 达成 ${completedGoals.size} 个目标"
            session = null; pending = null; canRetry = false; closed()
        }
        // A closedSession failure still ends the session locally; other failures keep it and show
        // the error.
        call("/sessions/${active.getString("sessionId")}", "DELETE", done = { ended(false) }, failed = {
            if (LearningPolicy.closedSession(it.status, it.code)) ended(true) else { busy = false; error = it.message }
        })
    }

    fun backScenario() {
        // A session cannot be left while a write is in flight or unconfirmed, nor while it is
        // still open.
        if (busy || canRetry) { error = "请先等待或恢复当前练习结果"; return }
        if (session != null) { error = "请先结束当前练习"; return }
        pauseContinuous()
        selected = null; lastTurn = null; summary = ""
    }

    fun send(text: String, submitted: () -> Unit = {}) {
        if (!authenticated() || busy) return
        pauseContinuous()
        val value = text.trim()
        // The length is counted after trimming and must be 1–1000.
        if (value.isBlank() || value.length > 1000) { error = "请输入 1–1000 个字符"; return }
        val body = JSONObject().put("text", value)
        sendInput(body, submitted)
    }

    private fun sendInput(input: JSONObject, submitted: () -> Unit = {}) {
        // Only one unconfirmed write may exist at a time.
        if (pending != null) { error = "上一句结果尚未确认，请先重试"; return }
        val activeSession = session?.let(::copy)
        val activeScenario = selected?.let(::copy)
        input.put("requestId", id())
        // expectedRevision ties the turn to the session revision seen at send time.
        activeSession?.let { input.put("expectedRevision", it.getInt("revision")) }
        // With session "s1" the path is "/sessions/s1/turns"; without a session the text goes to
        // "/v1/sentences".
        val path = activeSession?.let { "/sessions/${it.getString("sessionId")}/turns" } ?: "/v1/sentences"
        mutate(path, input, activeSession, activeScenario, submitted)
    }

    private fun mutate(path: String, body: JSONObject, live: JSONObject?, scenario: JSONObject?, submitted: () -> Unit = {}) {
        if (pending != null) return
        // The body is copied, voice records the current speechEpoch, and the first attempt starts
        // at once.
        pending = Pending(path, copy(body), live, scenario, speechEpoch, submitted); sent = false; canRetry = true; retryPending()
    }

    fun retryPending() {
        if (!authenticated() || busy) return
        // voice is refreshed on each retry, so auto speech compares against the speech state at
        // the latest attempt.
        val item = pending?.copy(voice = speechEpoch) ?: return
        pending = item; busy = true; error = ""
        // A first attempt, or any non-sentence write, is posted directly; only a sentence that may
        // already be stored has its status checked.
        if (!sent || item.path != "/v1/sentences") return post(item)
        // 句子可能已提交：先查询服务端状态，再决定恢复还是重发。
        call("/v1/sentences/${item.body.getString("requestId")}", done = { status ->
            when (status.optString("state")) {
                "SUCCEEDED" -> accept(item, status.getJSONObject("record"))
                "EXPIRED", "UNKNOWN", "REMOVED" -> failure("上一句未取得可恢复结果，请确认后重新输入")
                "FAILED" -> {
                    // FAILED means no record exists under the old requestId, so the body is
                    // reposted under a new one; pending is replaced first so accept's identity
                    // check matches the new item.
                    val draft = copy(item.body).put("requestId", id())
                    pending = item.copy(body = draft); post(pending!!)
                }
                "IN_FLIGHT" -> failure("上一句仍在处理中，请稍后重试")
                else -> failure("上一句状态未确认，请稍后重试")
            }
        }, failed = { failure(it.message) })
    }

    private fun post(item: Pending) {
        // sent is set before the request; a failure the policy marks as rejected before commit
        // clears it, so the next retry posts directly.
        sent = true; call(item.path, "POST", item.body, done = { accept(item, it) }, failed = {
            if (LearningPolicy.rejectedBeforeCommit(it.status, it.code, it.message)) sent = false
            failure(it.message)
        })
    }

    /**
     * pending and canRetry are kept so retryPending can send again.
     */
    private fun failure(message: String) { busy = false; error = message; pauseContinuous() }

    private fun accept(item: Pending, result: JSONObject) {
        // A reply for a pending item that was replaced, discarded or reset is ignored.
        if (pending !== item) return
        val audioLanguage: String
        val spoken: String
        var shouldEnd = false
        val live = item.live
        if (item.path == "/sessions") {
            val scenario = checkNotNull(item.scenario) { "Missing scenario" }
            // LearningPolicy.session throws when the reply does not fit the request or scenario,
            // which makes the write fail.
            LearningPolicy.session(result, item.body.getString("requestId"), scenario)
            require(result.optString("expiresAt").isBlank() ||
                LearningPolicy.expiryMillis(result.getString("expiresAt")) > host.now())
            session = copy(result)
            scenarioLines = emptyList(); lastTurn = null; completedGoals = emptySet(); summary = ""
            spoken = result.optJSONObject("opening")?.optString("en").orEmpty()
            val expires = result.optString("expiresAt")
            if (expires.isNotBlank()) {
                // An unparseable expiry counts as 0, so the require below fails.
                val remaining = try { LearningPolicy.expiryMillis(expires) - host.now() } catch (e: Exception) { 0L }
                require(remaining > 0) { "情景会话已过期，请重试" }
                val sessionId = result.getString("sessionId")
                // If the session expires in 600,000 ms, the notice appears after 10 minutes, but
                // only when the generation and session id still match; the session is not ended.
                val ticket = generation
                host.later(remaining) { if (ticket == generation && session?.optString("sessionId") == sessionId) {
                    pauseContinuous(); notice = "本次练习已到期，请结束后重新开始"
                } }
            }
            audioLanguage = "en"
        } else if (live != null) {
            val requestId = item.body.getString("requestId")
            val scenario = checkNotNull(item.scenario) { "Missing scenario" }
            LearningPolicy.turn(result, requestId, live, scenario)
            lastTurn = result
            // The new session starts from the snapshot taken at send time, then takes the reply's
            // revision and stageId.
            session = copy(live).put("revision", result.getInt("revision")).put("stageId", result.getString("stageId"))
            val progress = result.getJSONArray("goalProgress")
            // Goal ids from every turn accumulate; repeats collapse in the set.
            completedGoals = completedGoals + (0 until progress.length()).map { progress.getString(it) }
            scenarioLines = scenarioLines + result
            spoken = result.optJSONObject("assistant")?.optString("en").orEmpty()
            // A completed turn stops the voice loop below.
            shouldEnd = result.optBoolean("completed")
            audioLanguage = "en"
        } else {
            val record = LearningPolicy.sentence(result, item.body.getString("requestId"))
            val translation = record.getJSONObject("translation")
            audioLanguage = translation.optString("targetLanguage")
            // The translation's target language is the speech language and must be en or zh.
            require(audioLanguage in setOf("en", "zh")) { "翻译语言返回异常，请重试" }
            // A reply for an existing requestId replaces that record.
            lines = lines.filterNot { it.optString("requestId") == record.optString("requestId") } + record
            spoken = translation.getString("text")
        }
        // submitted runs only after the state has been applied.
        busy = false; pending = null; canRetry = false; error = ""; item.submitted()
        // A completed scenario stops the loop and is spoken once, without resuming listening.
        if (shouldEnd && continuous) {
            pauseContinuous(); notice = "情景练习已完成"; if (autoSpeak && foreground) speak(spoken, audioLanguage, false)
        } else if (continuous && foreground) {
            // Inside the loop the reply is spoken and listening resumes when speech ends, or
            // resumes at once when autoSpeak is off; outside the loop it is spoken only if
            // speechEpoch still equals item.voice, so any speak or stop since the retry suppresses
            // it.
            if (autoSpeak) speak(spoken, audioLanguage, true) else nextListen(loopEpoch)
        }
        else if (autoSpeak && foreground && item.voice == speechEpoch) speak(spoken, audioLanguage)
    }

    fun discardFailed() { discardPending() }

    fun discardPending() {
        if (busy) return
        // Refused while busy; afterwards a new input may be sent.
        pauseContinuous(); pending = null; canRetry = false; sent = false; error = ""
    }

    fun startContinuous() {
        if (!authenticated() || !foreground || busy || recording) return
        if (pending != null) { error = "上一句结果尚未确认，请先重试"; return }
        // Pausing first cancels any capture or speech and bumps loopEpoch before the loop is
        // marked active.
        pauseContinuous(); continuous = true; loopEpoch++; error = ""; notice = ""
        beginRecord()
    }

    fun pauseContinuous() {
        // Bumping loopEpoch voids scheduled restarts; cancelRecord and stopSpeech bump their own
        // epochs as well.
        continuous = false; loopEpoch++; continuousStatus = "已暂停"
        cancelRecord(); stopSpeech()
    }

    fun endContinuous() { pauseContinuous() }

    /**
     * Cuts off speech or recording and starts listening again after the delay, with continuous
     * still true.
     */
    fun interruptContinuous() {
        if (!continuous || busy) return
        stopSpeech(); cancelRecord(); loopEpoch++; nextListen(loopEpoch)
    }

    private fun nextListen(ticket: Long) {
        continuousStatus = "准备继续聆听"
        // Every condition is checked again when the 350 ms delay ends.
        host.later(350L) {
            if (continuous && foreground && loopEpoch == ticket && !busy && pending == null &&
                owner == host.identity) beginRecord()
        }
    }

    private fun validSpeech(ticket: Long, account: String, speech: Long) =
        foreground && valid(ticket, account) && speechEpoch == speech

    fun speak(text: String, language: String = "en", continueLoop: Boolean = false) {
        // With nothing to say, or in the background, the loop still continues when asked.
        if (text.isBlank() || !foreground) { if (continueLoop) nextListen(loopEpoch); return }
        // A standalone speak stops the loop; loop speech keeps continuous but stops the microphone
        // and any previous utterance.
        if (!continueLoop) pauseContinuous() else { cancelRecord(); stopSpeech() }
        beforeSpeak(); host.pausePlayback()
        val ticket = ++speechEpoch; val token = loopEpoch; val account = owner; val currentGeneration = generation
        continuousStatus = "正在朗读"
        // If the same utterance is still current after 90,000 ms, the loop pauses with an error; a
        // finished utterance bumps speechEpoch, which turns this check into a no-op.
        host.later(90000L) {
            if (validSpeech(currentGeneration, account, ticket)) {
                error = "朗读等待超时，请检查系统语音引擎后继续"; pauseContinuous()
            }
        }
        // The arguments are a validity predicate, a completion callback and an error callback.
        host.speak(text, language, { validSpeech(currentGeneration, account, ticket) }, {
            if (validSpeech(currentGeneration, account, ticket)) {
                // The bump retires the watchdog and any later duplicate completion.
                speechEpoch += 1
                // Listening resumes only if the loop is still the one that started this utterance.
                if (continueLoop && continuous && loopEpoch == token) nextListen(token) else continuousStatus = "已暂停"
            }
        }) { message ->
            if (validSpeech(currentGeneration, account, ticket)) { error = message; pauseContinuous() }
        }
    }

    private fun stopSpeech() {
        // The epoch is bumped before stopping, so callbacks for the stopped utterance are ignored.
        speechEpoch += 1
        host.stopSpeech()
    }

    private fun validCapture(ticket: Long, account: String, capture: Long) =
        foreground && valid(ticket, account) && captureEpoch == capture

    fun beginRecord() {
        if (!authenticated() || !foreground || busy || recording || pending != null) return
        // Any earlier capture and speech are cancelled, bumping both epochs.
        cancelRecord(); stopSpeech(); error = ""; notice = ""
        val currentGeneration = generation; val account = owner; val capture = ++captureEpoch
        // loop is fixed at start: a manual recording ignores VAD and waits for finishRecord or the
        // 30-second cap.
        val loop = continuous; vad = SentenceVAD(); continuousStatus = "正在准备麦克风"
        host.startCapture({ validCapture(currentGeneration, account, capture) }, {
            // recording becomes true only once the host reports that capture started.
            if (validCapture(currentGeneration, account, capture)) { recording = true; continuousStatus = "正在听你说" }
        }, { data ->
            if (!validCapture(currentGeneration, account, capture) || !recording || !loop) return@startCapture
            // A detected sentence is sent at once; a quiet result stops the loop with a notice.
            when (vad.feed(data, data.size)) {
                SentenceVAD.Result.SENTENCE -> finishRecord()
                SentenceVAD.Result.QUIET -> { pauseContinuous(); notice = "没有听到清晰语音，点击继续练习再试一次" }
                else -> Unit
            }
        }) { message ->
            if (validCapture(currentGeneration, account, capture)) { error = message; pauseContinuous() }
        }
        // 录音最长 30 秒。
        host.later(30000L) {
            if (validCapture(currentGeneration, account, capture) && recording) {
                if (loop) {
                    // A loop recording is sent at the cap if speech was heard, otherwise the loop
                    // pauses.
                    if (vad.heardSpeech) finishRecord()
                    else { pauseContinuous(); notice = "没有听到清晰语音，点击继续练习再试一次" }
                } else {
                    // The bump makes later chunks and callbacks for this capture do nothing, and
                    // an empty result leaves clipReady false.
                    captureEpoch++
                    clip = host.finishCapture() ?: byteArrayOf(); recording = false
                    clipReady = clip.isNotEmpty(); continuousStatus = "已暂停"
                    notice = "已录到30秒，点击完成录音提交"
                }
            }
        }
    }

    fun finishRecord() {
        if (!recording && !clipReady) return
        // The bump stops further chunks and timers of this capture from acting.
        captureEpoch++
        val data = if (clipReady) clip else host.finishCapture() ?: byteArrayOf()
        recording = false; clipReady = false; clip = byteArrayOf()
        // Clips outside 6,400–960,000 bytes are rejected with the same message and stop the loop.
        if (data.size !in 6400..960000) {
            error = "录音太短，请说完一句后再发送"; pauseContinuous(); return
        }
        continuousStatus = "正在翻译"
        // Audio goes through the same pending path as text, without a submitted callback.
        sendInput(JSONObject().put("audio", host.encode(data)))
    }

    fun cancelRecord() { captureEpoch++; recording = false; clipReady = false; clip = byteArrayOf(); host.cancelCapture() }

    /**
     * scope runs first, so an account change while away resets the state before use.
     */
    fun resume() { scope(); foreground = true }

    fun suspend() { foreground = false; pauseContinuous() }

    fun reset() {
        // pauseContinuous bumps the loop, speech and capture epochs, and generation voids every
        // request and timer already running.
        generation++; pauseContinuous(); busy = false; loading = false; historyLoading = false; wordsMutating = false; historyMutating = false
        wordsEpoch++; historyEpoch++
        pending = null; sent = false; canRetry = false; session = null; selected = null; card = null; wordEpoch++
        wordPresented = false; wordLoading = false; wordError = ""; wordQuery = ""; cache.clear()
        // The word cache and all lists are cleared; section, autoSpeak and owner are kept, and
        // scope sets owner after calling this.
        words = emptyList(); history = emptyList(); scenarios = emptyList()
        lines = emptyList(); scenarioLines = emptyList(); lastTurn = null
        completedGoals = emptySet(); nextCursor = ""; error = ""; notice = ""; summary = ""
    }

    /**
     * State is reset before the host is closed.
     */
    fun close() { reset(); host.close() }

    val mayDiscard: Boolean get() = false
}
