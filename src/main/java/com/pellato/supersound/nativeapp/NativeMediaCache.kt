/*
 * Keeps a disk cache of music and image downloads under the app cache directory, keyed by
 * 64-character hex SHA-256 digests, with a JSON index that is reloaded at construction and
 * rewritten after each change. Readers go through acquire, which returns a Lease that pins the
 * entry against eviction until release. image and music resolve a URL, try acquire, and fall back
 * to download. download reserves space under the monitor, streams to a .partial file while
 * checking size, type and signature, then renames it to .bin and records it. clearUnused bumps a
 * generation counter so in-flight downloads abort.
 */
package com.pellato.supersound.nativeapp

import android.content.Context
import android.os.StatFs
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URI
import java.security.MessageDigest
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class NativeMediaCache(context: Context) {
    /**
     * used counts music plus images; protected sums the bytes of entries holding at least one
     * lease.
     */
    data class Snapshot(val total: Long, val free: Long, val limit: Long, val music: Long, val images: Long, val `protected`: Long) { val used: Long get() = music + images }
    data class Lease(val key: String, val file: File)
    /**
     * created is wall-clock milliseconds and maxAge is in milliseconds, while access is an
     * ordering counter rather than a time.
     */
    private data class Record(val key: String, val kind: String, val bytes: Long, val created: Long, val maxAge: Long, var access: Long)

    private val root = File(context.cacheDir, "supersound-media-v1").apply { mkdirs() }
    private val index = File(root, "index.json")
    private val records = LinkedHashMap<String, Record>()
    // Active leases per key; pinned entries are never evicted.
    private val pins = LinkedHashMap<String, Int>()
    // Keys cleared while pinned; deleted once their last lease is released.
    private val deferred = LinkedHashSet<String>()
    /**
     * Keys with a download in progress; a second download of the same key returns null at once.
     */
    private val transfers = LinkedHashSet<String>()
    // Space promised to downloads still in progress.
    private val reservations = LinkedHashMap<String, Long>()
    /**
     * Restored from the highest persisted value so the LRU order continues across restarts.
     */
    private var access = 0L
    /**
     * Incremented by clearUnused; downloads compare it against the value they started with.
     */
    private var generation = 0L

    init {
        // A missing or corrupt index leaves the cache empty, and a failure partway keeps the
        // entries read before it.
        runCatching {
            val array = JSONArray(index.readText())
            for (i in 0 until array.length()) {
                val entry = array.getJSONObject(i)
                val key = entry.getString("key"); val kind = entry.getString("kind")
                if (!key.matches(Regex("[a-f0-9]{64}")) || kind !in listOf("music", "image")) continue
                val file = File(root, "$key.bin"); val bytes = entry.getLong("bytes")
                // An entry whose file length no longer matches is dropped, and the sweep below
                // then deletes its file because it is not in records.
                if (bytes <= 0 || file.length() != bytes) continue
                val record = Record(key, kind, bytes, entry.getLong("created"), entry.optLong("maxAge", NativeCachePolicy.MAX_AGE), entry.getLong("access"))
                records[key] = record; access = maxOf(access, record.access)
            }
        }
        // Drop leftover partial downloads and files missing from the index.
        root.listFiles().orEmpty().filter { it.isFile && it.name.matches(Regex("[a-f0-9]{64}\\.(partial|bin)")) && !records.containsKey(it.name.removeSuffix(".bin")) }.forEach { it.delete() }
    }

    @Synchronized private fun persist() {
        runCatching {
            val array = JSONArray(); records.values.forEach { array.put(JSONObject().put("key", it.key).put("kind", it.kind).put("bytes", it.bytes).put("created", it.created).put("maxAge", it.maxAge).put("access", it.access)) }
            // Writes to index.tmp and renames it over the index; if the rename fails, the index is
            // deleted and the rename retried, and errors are swallowed.
            val temp = File(root, "index.tmp"); temp.writeText(array.toString()); if (!temp.renameTo(index)) { index.delete(); temp.renameTo(index) }
        }
    }
    private fun disk() = StatFs(root.path)
    @Synchronized fun snapshot(): Snapshot {
        val fs = disk(); val total = fs.totalBytes; val free = fs.availableBytes; val existing = records.values.sumOf { it.bytes }
        // Taking a snapshot also evicts down to 90% of the budget, e.g. a 1000 MiB limit trims to
        // 900 MiB.
        val limit = NativeCachePolicy.budget(total, free, existing); trim(limit * 9 / 10)
        return Snapshot(total, free, limit, records.values.filter { it.kind == "music" }.sumOf { it.bytes }, records.values.filter { it.kind == "image" }.sumOf { it.bytes }, records.values.filter { (pins[it.key] ?: 0) > 0 }.sumOf { it.bytes })
    }
    // Evicts least recently used, unpinned entries until the total fits the target.
    @Synchronized private fun trim(target: Long) {
        var used = records.values.sumOf { it.bytes }
        // Oldest access first, with the key as tiebreak; pinned entries are skipped, so usage can
        // stay above the target.
        records.values.sortedWith(compareBy<Record> { it.access }.thenBy { it.key }).forEach { record ->
            if (used <= target.coerceAtLeast(0) || (pins[record.key] ?: 0) > 0) return@forEach
            File(root, "${record.key}.bin").delete(); records.remove(record.key); used -= record.bytes
        }
        persist()
    }
    @Synchronized fun acquire(key: String): Lease? {
        val record = records[key] ?: return null; val file = File(root, "$key.bin")
        // Stale when its age reaches the lower of its own maxAge and MAX_AGE, when the file size
        // changed, or when it was cleared while pinned.
        if (System.currentTimeMillis() - record.created >= minOf(record.maxAge, NativeCachePolicy.MAX_AGE) || file.length() != record.bytes || key in deferred) {
            // A leased stale entry is kept on disk for its holders, and this caller still gets
            // null.
            if ((pins[key] ?: 0) == 0) { file.delete(); records.remove(key); persist() }
            return null
        }
        // Marks the entry most recently used and adds one pin; every acquire needs a matching
        // release.
        record.access = ++access; pins[key] = (pins[key] ?: 0) + 1; persist(); return Lease(key, file)
    }
    fun release(lease: Lease) = synchronized(this) {
        // An extra release clamps at zero instead of going negative.
        val count = ((pins[lease.key] ?: 0) - 1).coerceAtLeast(0)
        if (count == 0) { pins.remove(lease.key); if (deferred.remove(lease.key)) { File(root, "${lease.key}.bin").delete(); records.remove(lease.key); persist() } }
        else { pins[lease.key] = count }
    }
    /**
     * Unpinned entries are deleted now; pinned ones are marked deferred so release deletes them
     * and acquire refuses them.
     */
    @Synchronized fun clearUnused() { generation++; records.values.toList().forEach { record -> if ((pins[record.key] ?: 0) > 0) deferred += record.key else { File(root, "${record.key}.bin").delete(); records.remove(record.key) } }; persist() }

    private fun resolve(api: Api, path: String): String {
        val uri = URI(path)
        // Absolute URIs must be HTTPS with a host and no user info; relative paths go through
        // NativePolicy.mediaUrl with api.base.
        if (uri.isAbsolute) { require(uri.scheme == "https" && uri.host != null && uri.userInfo == null) { "媒体地址必须使用 HTTPS" }; return path }
        return NativePolicy.mediaUrl(api.base, path, false)
    }

    fun image(api: Api, path: String): ByteArray {
        // The key includes the scope digest, so different base URLs or tokens never share entries.
        val url = resolve(api, path); val key = digest("${scope(api)}|image|$url")
        val lease = acquire(key)
        if (lease != null) return try { lease.file.readBytes() } finally { release(lease) }
        // A null from download means the same key is already downloading.
        return download(api, key, url, "image") ?: error("图片缓存正在更新，请重试")
    }

    fun music(api: Api, key: String, path: String) {
        // Only ensures the file is cached; a hit releases its lease immediately.
        acquire(key)?.also { release(it); return }
        download(api, key, resolve(api, path), "music")
    }

    // Returns the image bytes for images, null for music or when the key is already being downloaded.
    private fun download(api: Api, key: String, url: String, kind: String): ByteArray? {
        val temp = File(root, "$key.partial"); val startingGeneration: Long
        val cacheLimit: Long
        val effectiveLimit: Long
        synchronized(this) {
            if (!transfers.add(key)) return null
            startingGeneration = generation
            val snapshot = snapshot()
            val activeReservations = reservations.values.sum()
            // Music may take up to 256 MiB and images 10 MiB, capped at half the budget; a 100 MiB
            // limit gives music a 50 MiB quota.
            val quota = minOf(if (kind == "music") 256 * NativeCachePolicy.MIB else 10 * NativeCachePolicy.MIB, snapshot.limit / 2)
            // Evicts enough that the quota plus other downloads' reservations fit.
            trim((snapshot.limit - quota - activeReservations).coerceAtLeast(0))
            val verified = (snapshot.limit - records.values.sumOf { it.bytes } - activeReservations).coerceAtLeast(0)
            // The limit is the smaller of the quota and the budget left after records and
            // reservations.
            effectiveLimit = minOf(quota, verified)
            // Images may read up to 10 MiB even when they will not be cached, because the bytes go
            // back to the caller.
            cacheLimit = if (kind == "image") 10 * NativeCachePolicy.MIB else effectiveLimit
            if (kind == "music" && cacheLimit < NativeCachePolicy.MIB) {
                transfers.remove(key); throw IllegalStateException("可用缓存空间不足")
            }
            // Other downloads subtract this reservation until the finally block removes it.
            reservations[key] = effectiveLimit
        }
        // The finally block deletes the partial file, which is already gone after a successful
        // rename, and frees the transfer slot and reservation.
        try {
            api.client.newCall(Request.Builder().url(url).header("X-Syvoza-App-Id", "YOUR_APP_ID").header("Accept-Encoding", "identity").apply { if (kind == "music") header("X-SuperSound-Media-Cache", "1") }.build()).execute().use { response ->
                if (!response.isSuccessful || response.code == 206) error("缓存资源响应无效")
                val body = response.body ?: error("空缓存资源")
                val declared = body.contentLength()
                // An unknown length is -1 and passes here; the loop enforces the limit on bytes
                // actually read.
                if (declared > cacheLimit) error("缓存文件超出上限")
                val type = response.header("Content-Type").orEmpty().substringBefore(';').lowercase()
                val typeOk = if (kind == "music") type.startsWith("audio/") || type == "application/octet-stream" else type.startsWith("image/")
                if (!typeOk) error("缓存资源类型无效")
                val cacheControl = response.header("Cache-Control").orEmpty().lowercase()
                // Music needs only the absence of no-store; images also need no no-cache and a
                // declared length between 1 and the effective limit, which must be at least 1024.
                val cacheable = !cacheControl.contains("no-store") && (kind == "music" || (!cacheControl.contains("no-cache") && effectiveLimit >= 1024 && declared in 1..effectiveLimit))
                if (kind == "music" && !cacheable) error("服务器不允许缓存这首音乐")
                var written = 0L
                val output = if (cacheable) temp.outputStream() else null
                val retained = if (kind == "image") ByteArrayOutputStream() else null
                // First 64 bytes, used to verify the file format.
                val signature = ByteArrayOutputStream()
                output.use { out -> body.byteStream().use { input ->
                    val buffer = ByteArray(32 * 1024)
                    while (true) {
                        val read = input.read(buffer); if (read < 0) break
                        written += read
                        if (written > cacheLimit || cacheable && written > effectiveLimit) error("缓存文件超出上限")
                        if (signature.size() < 64) signature.write(buffer, 0, minOf(read, 64 - signature.size()))
                        // Aborts as soon as clearUnused has run since the download started.
                        synchronized(this) { if (startingGeneration != generation) error("缓存已清理") }
                        if (out != null) {
                            // Stops writing once free space falls to the policy reserve.
                            if (disk().availableBytes <= NativeCachePolicy.reserve(disk().totalBytes)) error("系统剩余空间不足")
                            out.write(buffer, 0, read)
                        }
                        retained?.write(buffer, 0, read)
                    }
                } }
                // With no declared length the match check is skipped, but at least one byte is
                // required.
                if (written <= 0 || declared >= 0 && declared != written) error("缓存下载不完整")
                if (!MediaSignature.accepts(kind, signature.toByteArray())) error("缓存资源格式无效")
                if (cacheable) {
                    // A max-age of 600 with Age 100 stores 500,000 ms; the result is clamped to 0
                    // through 86,400 seconds, and a missing max-age uses MAX_AGE.
                    val maxAge = Regex("max-age\\s*=\\s*(\\d+)").find(cacheControl)?.groupValues?.get(1)?.toLongOrNull()
                    val age = response.header("Age")?.toLongOrNull() ?: 0
                    // The generation is checked again under the lock before publishing, and
                    // deferred is cleared so the new entry is not refused.
                    synchronized(this) { if (startingGeneration != generation) error("缓存已清理"); if (!temp.renameTo(File(root, "$key.bin"))) error("缓存写入失败"); deferred.remove(key); records[key] = Record(key, kind, written, System.currentTimeMillis(), maxAge?.let { (it - age).coerceIn(0, 86_400) * 1000 } ?: NativeCachePolicy.MAX_AGE, ++access); persist() }
                }
                // Images return their bytes whether or not they were cached; music returns null.
                return retained?.toByteArray()
            }
        } finally { temp.delete(); synchronized(this) { transfers.remove(key); reservations.remove(key) } }
    }

    companion object {
        /**
         * Lowercase hex, matching the 64-character key pattern checked when the index loads.
         */
        fun digest(value: String) = MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }
        fun scope(api: Api) = digest("${api.base}|${api.token}")
        fun musicKey(scope: String, id: String, revision: String) = digest("$scope|music|$id|$revision")
    }
}
