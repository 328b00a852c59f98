/*
 * Unit-tests LearningPolicy's pure checks, and Learning driven by a scripted in-process
 * LearningHost, with no UI. Host logs every request as "METHOD path" with its body and answers it
 * synchronously through reply. A test sets reply, calls a Learning method, then reads host.sent
 * and Learning's state. The tests cover how requests are cleaned and replies validated. They also
 * cover how a sentence of unknown fate is recovered by asking its state before posting again, and
 * how history pages merge and start over.
 */
package com.pellato.supersound.nativeapp

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LearningRulesTest {
    /** A host whose server answers at once with reply(request, body): a JSONObject or a LearningFailure. */
    private class Host : LearningHost {
        /**
         * Every request in order, paired with its JSON body, or null when none was given.
         */
        val sent = mutableListOf<Pair<String, JSONObject?>>()
        /**
         * By default every request gets an empty object; tests swap the function between calls.
         */
        var reply: (String, JSONObject?) -> Any = { _, _ -> JSONObject() }
        override val identity = "ada"
        override val signedIn = true
        /**
         * Time is pinned at 0 and later drops its action, so no timer inside Learning fires in
         * these tests.
         */
        override fun now() = 0L
        override fun later(milliseconds: Long, action: () -> Unit) = Unit
        override fun encode(bytes: ByteArray) = ""
        override fun request(path: String, method: String, body: JSONObject?, done: (JSONObject) -> Unit, failed: (LearningFailure) -> Unit) {
            sent += "$method $path" to body
            // Whatever reply returns that is not a JSONObject must be a LearningFailure or the
            // cast throws; either way the callback runs before request returns.
            when (val answer = reply("$method $path", body)) { is JSONObject -> done(answer); else -> failed(answer as LearningFailure) }
        }
        override fun pausePlayback() = Unit
        override fun speak(text: String, language: String, valid: () -> Boolean, done: () -> Unit, failed: (String) -> Unit) = Unit
        override fun stopSpeech() = Unit
        override fun startCapture(valid: () -> Boolean, started: () -> Unit, chunk: (ByteArray) -> Unit, failed: (String) -> Unit) = Unit
        override fun finishCapture(): ByteArray? = null
        override fun cancelCapture() = Unit
        override fun close() = Unit
    }

    /**
     * Builds a successful sentence reply that echoes the requestId of the given request body, the
     * id that sentence compares against; a null body throws at !!.
     */
    private fun record(body: JSONObject?) = JSONObject().put("dialogue", JSONObject().put("requestId", body!!.getString("requestId")).put("transcript", "hello")
        .put("translation", JSONObject().put("text", "你好").put("targetLanguage", "zh")))

    @Test
    fun policyCleansRequestsNamesFailuresAndChecksReplies() {
        // requestBody strips a locale field from what is sent.
        assertFalse(LearningPolicy.requestBody(JSONObject().put("locale", "zh").put("text", "a")).has("locale"))
        // A 400 with INVALID_INPUT and this message counts as refused before commit; the same code
        // under 409 does not.
        assertTrue(LearningPolicy.rejectedBeforeCommit(400, "INVALID_INPUT", "Unexpected request fields."))
        assertFalse(LearningPolicy.rejectedBeforeCommit(409, "INVALID_INPUT", "Unexpected request fields"))
        // A raw server message like this one is replaced with a generic message for the user.
        assertEquals("服务响应异常，请稍后重试", LearningPolicy.userFacingFailure("Unexpected request fields"))
        // Digits past milliseconds are cut, so .123456 yields .123.
        assertEquals(Instant.parse("2026-01-02T03:04:05.123Z").toEpochMilli(), LearningPolicy.expiryMillis("2026-01-02T03:04:05.123456Z"))
        // The +05:30 offset is taken off to reach the same instant in UTC.
        assertEquals(Instant.parse("2026-01-02T03:04:05Z").toEpochMilli(), LearningPolicy.expiryMillis("2026-01-02T08:34:05+05:30"))
        // Text that is not an ISO instant throws rather than yielding a value.
        assertThrows(Exception::class.java) { LearningPolicy.expiryMillis("tomorrow") }
        // Whole 16-bit samples only, and never past 960000 bytes.
        assertEquals(3200, LearningPolicy.pcmBytesToAppend(0, 3201))
        // With 959900 bytes already held only 100 fit under the cap, so 3200 new bytes shrink to
        // 100.
        assertEquals(100, LearningPolicy.pcmBytesToAppend(959900, 3200))
        // A negative count appends nothing.
        assertEquals(0, LearningPolicy.pcmBytesToAppend(0, -1))
        // Only the matching pairs close a session: 404 with LEARNING_SESSION_EXPIRED or 409 with
        // LEARNING_SESSION_CLOSED.
        assertTrue(LearningPolicy.closedSession(404, "LEARNING_SESSION_EXPIRED") && LearningPolicy.closedSession(409, "LEARNING_SESSION_CLOSED"))
        // A mismatched pair, such as 404 with the CLOSED code, is not treated as closed.
        assertFalse(LearningPolicy.closedSession(404, "LEARNING_SESSION_CLOSED"))
        // A minimal scenario with version 1, one stage and one goal, both with id "order".
        val scenario = JSONObject().put("id", "cafe").put("version", 1).put("stages", JSONArray().put(JSONObject().put("id", "order")))
            .put("goals", JSONArray().put(JSONObject().put("id", "order")))
        // A record whose requestId differs from the one sent is rejected.
        assertThrows(IllegalArgumentException::class.java) { LearningPolicy.sentence(record(JSONObject().put("requestId", "a")), "b") }
        // A session reply whose stageId "pay" is not among the scenario's stages is rejected.
        assertThrows(IllegalArgumentException::class.java) {
            LearningPolicy.session(JSONObject().put("requestId", "r").put("scenarioId", "cafe").put("scenarioVersion", 1).put("revision", 1).put("stageId", "pay"), "r", scenario)
        }
        val turn = JSONObject().put("requestId", "t").put("sessionId", "s").put("revision", 3).put("stageId", "order").put("goalProgress", JSONArray().put("order"))
        // Accepted: sessionId matches, revision goes from the session's 2 to exactly 3, and every
        // goal in goalProgress is one of the scenario's.
        LearningPolicy.turn(turn, "t", JSONObject().put("sessionId", "s").put("revision", 2), scenario)
        // The same turn against a session already at revision 3 is rejected, as it is no step
        // forward.
        assertThrows(IllegalArgumentException::class.java) { LearningPolicy.turn(turn, "t", JSONObject().put("sessionId", "s").put("revision", 3), scenario) }
        // JSONObject.put changes turn in place; progress on a goal "tip" that the scenario lacks
        // is rejected.
        assertThrows(IllegalArgumentException::class.java) { LearningPolicy.turn(turn.put("goalProgress", JSONArray().put("tip")), "t", JSONObject().put("sessionId", "s").put("revision", 2), scenario) }
    }

    @Test
    fun aSentenceThatMayHaveReachedTheServerIsRecoveredByItsState() {
        val host = Host()
        val learning = Learning(host).apply { autoSpeak = false }
        // A network failure leaves it unknown whether the server took the sentence, so it stays
        // pending and can be retried.
        host.reply = { _, _ -> LearningFailure(message = "网络连接中断，请检查网络后重试") }
        learning.send("hello")
        // The first POST's requestId is kept to check the state lookup's path and that the later
        // post uses a new id.
        val first = host.sent.last().second!!.getString("requestId")
        assertTrue(learning.canRetry)
        // Sent once, so a retry asks for its state before posting again.
        host.reply = { _, _ -> JSONObject().put("state", "IN_FLIGHT") }
        learning.retryPending()
        assertEquals("GET /ai/learning/v1/sentences/$first", host.sent.last().first)
        // IN_FLIGHT only sets an error; nothing is posted.
        assertEquals("上一句仍在处理中，请稍后重试", learning.error)
        host.reply = { _, _ -> JSONObject().put("state", "EXPIRED") }
        learning.retryPending()
        assertEquals("上一句未取得可恢复结果，请确认后重新输入", learning.error)
        // FAILED ends that requestId: the sentence is posted again under a new one.
        host.reply = { request, body -> if (request.startsWith("GET")) JSONObject().put("state", "FAILED") else record(body) }
        learning.retryPending()
        // A GET still answers FAILED, while the fresh POST gets a record for its new requestId.
        assertNotEquals(first, host.sent.last().second!!.getString("requestId"))
        // The recovered sentence's translation becomes the first line.
        assertEquals(listOf("你好"), learning.lines.map { it.getJSONObject("translation").getString("text") })
        assertFalse(learning.canRetry)
        // Refused before it was committed, it is simply posted again; a stored result is taken as it is.
        host.reply = { _, _ -> LearningFailure(400, "INVALID_INPUT", "Unexpected request fields") }
        learning.send("hello again")
        // This failure matches rejectedBeforeCommit, so the user sees the generic message and the
        // retry below posts directly instead of asking for state.
        assertEquals("服务响应异常，请稍后重试", learning.error)
        host.reply = { _, body -> record(body) }
        learning.retryPending()
        assertEquals("POST /ai/learning/v1/sentences", host.sent.last().first)
        host.reply = { _, _ -> LearningFailure(message = "网络连接中断，请检查网络后重试") }
        learning.send("third")
        // Builds the result the server would have stored for "third" from the body that was sent.
        val stored = record(host.sent.last().second)
        host.reply = { _, _ -> JSONObject().put("state", "SUCCEEDED").put("record", stored) }
        learning.retryPending()
        // The record carried by SUCCEEDED is taken as the third line, after the recovered sentence
        // and "hello again".
        assertEquals(3, learning.lines.size)
        assertFalse(learning.canRetry)
    }

    @Test
    fun historyPagesFollowTheCursorAndAClearedListStartsOver() {
        val host = Host()
        val learning = Learning(host)
        // Builds a history reply with one row per id and the given nextCursor, which may be
        // JSONObject.NULL.
        fun page(ids: List<String>, next: Any) = JSONObject().put("rows", JSONArray(ids.map { JSONObject().put("id", it) })).put("nextCursor", next)
        // Only a request carrying the encoded cursor gets the second page; any other gets the
        // first.
        host.reply = { request, _ -> if ("cursor=c%2F2" in request) page(listOf("b", "c"), JSONObject.NULL) else page(listOf("a", "b"), "c/2") }
        learning.loadHistory()
        assertEquals("c/2", learning.nextCursor)
        learning.loadHistory(more = true)
        // The cursor is URL-encoded, so "/" becomes %2F, and the page size stays 20.
        assertEquals("GET /ai/learning/v1/history?limit=20&cursor=c%2F2", host.sent.last().first)
        // Rows already shown are not repeated; a null cursor is the last page.
        assertEquals(listOf("a", "b", "c"), learning.history.map { it.getString("id") })
        assertEquals("", learning.nextCursor)
        learning.removeHistory("b")
        assertEquals("DELETE /ai/learning/v1/history/b", host.sent.last().first)
        // removeHistory sends a DELETE for the id and drops that row from the local list.
        assertEquals(listOf("a", "c"), learning.history.map { it.getString("id") })
        learning.clearHistory()
        assertEquals("DELETE /ai/learning/v1/history", host.sent.last().first)
        assertTrue(learning.history.isEmpty())
        learning.loadHistory(more = true)
        // After clearHistory, asking for more sends no cursor, so loading starts again from the
        // first page.
        assertEquals("GET /ai/learning/v1/history?limit=20", host.sent.last().first)
    }
}
