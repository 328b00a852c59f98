/*
 * Turns a JSON object into an AssistantCommand only if it has exactly the keys action, query and
 * value, all as strings, and passes the rule for its action. Any failure throws, from require or
 * error, and no command is built.
 */
package com.pellato.supersound.nativeapp

import org.json.JSONObject

data class AssistantCommand(
    val action: String,
    val query: String,
    val value: String
) {
    companion object {
        private val allowedKeys = setOf("action", "query", "value")
        /**
         * parse never reads this list, so an action listed here is still judged only by the when
         * block below.
         */
        val capabilities = listOf(
            "music.recommend",
            "sleep.timer.set",
            "sleep.timer.cancel",
            "sleep.timer.status",
            "assistant.close",
            "web.search.local",
            "time.now",
            "weather.query"
        )

        fun parse(raw: JSONObject): AssistantCommand {
            // Key sets must match exactly, so a missing or extra key is rejected, for example an
            // object holding only action and query.
            require(raw.keys().asSequence().toSet() == allowedKeys) {
                "暂不支持这条指令，请换一种说法。"
            }
            // The safe cast rejects non-string values, so a volume sent as the number 50 fails and
            // must arrive as "50".
            val action = raw.get("action") as? String ?: error("指令格式不正确")
            val query = raw.get("query") as? String ?: error("指令格式不正确")
            val value = raw.get("value") as? String ?: error("指令格式不正确")
            // Any action not listed falls to false. For example, player.volume.adjust with "+15"
            // passes because '+' leads and "15" is within 1..100.
            val valid = when (action) {
                "player.previous", "player.resume", "player.pause", "player.next", "player.stop",
                "none", "assistant.close", "light.on", "light.off", "light.next",
                "sleep.timer.cancel", "sleep.timer.status",
                "time.now" -> query.isEmpty() && value.isEmpty()
                "player.volume" -> query.isEmpty() && value.number(0..100)
                "sleep.timer.set" -> query.isEmpty() && value.number(1..28800)
                "light.color" -> query.isEmpty() && value.number(1..7)
                "light.brightness" -> query.isEmpty() && value in listOf("bright", "medium", "dim")
                "sound.preset" -> query in listOf("", "phone", "speaker") &&
                    value in SpeakerActions.presets + listOf("next", "choose")
                "player.volume.adjust" -> query.isEmpty() && (
                    value in listOf("up", "down") || (
                        value.firstOrNull() in listOf('+', '-') && value.drop(1).number(1..100)
                    )
                )
                "music.recommend" -> query.isEmpty() && value in listOf("play", "suggest")
                "chat.reply" -> query.isEmpty() && value.isNotBlank() && value.length <= 500
                "music.play", "music.search" -> query.isNotBlank() && value.length <= 100
                "web.search", "web.search.local", "weather.query" ->
                    query.isNotBlank() && value.isEmpty() && '\n' !in query && '\r' !in query
                "player.volume.step" -> query.isEmpty() && value.number(1..100)
                else -> false
            }
            // The 160-character query cap applies on top of each action's rule, so music.play with
            // a 161-character query fails.
            require(valid && query.length <= 160) {
                "暂不支持这条指令，请换一种说法。"
            }
            return AssistantCommand(action, query, value)
        }

        // Accepts only canonical decimal integers (no sign, no leading zeros) within the range.
        private fun String.number(range: IntRange): Boolean {
            // The regex rejects "007" and "-5". Digit strings too large for Int become null from
            // toIntOrNull and so yield false.
            val integer = takeIf { it.matches(Regex("0|[1-9][0-9]*")) }?.toIntOrNull()
            return integer?.let { it in range } == true
        }
    }
}
