/*
 * Picks the app language from a stored choice or from the system locale tags, and translates
 * Chinese source strings into English or Vietnamese. Each dictionary is keyed by the Chinese text.
 * translate tries an exact match first. For Vietnamese it then maps English text back through its
 * Chinese key. After that it tries {n} templates and finally known label prefixes. Templates are
 * built once per language and kept in a thread-safe cache.
 */
package com.pellato.supersound.nativeapp

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

object LanguagePolicy {
    const val preferenceKey = "native.language"
    const val system = "system"
    val supported = listOf("zh-Hans", "en", "vi")

    /**
     * Anything outside supported, including null and "system", falls back to zh-Hans.
     */
    fun normalize(value: String?) = if (value in supported) value!! else "zh-Hans"

    fun resolve(selection: String?, systemTags: List<String>): String {
        // A concrete supported choice wins; "system" or an unknown value falls through to the
        // system tags.
        if (selection in supported) return normalize(selection)
        // The first tag with a recognised language decides, so ["fr-FR", "vi-VN"] gives vi; if
        // none matches, normalize turns null into zh-Hans.
        val systemLanguage = systemTags.firstNotNullOfOrNull {
            when (Locale.forLanguageTag(it).language) {
                "zh" -> "zh-Hans"
                "en" -> "en"
                "vi" -> "vi"
                else -> null
            }
        }
        return normalize(systemLanguage)
    }

    fun name(code: String) = when (code) {
        "en" -> "English"
        "vi" -> "Tiếng Việt"
        "system" -> "跟随系统"
        else -> "简体中文"
    }

    fun speechLocale(code: String) = when (code) {
        "en" -> "en-US"
        "vi" -> "vi-VN"
        else -> "zh-CN"
    }

    fun translate(text: String, language: String): String {
        // Chinese is the source language, so its text comes back unchanged; unknown language codes
        // also normalize to zh-Hans and take this path.
        if (normalize(language) == "zh-Hans") return text
        val dictionary = dictionary(language)
        dictionary[text]?.let { return it }
        // Handles text that is already English by finding its Chinese key and looking that key up
        // in the Vietnamese dictionary.
        if (language == "vi") NativeTranslations.english.entries.firstOrNull { it.value == text }
            ?.let { dictionary[it.key] }?.let { return it }
        templates(language).forEach { (pattern, template) ->
            pattern.matchEntire(text)?.let { match ->
                return placeholder.replace(template) { marker ->
                    val index = marker.groupValues[1].toInt() + 1
                    match.groupValues.getOrElse(index) { marker.value }
                }
            }
        }
        // These labels carry variable text after them, so only the prefix is translated and the
        // rest is kept.
        listOf(
            "你的角色：", "AI 角色：", "当前阶段：",
            "兼容控制服务 · 设备末尾 "
        ).forEach { prefix ->
            if (text.startsWith(prefix)) {
                return (dictionary[prefix] ?: prefix) + text.removePrefix(prefix)
            }
        }
        return text
    }

    private val placeholder = Regex("\\{(\\d+)\\}")
    private val templateCache = ConcurrentHashMap<String, List<Pair<Regex, String>>>()

    // Keys with {n} placeholders become matching patterns, longest keys tried first.
    private fun templates(language: String) = templateCache.getOrPut(language) {
        dictionary(language).filterKeys { "{0}" in it }.entries
            .sortedByDescending { it.key.length }
            .map { (key, template) ->
                val pattern = placeholder.split(key).joinToString("(.*?)") {
                    Regex.escape(it)
                }
                // DOT_MATCHES_ALL lets a placeholder span line breaks in multi-line text.
                Regex("^$pattern$", RegexOption.DOT_MATCHES_ALL) to template
            }
    }

    /**
     * Any language other than vi uses the English dictionary.
     */
    fun dictionary(language: String): Map<String, String> =
        if (language == "vi") NativeTranslations.vietnamese else NativeTranslations.english
}
