/*
 * Validates and normalizes data exchanged with a learning service: it removes the locale field
 * from outgoing bodies, sorts error responses, parses expiry timestamps, caps buffered PCM audio
 * and checks that sentence, session and turn results match their request and scenario. Failed
 * checks throw IllegalArgumentException through require, and missing or mistyped fields throw from
 * the org.json getters. The methods keep no state; session and turn share the stage lookup.
 */
package com.pellato.supersound.nativeapp

import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object LearningPolicy {
    /**
     * Works on a copy parsed from the string form, so the caller's object keeps its locale key.
     */
    fun requestBody(body: JSONObject): JSONObject =
        JSONObject(body.toString()).apply { remove("locale") }

    /**
     * Besides the unexpected-fields text (trimmed, one trailing period dropped), it also accepts
     * the fallback message that userFacingFailure substitutes, so an already-mapped message still
     * matches.
     */
    fun rejectedBeforeCommit(
        status: Int,
        code: String,
        message: String,
    ): Boolean =
        status == 400 && code == "INVALID_INPUT" &&
            (message.trim().removeSuffix(".") == "Unexpected request fields" ||
                message == "服务响应异常，请稍后重试")

    fun userFacingFailure(message: String): String =
        if (message.trim().removeSuffix(".") == "Unexpected request fields") "服务响应异常，请稍后重试" else message

    fun expiryMillis(raw: String): Long {
        // 小数秒取前三位并补足三位（毫秒），以匹配 SSS 格式；.5 即 500 毫秒。
        val normalized = raw.replace(Regex("\\.(\\d+)")) { "." + it.groupValues[1].take(3).padEnd(3, '0') }
        // XXX 读取带分钟的时区偏移（如 +05:30）以及 Z。
        val pattern = if (normalized.contains('.')) {
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"
        } else {
            "yyyy-MM-dd'T'HH:mm:ssXXX"
        }
        // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
        // over.
        val format = SimpleDateFormat(pattern, Locale.US).apply {
            isLenient = false
        }
        // A text that does not fit the pattern throws ParseException; requireNotNull covers the
        // nullable return.
        return requireNotNull(format.parse(normalized)).time
    }

    /**
     * Caps the buffer at 960000 bytes and keeps the appended count even. Example: current 959995
     * and incoming 10 give remaining 5, then min 5, then 4 after the mask.
     */
    fun pcmBytesToAppend(current: Int, incoming: Int): Int {
        val safeIncoming = incoming.coerceAtLeast(0)
        val remaining = (960000 - current).coerceAtLeast(0)
        // 向下取偶数字节，保证 16 位样本完整。
        return safeIncoming.coerceAtMost(remaining) and -2
    }

    /**
     * Any other status or code pairing counts as a live session.
     */
    fun closedSession(status: Int, code: String): Boolean =
        (status == 404 && code == "LEARNING_SESSION_EXPIRED") ||
            (status == 409 && code == "LEARNING_SESSION_CLOSED")

    /**
     * Returns the nested dialogue object, not the whole record.
     */
    fun sentence(record: JSONObject, requestId: String): JSONObject {
        val dialogue = record.getJSONObject("dialogue")
        require(dialogue.getString("requestId") == requestId) {
            "翻译结果标识不匹配"
        }
        require(dialogue.getString("transcript").isNotBlank())
        require(
            dialogue.getJSONObject("translation").getString("text")
                .isNotBlank()
        )
        return dialogue
    }

    fun session(
        result: JSONObject,
        requestId: String,
        scenario: JSONObject,
    ) {
        require(
            result.getString("requestId") == requestId &&
                result.getString("scenarioId") == scenario.getString("id") &&
                result.getInt("scenarioVersion") == scenario.getInt("version")
        ) { "情景会话标识不匹配" }
        // A revision of at least 1 gives turn a base for its revision + 1 check.
        require(result.getInt("revision") >= 1)
        require(stage(scenario, result.getString("stageId"))) {
            "情景阶段不匹配"
        }
    }

    fun turn(
        result: JSONObject,
        requestId: String,
        session: JSONObject,
        scenario: JSONObject,
    ) {
        // A repeated or skipped turn fails because the revision must be exactly one more than the
        // stored session's.
        require(
            result.getString("requestId") == requestId &&
                result.getString("sessionId") == session.getString("sessionId") &&
                result.getInt("revision") == session.getInt("revision") + 1
        ) { "练习轮次不匹配，请恢复上一条结果" }
        require(stage(scenario, result.getString("stageId")))
        val goals = scenario.getJSONArray("goals")
        val goalIds = (0 until goals.length())
            .map { goals.getJSONObject(it).getString("id") }
            .toSet()
        // An empty progress array passes, and repeated goal ids are not rejected.
        val progress = result.getJSONArray("goalProgress")
        for (i in 0 until progress.length()) {
            require(goalIds.contains(progress.getString(i))) {
                "练习目标不匹配"
            }
        }
    }

    /**
     * Linear scan by id; returns false when the stages array is empty.
     */
    private fun stage(scenario: JSONObject, id: String): Boolean {
        val stages: JSONArray = scenario.getJSONArray("stages")
        for (i in 0 until stages.length()) {
            if (stages.getJSONObject(i).getString("id") == id) return true
        }
        return false
    }
}
