/*
 * Turns server JSON into tracks and category labels, and runs the app's networked calls. Api holds
 * Compose-observable session state: token, base, account and home-music permission. Callbacks
 * posted to the main Handler update it. Work runs on a four-thread pool, with a separate
 * two-thread pool for media. Each task captures epoch, token, base and speaker when it is
 * submitted, and request() reads them through ThreadLocals. A clear() or authenticated()
 * increments epoch, so stale results are dropped. The accountRefresh and musicRevision counters
 * let newer refreshes or invalidations supersede older ones.
 */
package com.pellato.supersound.nativeapp

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Works recursively: arrays are flattened element by element, objects give only a non-blank
 * "name", and strings are split on separators or on whitespace-surrounded feat/featuring/ft. For
 * example, "A feat. B, C" gives [A, B, C]. Null, numbers and other types give an empty list.
 */
fun trackArtists(value: Any?): List<String> {
    /**
     * 将艺术家字段拆分为名称列表。
     * @param value 服务端原始字段
     * @return 去除首尾空白后的非空名称
     */
    return when (value) {
        is JSONArray -> (0 until value.length()).flatMap { index ->
            trackArtists(value.opt(index))
        }
        is JSONObject -> listOf(value.optString("name")).filter { name ->
            name.isNotBlank()
        }
        is String -> value.split(
            Regex("[,，、/;&；]|(?i)\\s+(?:feat\\.?|featuring|ft\\.?)\\s+")
        ).map { it.trim() }.filter { it.isNotBlank() }
        else -> emptyList()
    }
}
/**
 * A JSONArray is used as is. For an object, "rows" wins over "items". Anything else gives an empty
 * list.
 */
fun trackRows(value: Any?): List<Track> {
    /**
     * 将服务端返回的对象或数组转换为曲目列表。
     * @param value 曲目数组，或包含rows/items数组的对象
     * @return 服务端曲目
     */
    val array = when (value) {
        is JSONArray -> value
        is JSONObject -> value.optJSONArray("rows") ?: value.optJSONArray("items") ?: JSONArray()
        else -> JSONArray()
    }
    // getJSONObject throws on any non-object element, so one malformed row fails the whole list.
    return (0 until array.length()).map {
        array.getJSONObject(it)
    }.map {
        // "id" is required and throws when absent. The cover uses "coverUrl" and falls back to
        // "cover". Other fields default to an empty string.
        Track(it.getString("id"), it.optString("title"), it.optString("category"), it.optString("coverUrl", it.optString("cover")), it.optString("sourceId"), it.optString("categoryId"), it.optString("localAudio"), it.optString("localCover"), it.optString("side"), trackArtists(it.opt("artists")))
    }
}
/**
 * A fixed selection label matches every track. Otherwise a track matches through its mapped label,
 * or through category or categoryId against the selection's alias set.
 */
fun matchesCategory(track: Track, selected: String): Boolean {
    /**
     * 判断曲目是否属于所选分类，兼容本地化名称与分类标识。
     * @param selected 用户选择的显示分类
     * @return 展示分类、分类或分类标识是否匹配
     */
    return categoryLabel(track.category) == selected ||
        selected == "\u5168\u90e8" ||
        run {
            // Known labels expand to their server identifiers. Any other selection is lowercased,
            // so "Rain" still matches category "rain".
            val aliases = when (selected) {
                "\u81ea\u7136" -> setOf("\u81ea\u7136", "nature")
                "\u97f3\u4e50" -> setOf("\u97f3\u4e50", "music")
                "ASMR" -> setOf("asmr")
                "\u6447\u7bee\u66f2" -> setOf("\u6447\u7bee\u66f2", "lullaby")
                "\u767d\u566a\u97f3" -> setOf("\u767d\u566a\u97f3", "noise", "white_noise", "white-noise")
                else -> setOf(selected.lowercase(Locale.ROOT))
            }
            // Both fields are trimmed and lowercased first, so " Nature " is found in a lowercase
            // alias set.
            listOf(track.category, track.categoryId).any { it.trim().lowercase(Locale.ROOT) in aliases }
        }
}
/**
 * Lookup uses the trimmed, lowercased value, but an unknown value is returned untrimmed and in its
 * original case. A blank value maps to a fixed fallback label.
 */
fun categoryLabel(value: String): String {
    /**
     * 将服务端分类标识转换为简体中文展示名称。
     * @param value 服务端分类字段
     * @return 已本地化的分类，未知标识原样返回
     */
    return when (value.trim().lowercase(Locale.ROOT)) {
        "lullaby" -> "\u6447\u7bee\u66f2"
        "white_noise", "noise", "white-noise" -> "\u767d\u566a\u97f3"
        "soundscapes" -> "\u58f0\u666f"
        "pure_music" -> "\u7eaf\u97f3\u4e50"
        "baby_sleep" -> "\u5b9d\u5b9d\u52a9\u7720"
        "binaural_beats" -> "\u53cc\u8033\u8282\u62cd"
        "asmr" -> "ASMR"
        "rain" -> "\u96e8\u58f0"
        "nature" -> "\u81ea\u7136"
        "music" -> "\u97f3\u4e50"
        "" -> "\u5176\u4ed6"
        else -> value
    }
}

class Api(private val context: Context) {
    val speakerAccess = SpeakerAccessState()
    val cache = NativeMediaCache(context)
    private val store = SessionStore(context)
    /**
     * Redirects are not followed, so a 3xx reply comes back to request() as a failed response.
     */
    val client: OkHttpClient = OkHttpClient.Builder().followRedirects(false).followSslRedirects(false).connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()
    private val executor = Executors.newFixedThreadPool(4)
    /**
     * Media loads get their own two threads, so they do not occupy the four general workers.
     */
    private val mediaExecutor = Executors.newFixedThreadPool(2)
    private val main = Handler(Looper.getMainLooper())
    /**
     * The saved token is looked up with the build-time base, the same value base starts with.
     */
    var token by mutableStateOf(store.read(BuildConfig.API_BASE))
        private set
    var base by mutableStateOf(BuildConfig.API_BASE)
        private set
    var account by mutableStateOf<JSONObject?>(null)
        private set
    var accountLoading by mutableStateOf(false)
        private set
    var accountMessage by mutableStateOf("")
        private set
    var accountChecked by mutableStateOf(false)
        private set
    var homeMusicAllowed by mutableStateOf(false)
        private set
    var musicDenied by mutableStateOf(false)
        private set
    /**
     * Volatile because execute() reads it on the caller's thread and request() reads it on
     * workers.
     */
    @Volatile private var musicSpeaker = RequestSpeaker()
    /**
     * Each refresh takes a new value. Callbacks whose captured value no longer matches are
     * ignored.
     */
    private var accountRefresh = 0L
    /**
     * Each invalidateMusic increments this, so a pending lease expiry fires only if nothing
     * invalidated music after it was scheduled.
     */
    private var musicRevision = 0L
    var onInvalidSession: () -> Unit = {}
    /**
     * Per-task snapshots set by execute() and removed in its finally block. Direct request() calls
     * outside execute() fall back to the live fields.
     */
    private val requestToken = ThreadLocal<String>()
    private val requestBase = ThreadLocal<String>()
    private val requestSpeaker = ThreadLocal<RequestSpeaker?>()
    private val requestCancellation = ThreadLocal<RequestCancellation?>()
    /**
     * Incremented by clear() and authenticated(). Tasks and streams compare their captured value
     * to drop results from an earlier session.
     */
    @Volatile var epoch = 0L
        private set

    fun setMusicSpeaker(name: String, mac: String) {
        val next = RequestSpeaker(name, mac)
        // An equal speaker causes no refresh. A changed one cancels the pending refresh and
        // fetches /me again, and execute() snapshots the new speaker for its headers.
        if (next == musicSpeaker) return
        musicSpeaker = next
        invalidateMusic(cancelRefresh = true)
        refreshAccount()
    }

    fun invalidateMusic(cancelRefresh: Boolean = false) {
        // Incrementing accountRefresh makes the pending refresh's callbacks no-ops, so loading
        // must be reset here instead.
        if (cancelRefresh) {
            accountRefresh++
            accountLoading = false
        }
        musicRevision++
        homeMusicAllowed = false
    }

    fun refreshAccount(done: () -> Unit = {}, failure: (String) -> Unit = {}) {
        val refresh = ++accountRefresh
        // With no token nothing is requested. The account is reset to checked and empty, done()
        // runs and failure() never does.
        if (token.isBlank()) {
            account = null
            accountChecked = true
            invalidateMusic()
            done()
            return
        }
        accountLoading = true
        val started = SystemClock.elapsedRealtime()
        // A non-object "data" makes the cast throw, which reaches the failure branch below through
        // execute().
        run({ request("/me") as JSONObject }, {
            // A superseded refresh returns without calling done().
            if (refresh != accountRefresh) return@run
            account = it.getJSONObject("user")
            accountChecked = true
            accountLoading = false
            accountMessage = ""
            // Invalidating first makes seed the new revision, so any expiry timer from an earlier
            // lease is ignored.
            invalidateMusic()
            val seed = musicRevision
            musicDenied = MemberMusicPolicy.playbackDenied(it.optJSONObject("entitlement"), musicDenied)
            // The result is used as a millisecond delay. For example, 60000 allows home music for
            // 60 s unless something invalidates it sooner.
            val lease = MemberMusicPolicy.lease(it.optJSONObject("entitlement"), System.currentTimeMillis(), SystemClock.elapsedRealtime() - started)
            if (lease > 0) {
                homeMusicAllowed = true
                // Revoke home music once the lease runs out, unless something newer already invalidated it.
                main.postDelayed({ if (musicRevision == seed) invalidateMusic() }, lease)
            }
            done()
        }, {
            // Stale failures are dropped silently. Otherwise accountChecked is set false, so the
            // account state reads as unknown.
            if (refresh == accountRefresh) {
                accountChecked = false
                accountLoading = false
                accountMessage = it
                invalidateMusic()
                failure(it)
            }
        })
    }

    /**
     * getString throws before any state changes when "token" is missing. authenticated() wipes
     * account, so the login's user is set afterwards, and /me is fetched again.
     */
    fun acceptSession(value: JSONObject) {
        val next = value.getString("token")
        authenticated(next)
        account = value.optJSONObject("user")
        accountChecked = account != null
        refreshAccount()
    }
    /**
     * Blank or missing displayName falls back to email; with no account both give an empty string.
     */
    fun getAccountName() = account?.optString("displayName").orEmpty().ifBlank { account?.optString("email").orEmpty() }
    fun getAccountEmail() = account?.optString("email").orEmpty()

    fun configureBase(value: String) {
        // Malformed URIs and non-https schemes throw before base or the session is touched.
        require(URI(value).scheme == "https")
        base = value.trimEnd('/')
        clear()
    }

    fun clear() {
        speakerAccess.bind("")
        // Incrementing epoch makes every queued or running task and stream drop its callbacks.
        epoch++
        token = ""
        account = null
        accountChecked = false
        accountLoading = false
        accountMessage = ""
        invalidateMusic()
        store.clear()
        // Called on every clear, including one caused by configureBase.
        onInvalidSession()
    }

    fun authenticated(value: String) {
        // Blank tokens are rejected before any state changes. This resets the same state as
        // clear(), but stores the token for the current base and does not call onInvalidSession.
        require(value.isNotBlank())
        speakerAccess.bind("")
        epoch++
        token = value
        account = null
        accountChecked = false
        accountLoading = false
        accountMessage = ""
        invalidateMusic()
        store.write(value, base)
    }

    /**
     * Blocking: call it on a worker thread. It returns the payload's "data" value, or null when it
     * is JSON null or missing.
     */
    fun request(path: String, method: String = "GET", body: JSONObject? = null, timeoutSeconds: Int? = null): Any? {
        val root = requestBase.get() ?: base
        val builder = Request.Builder().url(root + path)
            .header("X-Syvoza-App-Id", "YOUR_APP_ID")
            .header("X-Syvoza-Platform", "android")
            .header("Accept-Language", NativeLocale.code)
        val publicLegal = path.startsWith("/legal/")
        // Public endpoints are sent without the session token.
        val sentToken = if (publicLegal || path.startsWith("/auth/login") || path.startsWith("/auth/register") || path == "/account/native/register" || path == "/account/password/request") "" else (requestToken.get() ?: token).also { if (it.isNotBlank()) builder.header("X-Syvoza-App-Token", it) }
        val speaker = requestSpeaker.get() ?: musicSpeaker
        // Speaker headers go only with a token. The name is URL-encoded so non-ASCII names remain
        // valid header values.
        if (sentToken.isNotBlank() && speaker.name.isNotBlank() && speaker.mac.isNotBlank()) {
            val encodedName = URLEncoder.encode(speaker.name, "UTF-8")
            builder.header("X-Supersound-Speaker-Name", encodedName)
            builder.header("X-Supersound-Speaker-Mac", speaker.mac)
        }
        // Non-GET requests always carry a JSON body, {} when none is given. GET requests carry
        // none.
        if (method != "GET") builder.method(method, JsonRequestEncoder.encode(body ?: JSONObject()).toRequestBody("application/json; charset=utf-8".toMediaType()))
        // Legal pages get a 5 s limit on the whole call. timeoutSeconds overrides only the read
        // timeout.
        val requestClient = if (publicLegal) client.newBuilder().callTimeout(5, TimeUnit.SECONDS).build() else if (timeoutSeconds != null) client.newBuilder().readTimeout(timeoutSeconds.toLong(), TimeUnit.SECONDS).build() else client
        val call = requestClient.newCall(builder.build())
        // attach receives call.cancel as a hook. A false result throws before the call is
        // executed.
        requestCancellation.get()?.takeIf { !it.attach { call.cancel() } }?.let { throw IllegalStateException("请求已取消") }
        return call.execute().use {
            // An empty body parses as "{}". Any text that is not a JSON object becomes
            // BAD_RESPONSE, using the HTTP status.
            val payload = try { JSONObject(it.body?.string() ?: "{}") } catch (_: Exception) { throw ApiFailure(it.code, "BAD_RESPONSE", "服务响应异常，请稍后重试") }
            if ((it.code == 401 || payload.optInt("code") == 401) && sentToken.isNotBlank()) {
                // clear() runs on the main thread and only if the token is unchanged, so a newer
                // login is not wiped.
                main.post { if (sentToken == token) clear() }
                throw ApiFailure(401, "AUTH_REQUIRED", "登录已失效，请重新登录")
            }
            // A missing payload code counts as 200, so only an explicit non-200 code or an HTTP
            // error fails.
            if (!it.isSuccessful || payload.optInt("code", 200) != 200) {
                // The payload code wins only in 400..599. For example, HTTP 200 with code 0 fails
                // with status 200.
                val code = payload.optInt("code").takeIf { value -> value in 400..599 } ?: it.code
                // Falls back from errorCode to msg, then to code as a string.
                val errorCode = payload.optString("errorCode", payload.optString("msg", payload.optString("code")))
                val message = payload.optString("msg", payload.optString("message", "请求失败 ${it.code}"))
                throw ApiFailure(code, errorCode, message)
            }
            payload.opt("data").takeUnless { data -> data == JSONObject.NULL }
        }
    }

    /**
     * Reads a server-sent event stream on a worker and posts events, completion or errors to the
     * main thread. It returns an idempotent cancel function. It uses the live base and token, not
     * ThreadLocal snapshots.
     */
    fun stream(path: String, body: JSONObject, event: (String, JSONObject) -> Unit, complete: () -> Unit, error: (String) -> Unit): () -> Unit {
        val generation = epoch
        val generationToken = token
        val cancelled = AtomicBoolean(false)
        val request = Request.Builder()
            .url(base + path)
            .header("X-Syvoza-App-Id", "YOUR_APP_ID")
            .header("X-Syvoza-Platform", "android")
            .header("X-Syvoza-App-Token", generationToken)
            .header("Accept", "text/event-stream")
            .header("Accept-Language", NativeLocale.code)
            .post(JsonRequestEncoder.encode(body).toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        // 90 s is allowed between reads, for slow replies.
        val streamClient = client.newBuilder().readTimeout(90, TimeUnit.SECONDS).build()
        val call = streamClient.newCall(request)
        // The stream holds one of the four general workers until it ends.
        executor.execute {
            try {
                call.execute().use { response ->
                    if (response.code == 401) {
                        main.post { if (epoch == generation && token == generationToken) clear() }
                        throw IllegalStateException("登录已失效，请重新登录")
                    }
                    if (!response.isSuccessful) throw IllegalStateException("实时回答暂不可用（${response.code}），请重试")
                    if (!(response.header("Content-Type").orEmpty()).startsWith("text/event-stream")) throw IllegalStateException("实时回答格式不正确")
                    val source = response.body?.source() ?: throw IllegalStateException("实时回答为空")
                    val data = StringBuilder()
                    var sawTerminal = false
                    var name = "message"
                    // Server-sent events: a blank line ends one event, "done" or "error" ends the stream.
                    while (!cancelled.get() && !source.exhausted()) {
                        // Okio throws when a line exceeds 64 KiB or the source ends without a
                        // newline. Either way the error path below is taken.
                        val line = source.readUtf8LineStrict(64 * 1024L)
                        if (line.isEmpty()) {
                            if (data.isNotEmpty()) {
                                // Malformed JSON throws and ends the stream through error().
                                val payload = JSONObject(data.toString())
                                if (name == "done" || name == "error") sawTerminal = true
                                val eventName = name
                                main.post { if (!cancelled.get() && epoch == generation) event(eventName, payload) }
                                data.setLength(0)
                                if (sawTerminal) break
                            }
                            // The event name resets after every blank line, even when no data was
                            // collected.
                            name = "message"
                        } else if (line.startsWith("event:")) name = line.substring(6).trim()
                        else if (line.startsWith("data:")) {
                            // Several data lines in one event are joined with newlines.
                            if (data.isNotEmpty()) data.append('\n')
                            data.append(line.substring(5).trimStart())
                            if (data.length > 64 * 1024) throw IllegalStateException("实时回答过长")
                        }
                    }
                    // Reaching end of input without a done or error event counts as a failure.
                    if (!sawTerminal && !cancelled.get()) throw IllegalStateException("实时回答中断，请重试")
                    // Also posted after an "error" event, so callers see error through event()
                    // followed by complete().
                    main.post { if (!cancelled.get() && epoch == generation) complete() }
                }
            } catch (exception: Exception) {
                // Failures, including the IOException caused by cancel, are suppressed once
                // cancelled or after the epoch changes.
                main.post { if (!cancelled.get() && epoch == generation) error(exception.message ?: "实时回答连接失败") }
            }
        }
        return {
            // compareAndSet makes repeat calls no-ops.
            if (cancelled.compareAndSet(false, true)) {
                call.cancel()
                val requestId = body.optString("requestId")
                // Cancelled AI turns are also deleted on the server.
                if (path == "/ai/turn/stream" && requestId.matches(Regex("[a-fA-F0-9-]{36}"))) {
                    // The URL drops "/stream" and appends the id, for example .../ai/turn/stream
                    // becomes .../ai/turn/<requestId>. The original headers, token included, are
                    // kept.
                    val cancel = request.newBuilder().url(request.url.toString().removeSuffix("/stream") + "/" + requestId).delete().build()
                    // Fire-and-forget: failures are ignored and the response is only closed.
                    client.newCall(cancel).enqueue(object : okhttp3.Callback {
                        override fun onFailure(call: okhttp3.Call, exception: IOException) {}
                        override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) = response.close()
                    })
                }
            }
        }
    }

    fun <T> media(work: () -> T, success: (T) -> Unit, error: (String) -> Unit) = execute(mediaExecutor, work, success, error)

    fun <T> run(work: () -> T, success: (T) -> Unit, error: (String) -> Unit) = execute(executor, work, success, error)

    /**
     * The returned function marks the task cancelled. That suppresses its callbacks and, through
     * attach, aborts the request.
     */
    fun <T> runCancellable(work: () -> T, success: (T) -> Unit, error: (String) -> Unit): () -> Unit {
        val cancellation = RequestCancellation()
        execute(executor, work, success, error, cancellation)
        return { cancellation.cancel() }
    }

    /**
     * Snapshots the session on the calling thread, so work runs with the values current at
     * submission.
     */
    private fun <T> execute(pool: ExecutorService, work: () -> T, success: (T) -> Unit, error: (String) -> Unit, cancellation: RequestCancellation? = null) {
        val generation = epoch
        val generationToken = token
        val generationBase = base
        val generationSpeaker = musicSpeaker
        pool.execute {
            // Skips the work when the session changed or it was cancelled while queued.
            if (!isValid(generation, cancellation)) {
                return@execute
            }
            requestToken.set(generationToken)
            requestBase.set(generationBase)
            requestSpeaker.set(generationSpeaker)
            requestCancellation.set(cancellation)
            try {
                val value = work()
                // An exception thrown in success, such as a missing JSON field, is turned into the
                // error callback.
                main.post { if (isValid(generation, cancellation)) try { success(value) } catch (_: Exception) { error("服务响应格式不正确，请重试") } }
            } catch (exception: Exception) {
                main.post {
                    // IOExceptions get a generic network message. Other exceptions pass their own
                    // message.
                    if (isValid(generation, cancellation)) error(if (exception is IOException) "网络连接中断，请检查网络后重试" else exception.message ?: "连接失败")
                }
            } finally {
                // Pool threads are reused, so the snapshots must not leak into the next task.
                requestToken.remove()
                requestBase.remove()
                requestSpeaker.remove()
                requestCancellation.remove()
            }
        }
    }
    private fun isValid(generation: Long, cancellation: RequestCancellation?) = generation == epoch && cancellation?.cancelled != true
}
