/*
 * Runs one command at a time against a TF-card music device through the write callback and
 * publishes the results as Compose state. request marks the object busy, stores the completion,
 * writes the command and arms a stall timer. The write confirmation (onWritten) and incoming bytes
 * (receive) can arrive in either order, so a reply that comes first is held in earlyReply. finish
 * clears the request and runs the completion, which may chain the next request, as readTrack does
 * name by name. One timer slot is shared by every delay, and catalogRevision lets callbacks tell
 * that the name list was invalidated.
 */
package com.pellato.supersound.nativeapp

import android.os.Handler
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class TfMusic(
    private val handler: Handler,
    private val write: (String) -> Boolean,
    private val onWriteStalled: () -> Unit,
) {
    var status by mutableStateOf<TfStatus?>(null)
        private set
    var busy by mutableStateOf(false)
        private set
    var message by mutableStateOf("")
        private set
    var needsMode by mutableStateOf(false)
        private set
    var pageStart by mutableStateOf(1)
        private set
    /**
     * One-based track index to filename, filled by readTrack.
     */
    private val names = mutableStateMapOf<Int, String>()
    private val frames = TfFrames()
    private val pageSize = 20
    private var exchange: TfExchange? = null
    private var completion: ((TfReply?) -> Unit)? = null
    private var timer: Runnable? = null
    /**
     * A reply parsed while the write is still unconfirmed; onWritten delivers it.
     */
    private var earlyReply: TfReply? = null
    private var legacyWritten: ((Boolean) -> Unit)? = null
    private var writePending = false
    /**
     * Bumped whenever the name list is invalidated; readTrack callbacks compare it to drop stale
     * results.
     */
    private var catalogRevision = 0

    fun probe() = request("TF01") { response -> response?.status?.let(::update) }

    /**
     * Loads only on first open: nothing cached, no error shown and no pending mode switch.
     */
    fun open() { if (tracks.isEmpty() && message.isEmpty() && !needsMode) refresh() }
    fun refresh() {
        if (busy || status == null) return
        needsMode = false
        message = ""
        readStatusAndPage(refreshCatalog = true)
    }
    fun changePage(direction: Int) {
        // E.g. pageStart 1 going back, or pageStart 21 with count 40 going forward, does nothing.
        if (busy || (direction < 0 && pageStart == 1) || (direction > 0 && !hasNext)) return
        pageStart += direction * pageSize
        message = ""
        readTrack(pageStart, catalogRevision)
    }
    fun switchMode() {
        if (busy || status?.ready != true) return
        message = ""
        request("TF08") { response ->
            if (response?.ok == true) {
                needsMode = false
                busy = true
                // busy stays true during the delay, so every guarded call returns early until the
                // status is re-read.
                schedule(2_200L) {
                    busy = false
                    readStatusAndPage(refreshCatalog = false)
                }
            } else message = "切换 TF 卡模式失败"
        }
    }
    fun play(index: Int) {
        if (index !in 1..(status?.count ?: 0)) return
        control("TF03${tfIndex(index)}")
    }
    fun control(command: String) {
        if (busy || status?.ready != true || needsMode) return
        message = ""
        request(command) { response ->
            if (response?.ok == true) {
                request("TF07") { response -> response?.status?.let(::update) }
            } else message = "播放操作失败，请重试"
        }
    }
    fun sendLegacy(payload: String, done: (Boolean) -> Unit): Boolean {
        if (status == null) return false
        request(payload, done) {}
        return true
    }
    private fun request(
        command: String,
        onWrite: ((Boolean) -> Unit)? = null,
        done: (TfReply?) -> Unit,
    ) {
        // Throws IllegalStateException if a request is already in flight; sendLegacy does not
        // check busy first.
        check(!busy)
        busy = true
        exchange = TfExchange(command)
        completion = done
        legacyWritten = onWrite
        writePending = true
        if (!write(command)) {
            // A failed write completes at once with a null reply.
            onWritten(false)
            return
        }
        // onWritten replaces this stall timer with a reply wait, or finish cancels it.
        schedule(8_500L, onWriteStalled)
    }
    fun onWritten(success: Boolean): Boolean {
        // Returns false when no write is awaiting confirmation.
        if (!writePending) return false
        writePending = false
        legacyWritten?.invoke(success)
        legacyWritten = null
        val reply = earlyReply
        // Success without a reply waits 2000 ms for receive to finish it; a failed write discards
        // any early reply.
        if (success && reply == null) schedule(2_000L) { finish(null) }
        else finish(if (success) reply else null)
        return true
    }
    fun receive(bytes: ByteArray) {
        val sent = exchange
        frames.feed(bytes, sent?.command).forEach { frame ->
            if (frame.startsWith("TF93") && status != null) parseTfStatus(frame)?.let(::update)
            val active = exchange ?: return@forEach
            // Skips frames when the exchange changed during feeding or a reply is already held.
            if (active !== sent || earlyReply != null) return@forEach
            val reply = active.receive(frame) ?: return@forEach
            // Before confirmation the reply is only stored; finishing here would run the
            // completion ahead of onWritten.
            if (writePending) earlyReply = reply else finish(reply)
        }
    }
    fun reset() {
        val legacy = legacyWritten
        clearRequest()
        frames.clear()
        busy = false
        status = null
        message = ""
        needsMode = false
        names.clear()
        pageStart = 1
        catalogRevision += 1
        // The legacy callback runs last, after all state has been reset.
        legacy?.invoke(false)
    }
    private fun finish(reply: TfReply?) {
        val done = completion
        clearRequest()
        // On timeout or failure the partial frame buffer is dropped.
        if (reply == null) frames.clear()
        busy = false
        done?.invoke(reply)
    }
    private fun clearRequest() {
        timer?.let(handler::removeCallbacks)
        timer = null
        exchange = null
        completion = null
        earlyReply = null
        legacyWritten = null
        writePending = false
    }
    private fun schedule(delay: Long, action: () -> Unit) {
        timer?.let(handler::removeCallbacks)
        val next = Runnable(action)
        handler.postDelayed(next, delay)
        timer = next
    }
    private fun update(next: TfStatus) {
        val old = status
        // Only a change in ready or count invalidates the catalog; a new current track or playback
        // value keeps the names.
        if (old == null || old.ready != next.ready || old.count != next.count) {
            names.clear()
            pageStart = 1
            needsMode = false
            message = ""
            catalogRevision += 1
        }
        status = next
    }
    private fun readStatusAndPage(refreshCatalog: Boolean = false) = request("TF01") { response ->
        val next = response?.status
        if (next == null) {
            message = "读取 TF 卡失败，请重试"
            return@request
        }
        update(next)
        if (refreshCatalog && next.ready && next.count > 0) {
            names.clear()
            pageStart = 1
            catalogRevision += 1
        }
        if (next.ready && next.count > 0) readTrack(pageStart, catalogRevision)
    }
    // Reads the first name still missing on the current page, then continues with the next one.
    private fun readTrack(index: Int, revision: Int) {
        // E.g. pageStart 21, count 30: last is 30, so only 21..30 are requested.
        val last = (pageStart + pageSize - 1).coerceAtMost(status?.count ?: 0)
        val missing = (index..last).firstOrNull { it !in names } ?: return
        request("TF02${tfIndex(missing)}") { response ->
            if (catalogRevision != revision) return@request
            val name = response?.filename
            if (response?.ok == true && name != null) {
                names[missing] = name
                readTrack(missing + 1, revision)
            } else {
                // needsMode is set only when track 1 itself is rejected.
                needsMode = missing == 1 && response?.rejected == true
                message = if (needsMode) "切换到 TF 卡模式后可读取曲目，音箱可能会开始播放"
                else "读取 TF 卡失败，请重试"
            }
        }
    }
    /**
     * Lists only names already loaded for the current page, in index order.
     */
    val tracks get() = (pageStart until pageStart + pageSize).mapNotNull { index ->
        names[index]?.let { index to it }
    }
    /**
     * E.g. pageStart 1, count 20: 21 <= 20 is false, so no next page.
     */
    val hasNext get() = pageStart + pageSize <= (status?.count ?: 0)
}
