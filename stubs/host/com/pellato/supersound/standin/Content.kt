/*
 * Serves side-B catalog pages, play tickets that point at media paths, and each account's
 * favourites, which are kept in memory per account. media() builds the WAV or PNG bytes for a
 * request from its file name. The assistant's recommendations use favoritesOf and row.
 */
package com.pellato.supersound.standin

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.sin
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

/**
 * The backend stand-in's music side (side B): the catalog, play tickets, each account's
 * favourites, and the media files themselves. Audio is a short WAV tone and a cover a plain
 * colour, both made from the content id, so every item really downloads and plays.
 */
object Content {
    class Item(val id: String, val title: String, val category: String, val artists: List<String>)

    val catalog = listOf(
        Item("music-evening-piano", "Evening Piano", "pure_music", listOf("Lin Hai")),
        Item("music-slow-river", "Slow River", "pure_music", listOf("Mei")),
        Item("music-night-lullaby", "Night Lullaby", "lullaby", listOf("Ada Song")),
        Item("music-soft-rain", "Soft Rain Piano", "pure_music", listOf("Lin Hai", "Mei")),
    )
    private val favorites = ConcurrentHashMap<String, MutableSet<String>>()

    fun favoritesOf(accountId: String) = catalog.filter { it.id in favorites[accountId].orEmpty() }

    fun row(item: Item) = JSONObject().put("id", item.id).put("title", item.title).put("category", item.category).put("side", "B")
        .put("available", true).put("coverUrl", "/syvoza/media/covers/${item.id}.png").put("artists", JSONArray(item.artists))

    fun handle(ex: Exchange): MockResponse? = with(ex) {
        when {
            on("GET", "/content") -> {
                val page = query("page")?.toIntOrNull()?.coerceAtLeast(1) ?: 1
                val size = query("pageSize")?.toIntOrNull()?.coerceIn(1, 50) ?: 20
                val rows = catalog.filter { query("side") in listOf(null, "B") }
                Exchange.ok(JSONObject().put("rows", JSONArray(rows.drop((page - 1) * size).take(size).map(::row))).put("total", rows.size))
            }
            on("POST", "/content/{}/play") -> {
                if (account == null) return@with Accounts.unauthorized()
                val item = catalog.firstOrNull { it.id == segment(1) } ?: return@with Exchange.fail(404, "CONTENT_UNKNOWN", "内容不存在")
                val expires = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(System.currentTimeMillis() + 600_000))
                Exchange.ok(JSONObject().put("contentId", item.id).put("url", "/syvoza/media/audio/${item.id}.wav").put("expiresAt", expires).put("cacheAllowed", true).put("cacheVersion", "1"))
            }
            on("GET", "/favorites") -> {
                val account = account ?: return@with Accounts.unauthorized()
                val ids = favorites[account.id].orEmpty()
                Exchange.ok(JSONObject().put("rows", JSONArray(catalog.filter { it.id in ids }.map(::row))))
            }
            on("PUT", "/favorites/{}") -> {
                val account = account ?: return@with Accounts.unauthorized()
                val item = catalog.firstOrNull { it.id == segment(1) } ?: return@with Exchange.fail(404, "CONTENT_UNKNOWN", "内容不存在")
                val ids = favorites.getOrPut(account.id) { ConcurrentHashMap.newKeySet() }
                if (body.optBoolean("favorite")) ids += item.id else ids -= item.id
                Exchange.ok(JSONObject().put("id", item.id).put("favorite", item.id in ids))
            }
            else -> null
        }
    }

    /** Media below /syvoza/media/: audio/<id>.wav, covers/<id>.png, speakers/<name>.png. */
    fun media(path: String): MockResponse {
        val name = path.substringAfterLast('/')
        return when {
            path.contains("/audio/") && catalog.any { "${it.id}.wav" == name } ->
                MockResponse().setHeader("Content-Type", "audio/wav").setHeader("Cache-Control", "private, max-age=600").setBody(Buffer().write(tone(name)))
            path.contains("/covers/") || path.contains("/speakers/") ->
                MockResponse().setHeader("Content-Type", "image/png").setHeader("Cache-Control", "max-age=3600").setBody(Buffer().write(cover(name)))
            else -> Exchange.fail(404, "NOT_FOUND", "Not found")
        }
    }

    /** Three seconds of a tone whose pitch follows the name, 8 kHz mono 16-bit. */
    private fun tone(name: String): ByteArray {
        val rate = 8000
        val frequency = 220.0 + (name.hashCode() and 0xff)
        val data = ByteBuffer.allocate(3 * rate * 2).order(ByteOrder.LITTLE_ENDIAN)
        repeat(3 * rate) { data.putShort((sin(2 * PI * frequency * it / rate) * 8000).toInt().toShort()) }
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + data.capacity()).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16).put("data".toByteArray()).putInt(data.capacity())
        return header.array() + data.array()
    }

    /** A plain square in a colour taken from the name. */
    private fun cover(name: String): ByteArray {
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = Color(name.hashCode() or 0x404040 and 0xffffff); fillRect(0, 0, 64, 64); dispose() }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }
}
