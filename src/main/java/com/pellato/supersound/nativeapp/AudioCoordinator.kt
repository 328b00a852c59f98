/*
 * Plays a mix of audio tracks, one MediaPlayer per track id, and exposes the mix state to Compose.
 * play() records a Slot and calls grant(), which opens a bundled asset or fetches a time-limited
 * play ticket from the API; prepare() then opens the source asynchronously. A slot is committed
 * only once preparation finishes, and committing may displace conflicting layers. A 250 ms tick on
 * the main looper re-applies volume and play/pause, renews tickets, enforces the sleep timer and
 * closes everything when the account or token changes. Async callbacks re-check live() and a
 * per-slot request counter, so late results are dropped.
 */
package com.pellato.supersound.nativeapp

import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.MediaRouter
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

class AudioCoordinator(private val context: Context, private val api: Api) {
    /**
     * Immutable snapshot of one committed slot for the UI; preparing is true until its player is
     * prepared, and positions are whole seconds.
     */
    data class Layer(val track: Track, val volume: Float = .7f, val paused: Boolean = false, val preparing: Boolean = true, val positionSeconds: Int = 0, val looping: Boolean = true, val completed: Boolean = false, val durationSeconds: Int = 0)
    /**
     * Current audio route; candidate holds a validated hardware address or the not-obtained label,
     * and confirmed is set only when the route came from a playing player's routed device.
     */
    data class Output(val name: String, val type: String, val uid: String, val candidate: String = "未获取到", val bluetooth: Boolean = false, val confirmed: Boolean = false, val deviceType: Int = 0)
    var layers by mutableStateOf(listOf<Layer>()); private set
    var track by mutableStateOf<Track?>(null); private set
    var playing by mutableStateOf(false); private set
    var conversation by mutableStateOf(false); private set
    var minutes by mutableIntStateOf(0); private set
    var fadeSeconds by mutableIntStateOf(15); private set
    var failure by mutableStateOf(""); private set
    var output by mutableStateOf<Output?>(null); private set
    var onFocusLost: () -> Unit = {}
    private val handler = Handler(Looper.getMainLooper())
    private val manager = context.getSystemService(AudioManager::class.java)
    private val attributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()
    private val requests = PlaybackRequests()
    private var focus: AudioFocusRequest? = null
    /**
     * Every focus loss, including transient and duck-able losses (all non-positive codes), pauses
     * the mix and then calls onFocusLost.
     */
    private val focusListener = AudioManager.OnAudioFocusChangeListener { change -> if (change <= 0) { pause(); onFocusLost() } }
    /**
     * Master intent to play; individual slots still need their own pause flag cleared to be
     * audible.
     */
    private var wanted by mutableStateOf(false)
    /**
     * Sleep timer end in elapsedRealtime milliseconds, or 0 when no timer is set.
     */
    private var deadline = 0L
    /**
     * Insertion-ordered, so publish() reports the earliest added committed slot as the current
     * track.
     */
    private val slots = linkedMapOf<String, Slot>()
    /**
     * Bumped by pause() and close(); each slot stores the value seen at request time, and a
     * mismatch on commit means the user paused meanwhile.
     */
    private var pauseRevision = 0L
    fun getIntentRevision() = pauseRevision
    var masterVolume by mutableFloatStateOf(1f); private set
    var mixElapsedSeconds by mutableFloatStateOf(0f); private set
    private var elapsedMillis = 0L
    /**
     * Timestamp of the previous tick, updated even while paused so paused spans are never added
     * later.
     */
    private var lastTick = SystemClock.elapsedRealtime()
    var timerDurationSeconds by mutableIntStateOf(0); private set
    var musicQueue by mutableStateOf(listOf<Track>()); private set
    var pendingIds by mutableStateOf(setOf<String>()); private set
    /**
     * Skipping needs a session, music permission, and MusicQueuePolicy's approval of the current
     * queue and track with no pending loads.
     */
    val canSkipMusic: Boolean get() = api.token.isNotBlank() && !api.musicDenied && MusicQueuePolicy.canSkip(isMusic, conversation, pendingIds.isNotEmpty(), musicQueue.map(Track::id), track?.id.orEmpty())
    /**
     * Pending slots are never reported as playing, even if their player has started.
     */
    fun isTrackPlaying(id: String) = slots[id]?.committed == true && slots[id]?.player?.isPlaying == true
    val masterPaused get() = !wanted
    /**
     * Rounds up to whole seconds, so 1,001 ms left reports 2 and an expired deadline reports 0.
     */
    val remainingSeconds: Int get() = if (deadline > 0) (((deadline - SystemClock.elapsedRealtime()).coerceAtLeast(0) + 999) / 1000).toInt() else 0
    private val tick: Runnable = object : Runnable { override fun run() {
        val now = SystemClock.elapsedRealtime()
        if (playing) elapsedMillis += (now - lastTick).coerceAtLeast(0)
        lastTick = now
        mixElapsedSeconds = elapsedMillis / 1000f
        // Close all playback when the account epoch changes or the session token is gone.
        if (slots.isNotEmpty() && slots.values.any { it.account != api.epoch }) close()
        else if (api.token.isBlank() && slots.isNotEmpty()) close()
        // Timer expiry pauses the mix and clears deadline and minutes.
        if (deadline > 0 && SystemClock.elapsedRealtime() >= deadline) { pause(); deadline = 0; minutes = 0 }
        // Iterates over a copy because a synchronous failure in grant() can remove slots during
        // the loop; renewal runs only for ticketed slots past renewAt.
        slots.values.toList().forEach { apply(it); if (it.expires > 0 && System.currentTimeMillis() >= it.renewAt) grant(it) }
        val nowPlaying = slots.values.any { it.prepared && it.player?.isPlaying == true }
        // The playback service is restarted only when the playing flag changes and slots still
        // exist.
        if (playing != nowPlaying) { playing = nowPlaying; if (slots.isNotEmpty()) service() }
        if (slots.isNotEmpty()) publish(notify = false)
        refreshOutput()
        // Re-posts itself, so the loop runs every 250 ms from init onward.
        handler.postDelayed(this, 250)
    } }
    init { handler.post(tick) }
    val isMusic: Boolean get() = track?.kind == PlaybackKind.MUSIC
    fun enforceSpeakerAccess() {
        // Drops any slot created under a different speaker scope or whose kind the current grant
        // no longer allows.
        slots.values.filterNot { it.speakerScope == api.speakerAccess.scope && api.speakerAccess.grant.canPlay(it.track.kind) }.forEach { remove(it.track.id) }
    }
    fun fade(value: Int) {
        // Only 0, 15 or 30 seconds are accepted; every slot is re-applied so the fade curve
        // changes at once.
        require(value in listOf(0, 15, 30)); fadeSeconds = value; slots.values.forEach(::apply)
    }
    fun refreshOutput() {
        // On API 28+ the route is read from the first prepared slot whose player is playing; a
        // failing lookup counts as no probe.
        val probe = if (Build.VERSION.SDK_INT >= 28) slots.values.firstNotNullOfOrNull { slot ->
            slot.takeIf { it.prepared }?.let { runCatching { it.player?.takeIf(MediaPlayer::isPlaying)?.routedDevice }.getOrNull() }
        } else null
        output = if (probe != null) {
            val bluetooth = probe.type in listOf(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLE_HEADSET, AudioDeviceInfo.TYPE_BLE_SPEAKER)
            val typeName = when (probe.type) {
                AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "手机扬声器"
                AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "手机听筒"
                AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_WIRED_HEADSET -> "有线耳机"
                else -> if (bluetooth) "蓝牙音频" else "系统音频设备"
            }
            // Show the platform address only when it is a real MAC address.
            val address = if (Build.VERSION.SDK_INT >= 28) probe.address else ""
            // A usable address is six colon-separated hex pairs in any case and not the one
            // excluded value; anything else shows the not-obtained label.
            val validAddress = address.matches(Regex("(?i)([0-9a-f]{2}:){5}[0-9a-f]{2}")) && address != "02:00:00:00:00:00"
            // The built-in speaker is named by its type label, other devices by product name; the
            // device id becomes the uid.
            Output(if (probe.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) typeName else probe.productName.toString(), typeName, probe.id.toString(), address.takeIf { validAddress } ?: "未获取到", bluetooth, true, probe.type)
        } else runCatching {
            // Without a playing probe the selected live-audio MediaRouter route is used, and any
            // exception leaves output null.
            val route = context.getSystemService(MediaRouter::class.java).getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO)
            Output(route.name.toString(), "系统选择的媒体路由", "系统未提供设备 UID", bluetooth = route.deviceType == MediaRouter.RouteInfo.DEVICE_TYPE_BLUETOOTH)
        }.getOrNull()
    }
    private fun focus(): Boolean {
        val request: Int
        // On API 26+ the request object is kept in focus so close() can abandon the same request.
        if (Build.VERSION.SDK_INT >= 26) { focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(attributes).setOnAudioFocusChangeListener(focusListener).build(); request = manager.requestAudioFocus(focus!!) } else request = manager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
        return request == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }
    /**
     * A slot counts as live only if it is still the registered object for its id and the account,
     * token, speaker scope and grant still match. A pending slot also needs its selection accepted
     * by requests and its validity callback true.
     */
    private fun live(slot: Slot) = slots[slot.track.id] === slot && slot.account == api.epoch && api.token.isNotBlank() && slot.speakerScope == api.speakerAccess.scope && api.speakerAccess.grant.canPlay(slot.track.kind) && (slot.committed || requests.accepts(slot.selection) && slot.selectionValid())
    /**
     * Removes pending slots whose validity callback now returns false; committed slots are kept.
     */
    fun cancelObsoletePending() { slots.values.filter { !it.committed && !it.selectionValid() }.forEach { remove(it.track.id) } }
    /**
     * MixPolicy makes the final call from master intent, layer pause, conversation, ticket expiry
     * and sleep deadline.
     */
    private fun audible(slot: Slot) = live(slot) && !slot.completed && MixPolicy.audible(wanted, slot.paused, conversation, slot.expires, System.currentTimeMillis(), deadline, SystemClock.elapsedRealtime())
    /**
     * Only committed slots become layers; position and duration read as 0 while unprepared or if
     * the player throws. The service is started only when notify is set and layers exist.
     */
    private fun publish(notify: Boolean = true) { val committed = slots.values.filter { it.committed }; layers = committed.map { Layer(it.track, it.volume, it.paused, !it.prepared, if (it.prepared) runCatching { (it.player?.currentPosition ?: 0) / 1000 }.getOrDefault(0) else 0, it.looping, it.completed, if (it.prepared) runCatching { ((it.player?.duration ?: 0) / 1000).coerceAtLeast(0) }.getOrDefault(0) else 0) }; pendingIds = slots.values.filterNot { it.committed }.map { it.track.id }.toSet(); track = committed.firstOrNull()?.track; playing = slots.values.any { it.committed && it.prepared && it.player?.isPlaying == true }; if (notify && layers.isNotEmpty()) service() }
    /**
     * Parses ISO-8601 times with or without milliseconds, strictly and in UTC; an unparseable
     * value yields 0, which the expiry check in grant() then rejects.
     */
    private fun expiry(raw: String) = listOf("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX").firstNotNullOfOrNull { pattern -> runCatching { SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC"); isLenient = false }.parse(raw)!!.time }.getOrNull() } ?: 0L
    private fun grant(slot: Slot) {
        // Skips dead slots, slots with a renewal in flight and slots whose player is still
        // preparing.
        if (!live(slot) || slot.renewing || slot.preparing != null) return
        // Bundled audio needs no ticket and gets an expiry of Long.MAX_VALUE, so it is never
        // renewed.
        if (slot.track.localAudio.isNotBlank()) { runCatching { prepare(slot, "asset://SleepAssets/${slot.track.localAudio}", Long.MAX_VALUE) }.onFailure { fail(slot, it.message ?: "助眠音频未完整安装") }; return }
        // The captured request number lets remove() and close() invalidate this call by
        // incrementing the counter.
        slot.renewing = true; val request = ++slot.request
        api.run({ api.request("/content/${slot.track.id}/play", "POST", JSONObject().put("platform", "android")) as JSONObject }, { ticket: JSONObject ->
            if (live(slot) && slot.request == request) {
                slot.renewing = false
                try {
                    // Trims fractional seconds to three digits, so "…12.345678Z" becomes
                    // "…12.345Z" and matches the first pattern.
                    val expires = expiry(ticket.getString("expiresAt").replace(Regex("(\\.\\d{3})\\d+(?=[Z+-])"), "$1"))
                    // The ticket must be for this track and must not already be expired.
                    check(ticket.getString("contentId") == slot.track.id && expires > System.currentTimeMillis()) { "播放凭证已过期" }
                    // A cache key is built only when the ticket allows caching and names a cache
                    // version.
                    val key = if (ticket.optBoolean("cacheAllowed") && ticket.optString("cacheVersion").isNotBlank()) NativeMediaCache.musicKey(NativeMediaCache.scope(api), slot.track.id, ticket.getString("cacheVersion")) else null
                    // Hold a lease on the cached file before the player opens it.
                    val acquired = key?.let(api.cache::acquire)
                    // Any lease kept for an earlier, unfinished preparation is released before
                    // being replaced.
                    slot.nextLease?.let(api.cache::release); slot.nextLease = acquired; slot.cacheKey = key
                    // If prepare throws, the new lease is released and the error goes on to the
                    // outer catch, which fails the slot.
                    try { prepare(slot, acquired?.file?.absolutePath ?: ticket.getString("url"), expires) } catch (error: Exception) { acquired?.let(api.cache::release); slot.nextLease = null; throw error }
                    // On a cache miss the track streams from the ticket URL while a background
                    // download fills the cache for later plays.
                    if (key != null && acquired == null) { val url = ticket.getString("url"); api.media({ api.cache.music(api, key, url) }, {}, {}) }
                } catch (error: Exception) { fail(slot, error.message ?: "播放失败") }
            }
        }, { message: String ->
            if (live(slot) && slot.request == request) {
                slot.renewing = false
                // Retry renewal shortly; playback continues while the current ticket is still valid.
                slot.renewAt = System.currentTimeMillis() + 2_000
                // A failed renewal is fatal only if nothing is prepared yet or the current ticket
                // has already run out.
                if (!slot.prepared || slot.expires <= System.currentTimeMillis()) fail(slot, message)
            }
        })
    }
    /**
     * Any earlier preparation is released first; a renewal of a prepared slot records the current
     * position so the new player can continue there.
     */
    private fun prepare(slot: Slot, url: String, until: Long) { val incoming = MediaPlayer(); if (slot.preparing != null) slot.preparing!!.release(); slot.preparing = incoming; val previousPlayer = slot.player; val resumePosition = if (slot.prepared) previousPlayer?.let { runCatching { it.currentPosition }.getOrDefault(0) } ?: 0 else 0
        // Asset paths containing ".." or a backslash are rejected. The leased cache file is opened
        // by path; other URLs are resolved against api.base by NativePolicy.mediaUrl.
        incoming.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK); incoming.setAudioAttributes(attributes); try { if (url.startsWith("asset://SleepAssets/")) { val path = url.removePrefix("asset://"); require(!path.contains("..") && !path.contains('\\')) { "本地音频路径无效" }; context.assets.openFd(path).use { incoming.setDataSource(it.fileDescriptor, it.startOffset, it.length) } } else { val lease = slot.nextLease; if (lease?.file?.absolutePath == url) incoming.setDataSource(url) else incoming.setDataSource(context, Uri.parse(NativePolicy.mediaUrl(api.base, url, false))) }; incoming.isLooping = slot.looping
        // Only the slot's current non-looping player marks the layer completed, and it also pauses
        // it so the tick does not restart it.
        incoming.setOnCompletionListener { if (live(slot) && slot.player === it && !slot.looping) { slot.completed = true; slot.paused = true; publish() } }
        incoming.setOnPreparedListener { prepared ->
            if (!live(slot) || slot.player !== previousPlayer || slot.preparing !== prepared) { prepared.release(); return@setOnPreparedListener }
            // The ticket may expire while a slow load is still preparing.
            if (until <= System.currentTimeMillis()) { fail(slot, "播放凭证已过期，请重新添加"); return@setOnPreparedListener }
            if (!slot.committed) {
                // Music displaces every committed layer and any new layer displaces committed
                // music, so sleep sounds stack with each other but never with music.
                val conflicts = slots.values.filter { it !== slot && it.committed && (slot.track.kind == PlaybackKind.MUSIC || it.track.kind == PlaybackKind.MUSIC) }
                // Example: with two sleep layers playing, a third sleep layer gives no conflicts
                // and keeps the elapsed time and timer; a first layer or any replacement starts a
                // new mix.
                val startsNewMix = !(slots.values.any(Slot::committed) && conflicts.isEmpty())
                conflicts.forEach { remove(it.track.id) }
                if (startsNewMix) { elapsedMillis = 0; mixElapsedSeconds = 0f; if (!slot.preserveTimer) timerSeconds(0) }
                // A replacement started while playing turns master play back on, unless a pause
                // happened after the request.
                if (conflicts.isNotEmpty() && slot.intent == pauseRevision && slot.resumeOnReplace) wanted = true
                // If the user paused after requesting the track, the new layer is committed
                // paused.
                if (slot.intent != pauseRevision) slot.paused = true
                slot.committed = true
                musicQueue = slot.queue
            }
            // Swaps in the prepared player and rotates the lease. Renewal is scheduled at two
            // thirds of the remaining ticket life, at least 1 s; a 90 s ticket renews after 60 s.
            previousPlayer?.release(); slot.lease?.let(api.cache::release); slot.lease = slot.nextLease; slot.nextLease = null; slot.preparing = null; slot.player = prepared; slot.prepared = true; slot.expires = until; slot.renewAt = if (until == Long.MAX_VALUE) Long.MAX_VALUE else System.currentTimeMillis() + maxOf(1_000, (until - System.currentTimeMillis()) * 2 / 3)
            if (resumePosition > 0) prepared.seekTo(resumePosition)
            apply(slot); publish()
        }
        // Returning true marks the error as handled, so the completion listener is not called. The
        // failing player is released here unless it is the slot's current player.
        incoming.setOnErrorListener { _, _, _ -> if (live(slot) && (slot.player === incoming || slot.preparing === incoming)) fail(slot, "音频播放失败，请移除后重试"); if (slot.player !== incoming) incoming.release(); true }
        // A load still preparing after 30 s fails the slot. If setup throws, the half-built player
        // is cleared and released before rethrowing.
        incoming.prepareAsync(); handler.postDelayed({ if (live(slot) && slot.preparing === incoming) fail(slot, "音频载入超时，请移除后重试") }, 30_000) } catch (error: Exception) { if (slot.preparing === incoming) slot.preparing = null; incoming.release(); throw error } }
    private fun apply(slot: Slot) {
        // Volume and start/pause cannot be applied before preparation.
        if (!slot.prepared) return
        slot.player?.runCatching {
            val combined = slot.volume * masterVolume
            // Fade out as the sleep timer deadline approaches.
            val volume = MixPolicy.volume(combined, deadline, SystemClock.elapsedRealtime(), fadeSeconds)
            setVolume(volume, volume)
            // Starts or pauses the player to match audible(), so the tick keeps enforcing the mix
            // state.
            if (audible(slot)) { if (!isPlaying) start() } else if (isPlaying) pause()
        }?.onFailure { failure = "音频播放失败" }
    }
    private fun fail(slot: Slot, message: String) {
        // Dead slots are ignored so a late callback cannot remove a newer slot registered under
        // the same id.
        if (!live(slot)) return
        failure = message
        remove(slot.track.id)
    }
    /**
     * Throws while a conversation is active; otherwise flips master play.
     */
    fun toggle() { if (conversation) error("请先结束实时会话"); if (wanted) pause() else resume() }
    fun toggleMusicPlayback() {
        if (conversation) error("请先结束实时会话")
        // Acts only when the first layer is music.
        val music = layers.firstOrNull()?.takeIf { it.track.kind == PlaybackKind.MUSIC } ?: return
        // Fully playing music pauses the master; otherwise a paused or finished layer is toggled
        // back on and the master resumed.
        if (!masterPaused && !music.paused && !music.completed) pause()
        else { if (music.paused || music.completed) toggleLayer(music.track.id); if (masterPaused) resume() }
    }
    /**
     * Picks the adjacent queue id in the given direction. If the master plays but the layer is
     * paused, the master is paused first, and the next track resumes only if the current one was
     * audible; the timer is kept.
     */
    fun skipMusic(direction: Int): Boolean { if (!canSkipMusic) return false; val nextId = MusicQueuePolicy.adjacent(musicQueue.map(Track::id), track?.id.orEmpty(), direction) ?: return false; val nextTrack = musicQueue.firstOrNull { it.id == nextId } ?: return false; val currentPlaying = !masterPaused && layers.firstOrNull()?.let { !it.paused && !it.completed } == true; if (!currentPlaying && !masterPaused) pause(); play(nextTrack, candidates = musicQueue, resumeOnReplace = currentPlaying, preserveTimer = true); return true }
    /**
     * Throws when any slot's kind is no longer allowed by the speaker grant.
     */
    fun resume() { if (conversation) error("请先结束实时会话"); NativePolicy.requireLogin(api.token); if (slots.values.any { !api.speakerAccess.grant.canPlay(it.track.kind) }) error("请连接可用设备")
        enforceSpeakerAccess()
        if (!focus()) { failure = "音频正在被其他应用使用"; return }
        // Slots with expired tickets are re-granted before being applied.
        wanted = true; slots.values.toList().forEach { if (it.expires <= System.currentTimeMillis()) grant(it); apply(it) }; publish() }
    /**
     * Bumping the revision also makes pending slots commit paused.
     */
    fun pause() { pauseRevision++; wanted = false; slots.values.forEach(::apply); publish() }
    /**
     * The returned marker lets restoreAfterAssistant resume only if nothing paused in between.
     */
    fun pauseForAssistant(): Long { pause(); return pauseRevision }
    /**
     * Also refuses while a conversation runs, when no slots remain or after the sleep timer ran
     * out.
     */
    fun restoreAfterAssistant(marker: Long) { if (marker == pauseRevision && !conversation && slots.isNotEmpty() && (deadline == 0L || SystemClock.elapsedRealtime() < deadline)) resume() }
    fun masterVolume(value: Float) { masterVolume = value.coerceIn(0f, 1f); slots.values.forEach(::apply) }
    /**
     * A finished layer rewinds to 0 before its pause flag flips.
     */
    fun toggleLayer(id: String) { val slot = slots[id] ?: return; if (slot.completed) { slot.completed = false; slot.player?.seekTo(0) }; slot.paused = !slot.paused; apply(slot); publish() }
    /**
     * The preparing player is updated too, so a renewal keeps the new setting.
     */
    fun toggleLoop(id: String) { val slot = slots[id] ?: return; slot.looping = !slot.looping; slot.player?.isLooping = slot.looping; slot.preparing?.isLooping = slot.looping; publish() }
    /**
     * NaN and infinite values are ignored; others are clamped to 0–1.
     */
    fun volume(id: String, value: Float) { if (value.isFinite()) slots[id]?.let { it.volume = value.coerceIn(0f, 1f); apply(it); publish() } }
    /**
     * Bumping request invalidates pending ticket callbacks. Removing the last slot resets intent,
     * queue, elapsed time and timer, and stops the playback service.
     */
    fun remove(id: String) { val slot = slots.remove(id) ?: return; slot.request++; slot.preparing?.release(); slot.preparing = null; slot.player?.release(); slot.player = null; slot.lease?.let(api.cache::release); slot.nextLease?.let(api.cache::release); slot.lease = null; slot.nextLease = null; if (slots.isEmpty()) { wanted = false; musicQueue = emptyList(); elapsedMillis = 0; mixElapsedSeconds = 0f; timer(0); context.stopService(Intent(context, PlaybackService::class.java)) }; publish() }
    /**
     * Pauses the mix and takes focus; while conversation is true, play(), resume() and the toggles
     * throw.
     */
    fun startConversation() { if (wanted) pause(); if (!focus()) error("无法获取音频焦点"); conversation = true }
    fun endConversation() { conversation = false }
    fun timer(value: Int) = timerSeconds(value.coerceAtLeast(0) * 60)
    /**
     * Clamped to 0–8 h and minutes rounded up, so 90 s shows 2; 0 clears the deadline.
     */
    fun timerSeconds(value: Int) { timerDurationSeconds = value.coerceIn(0, 8 * 3_600); minutes = (timerDurationSeconds + 59) / 60; deadline = if (timerDurationSeconds > 0) SystemClock.elapsedRealtime() + timerDurationSeconds * 1_000L else 0; slots.values.forEach(::apply) }
    fun languageChanged() { if (layers.isNotEmpty()) service() }
    /**
     * API 26+ requires a foreground-service start.
     */
    private fun service() { Intent(context, PlaybackService::class.java).also { if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(it) else context.startService(it) } }
    /**
     * Invalidates every slot, releases players and leases, resets all mix state, stops the service
     * and gives up audio focus.
     */
    fun close() { pauseRevision++; requests.clear(); wanted = false; musicQueue = emptyList(); slots.values.forEach { it.request++; it.preparing?.release(); it.player?.release(); it.lease?.let(api.cache::release); it.nextLease?.let(api.cache::release) }; slots.clear(); elapsedMillis = 0; mixElapsedSeconds = 0f; timer(0); publish(); context.stopService(Intent(context, PlaybackService::class.java)); if (Build.VERSION.SDK_INT >= 26) focus?.let(manager::abandonAudioFocusRequest) else manager.abandonAudioFocus(focusListener) }
    /**
     * Mutable per-track record; its constructor values capture account, selection, pause revision
     * and queue at request time.
     */
    private class Slot(
        val track: Track,
        val account: Long,
        val selection: Long,
        val intent: Long,
        val selectionValid: () -> Boolean,
        val queue: List<Track>,
        val resumeOnReplace: Boolean,
        val preserveTimer: Boolean,
    ) {
        /**
         * player is the active one and preparing the one being loaded; request counts ticket calls
         * and invalidations, and renewAt is the wall-clock time for the next renewal.
         */
        var player: MediaPlayer? = null; var preparing: MediaPlayer? = null; var prepared = false; var committed = false; var volume = .7f; var paused = false; var completed = false; var looping = true; var expires = 0L; var request = 0L; var renewAt = 0L; var renewing = false
        var speakerScope = ""
        var cacheKey: String? = null
        /**
         * Cache lease held for the active player, while nextLease belongs to the player being
         * prepared.
         */
        var lease: NativeMediaCache.Lease? = null
        var nextLease: NativeMediaCache.Lease? = null
    }
    /**
     * Registers a track for loading. The first slot takes audio focus and turns master play on; an
     * already registered music track only updates the queue.
     */
    fun play(value: Track, valid: () -> Boolean = { true }, candidates: List<Track>? = null, resumeOnReplace: Boolean = true, preserveTimer: Boolean = false) {
        if (!valid()) return
        NativePolicy.requireLogin(api.token)
        if (!api.speakerAccess.grant.canPlay(value.kind)) error("请连接可用设备")
        if (conversation) error("请先结束实时会话")
        // A track that is still loading is not requested again.
        if (slots[value.id]?.committed == false) return
        // At most 8 sleep slots: committed ones, plus pending ones while the current request kind
        // is sleep.
        if (value.kind == PlaybackKind.SLEEP && value.id !in slots && slots.values.count { it.track.kind == PlaybackKind.SLEEP && (it.committed || requests.kind == PlaybackKind.SLEEP) } >= 8) error("最多合并 8 个睡眠音效，请先移除一个")
        // When begin() reports discard, every uncommitted slot is removed before the new one is
        // added.
        val (chosen, discard) = requests.begin(value.kind)
        if (discard) slots.values.filterNot(Slot::committed).forEach { remove(it.track.id) }
        val queueSource = (candidates ?: musicQueue).filter { it.kind == PlaybackKind.MUSIC }
        val available = (queueSource + value).associateBy(Track::id)
        // Only music gets a queue, ordered by MusicQueuePolicy around the chosen track from the
        // candidate or current music list.
        val queue = if (value.kind == PlaybackKind.MUSIC) MusicQueuePolicy.orderedIds(queueSource.map(Track::id), value.id).mapNotNull(available::get) else emptyList()
        if (value.id !in slots) {
            if (slots.isEmpty()) { if (!focus()) error("音频正在被其他应用使用"); wanted = true }
            slots[value.id] = Slot(value, api.epoch, chosen, pauseRevision, valid, queue, resumeOnReplace, preserveTimer).also { it.speakerScope = api.speakerAccess.scope }; failure = ""; publish(); grant(slots[value.id]!!)
        } else if (value.kind == PlaybackKind.MUSIC) { musicQueue = queue; publish() }
    }
}
