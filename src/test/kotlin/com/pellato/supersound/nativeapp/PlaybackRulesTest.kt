/*
 * Checks pure playback rules without Android. It covers which kinds a parsed speaker grant may
 * play, when a grant is voided, and how tracks match category names, ids and aliases.
 */
package com.pellato.supersound.nativeapp

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PlaybackRulesTest {
    private val sleep = Track("ss-sleep-rain", "雨声", "自然", categoryId = "nature", localAudio = "audio/rain.wav", side = "A")
    private val music = Track("music-1", "Evening Piano", "pure_music", side = "B")

    /**
     * Every grant built here is available and playback-enabled, so only the type and the two flags
     * vary between cases.
     */
    private fun grant(type: String, ai: Boolean, control: Boolean) = SpeakerGrant.parse(
        JSONObject().put("speakerType", type).put("available", true).put("aiEnabled", ai).put("controlEnabled", control).put("playbackEnabled", true).put("bleName", "S1"),
    )

    @Test
    fun aGrantPlaysWhatItsTypeAllows() {
        assertTrue(grant("AI", true, true).canPlay(PlaybackKind.MUSIC))
        // A sleep speaker plays sleep sounds only.
        val pod = grant("SLEEP", false, false)
        assertTrue(pod.canPlay(PlaybackKind.SLEEP))
        assertFalse(pod.canPlay(PlaybackKind.MUSIC))
        // Flags that disagree with the type void the whole grant.
        assertFalse(grant("SLEEP", false, true).available)
        // Here type and flags agree, and bleName is a number instead of a string, which alone
        // leaves the grant unavailable.
        assertFalse(SpeakerGrant.parse(JSONObject().put("speakerType", "AI").put("available", true).put("aiEnabled", true).put("controlEnabled", true).put("playbackEnabled", true).put("bleName", 7)).available)
        // A string that does not parse gives 0, and the next line shows a microsecond fraction cut
        // to whole milliseconds (.123456 ends as 123).
        assertEquals(0L, SpeakerGrant.expiry("tomorrow"))
        assertEquals(1_767_225_600_123L, SpeakerGrant.expiry("2026-01-01T00:00:00.123456Z"))
    }

    @Test
    fun categoriesMatchByNameIdOrAlias() {
        assertTrue(matchesCategory(sleep, "自然"))
        assertTrue(matchesCategory(Track("x", "t", "white_noise"), "白噪音"))
        assertTrue(matchesCategory(music, "全部"))
        assertFalse(matchesCategory(sleep, "白噪音"))
        assertEquals("其他", categoryLabel("  "))
        assertEquals("Custom", categoryLabel("Custom"))
        assertEquals(PlaybackKind.SLEEP, sleep.kind)
        assertEquals(PlaybackKind.MUSIC, music.kind)
    }
}
