/*
 * Runs one web search at a time through SyvozaBrowserSearch and reports its results on the main
 * thread. After starting a search, it polls the JSON status every 250 ms until the search
 * finishes, fails, is cancelled, stops being valid or passes a 24-second deadline. The identifier
 * field is the shared state: cancel empties it, and a scheduled poll only acts while identifier
 * still holds its own request id.
 */
package com.pellato.supersound.nativeapp

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.syvoza.voice.SyvozaBrowserSearch
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class PhoneWebSearch(private val context: Context) {
    private val main = Handler(Looper.getMainLooper())
    /**
     * Request id whose polls may still act; an empty value means no search is live.
     */
    private var identifier = ""

    fun cancel() {
        identifier = ""
        SyvozaBrowserSearch.stop()
    }

    fun search(
        query: String,
        locale: String,
        valid: () -> Boolean,
        done: (JSONArray) -> Unit,
        error: (String) -> Unit
    ) {
        // Dropping the earlier search changes identifier, so that search's pending poll returns
        // without calling its callbacks.
        cancel()
        // Without an Activity no search starts, and the error callback runs at once.
        val activity = context as? Activity ?: return error("暂时无法回答，请稍后重试")
        val requestId = UUID.randomUUID().toString()
        identifier = requestId
        // Deadline on the monotonic clock: a search started at 100000 ms fails on the first poll
        // at or after 124000 ms.
        val deadline = SystemClock.elapsedRealtime() + 24_000L
        SyvozaBrowserSearch.start(activity, requestId, query, locale)

        fun poll() {
            if (identifier != requestId) return
            // A caller that is no longer valid stops the search silently, with no callback.
            if (!valid()) return cancel()
            try {
                val status = JSONObject(SyvozaBrowserSearch.poll())
                // A status for another request id is skipped, so polling goes on until the
                // deadline.
                if (status.optString("id") == requestId) {
                    when (status.optString("state")) {
                        "done" -> {
                            val results = status.optJSONArray("results") ?: JSONArray()
                            if (results.length() == 0) {
                                // An empty result list counts as a failure and goes through the
                                // catch below.
                                throw IllegalStateException("暂时无法回答，请补充问题后重试")
                            }
                            cancel()
                            return done(results)
                        }
                        "error", "cancelled" -> throw IllegalStateException("暂时无法回答，请稍后重试")
                    }
                }
                if (SystemClock.elapsedRealtime() >= deadline) {
                    throw IllegalStateException("思考时间较长，请稍后重试")
                }
                main.postDelayed({ poll() }, 250)
            } catch (e: Exception) {
                cancel()
                // Unparsable poll output also lands here; the error callback only runs while the
                // caller is still valid.
                if (valid()) error(e.message ?: "暂时无法回答，请稍后重试")
            }
        }

        main.postDelayed({ poll() }, 250)
    }
}
