package com.pellato.supersound.nativeapp

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Arrays recurse per element and objects contribute their "name". Strings split on separators or
 * feat/ft/featuring, so "A feat. B, C" gives [A, B, C]. Anything else gives an empty list.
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
 * A bare array is used directly. An object supplies "rows", then "items", and anything else yields
 * no tracks.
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
    return (0 until array.length()).map {
        // A non-object element or a missing "id" throws, which fails the whole list instead of
        // skipping one row.
        array.getJSONObject(it)
    }.map {
        // coverUrl falls back to cover when it is absent.
        Track(it.getString("id"), it.optString("title"), it.optString("category"), it.optString("coverUrl", it.optString("cover")), it.optString("sourceId"), it.optString("categoryId"), it.optString("localAudio"), it.optString("localCover"), it.optString("side"), trackArtists(it.opt("artists")))
    }
}
fun matchesCategory(track: Track, selected: String): Boolean {
    /**
     * 判断曲目是否属于所选分类，兼容本地化名称与分类标识。
     * @param selected 用户选择的显示分类
     * @return 展示分类、分类或分类标识是否匹配
     */
    return categoryLabel(track.category) == selected ||
        selected == "\u5168\u90e8" ||
        run {
            // Aliases are checked against both category and categoryId after trimming and
            // lowercasing. Unlisted selections match their own lowercased text.
            val aliases = when (selected) {
                "\u81ea\u7136" -> setOf("\u81ea\u7136", "nature")
                "\u97f3\u4e50" -> setOf("\u97f3\u4e50", "music")
                "ASMR" -> setOf("asmr")
                "\u6447\u7bee\u66f2" -> setOf("\u6447\u7bee\u66f2", "lullaby")
                "\u767d\u566a\u97f3" -> setOf("\u767d\u566a\u97f3", "noise", "white_noise", "white-noise")
                else -> setOf(selected.lowercase(Locale.ROOT))
            }
            listOf(track.category, track.categoryId).any { it.trim().lowercase(Locale.ROOT) in aliases }
        }
}
/**
 * Blank or whitespace-only input maps to a fixed label. Unknown values return untrimmed in their
 * original case.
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
