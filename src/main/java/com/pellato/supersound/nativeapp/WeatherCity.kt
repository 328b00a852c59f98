/*
 * Resolves a comma-separated place query against already-fetched candidate cities into exactly one
 * AssistantArea. `select` drops candidates with out-of-range coordinates or mismatching
 * qualifiers, merges near-duplicates and builds the area label. It throws WeatherFailure when the
 * query is malformed, nothing matches, or more than one place remains.
 */
package com.pellato.supersound.nativeapp

import java.util.Locale
import kotlin.math.abs

data class WeatherCity(
    val city: String,
    val region: String,
    val country: String,
    val countryCode: String,
    val latitude: Double,
    val longitude: Double,
    val district: String = "",
) {
    companion object {
        fun select(query: String, candidates: List<WeatherCity>): AssistantArea {
            // Splits on both the ASCII comma and the full-width comma, so "Hanoi，VN" and
            // "Hanoi,VN" give the same parts.
            val parts = query.split(Regex("[,，]")).map { it.trim() }
            // An empty query, or one with a trailing or doubled comma such as "Paris,", yields a
            // blank part and is rejected here.
            if (parts.any { it.isBlank() }) throw WeatherFailure("请输入有效的城市或区县名称")
            // Keep candidates with valid coordinates whose names (or localized country names) match every extra query part
            val filtered = candidates.filter { candidate ->
                abs(candidate.latitude) <= Double.MAX_VALUE &&
                    abs(candidate.longitude) <= Double.MAX_VALUE &&
                    candidate.latitude in -90.0..90.0 && candidate.longitude in -180.0..180.0 &&
                    parts.drop(1).all { scope ->
                        val locale = Locale("", candidate.countryCode.uppercase())
                        (
                            listOf(
                                candidate.region,
                                candidate.country,
                                candidate.countryCode,
                                candidate.city,
                                candidate.district,
                            ) + listOf(
                                "en",
                                "vi",
                                "zh-Hans",
                            ).map { locale.getDisplayCountry(Locale.forLanguageTag(it)) }
                        ).any { it.equals(scope, ignoreCase = true) }
                    }
            }.distinctBy {
                "${it.countryCode.lowercase()}|${it.region.lowercase()}|${it.city.lowercase()}|${Math.rint(it.latitude * 100.0)}|${Math.rint(it.longitude * 100.0)}"
            }
            // The message differs between an empty candidate list and candidates that all failed
            // the qualifier check.
            if (filtered.isEmpty()) throw WeatherFailure(if (candidates.isEmpty()) "未找到城市，请输入更具体的城市名称" else "未找到匹配地区，请使用 城市,国家代码 或 城市,省州 名称")
            // Candidates that merged in distinctBy no longer count as ambiguous, since their
            // rounded keys matched; 48.8566 becomes 4886.0.
            if (filtered.size != 1) {
                // Builds at most three distinct labels for the error, skipping blank and repeated
                // name fields.
                val options = filtered.map {
                    listOf(it.city, it.district, it.region, it.country).filter(String::isNotBlank).distinctBy(String::lowercase).joinToString("，")
                }.distinct().take(3)
                throw WeatherFailure("有多个同名城市，请输入更具体的城市名称：${options.joinToString("；")}")
            }
            val candidate = filtered.single()
            // Drops fields equal to the city name, so city "Hanoi" with region "Hanoi" and country
            // "Vietnam" gives the label "Vietnam".
            val regionParts = listOf(candidate.district, candidate.region, candidate.country).filter { it.isNotBlank() && !it.equals(candidate.city, ignoreCase = true) }.distinctBy(String::lowercase)
            return AssistantArea(candidate.city, regionParts.joinToString("，"), candidate.latitude, candidate.longitude)
        }
    }
}
