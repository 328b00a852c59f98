/*
 * Drives the sleep catalogue through the Compose UI under Robolectric and checks the
 * NativeRuntime.audio player that tile taps feed. Each signed-in test goes through
 * signInWithSpeaker before acting. That helper signs in through the AppRule's api, waits until
 * speaker access is available, opens the 睡眠 tab and waits for the first tile. One test skips
 * sign-in to see both refusals. Tiles are found by "catalog." plus a track id, and settle bridges
 * the gap between a click and the asynchronous state it causes.
 */
package com.pellato.supersound.nativeapp

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.pellato.supersound.standin.ConnectedAudioSpeaker
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CatalogTest {
    private val app = AppRule()
    private val compose = createEmptyComposeRule()
    /**
     * The compose rule is the outer link, so AppRule's activity is set up inside it and torn down
     * before it.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(compose).around(app)

    /**
     * Polls for up to 100 rounds. After idling Compose it returns as soon as until() holds;
     * otherwise it sleeps 50 ms of real time and moves the main looper 100 ms on, so posted and
     * delayed work runs. Running out of rounds does not fail by itself; the next assertion or
     * lookup reports it.
     */
    private fun settle(until: () -> Boolean) {
        repeat(100) {
            compose.waitForIdle()
            if (until()) return
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    private fun shows(tag: String) = compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()

    private fun signInWithSpeaker(email: String) {
        app.api.acceptSession(app.account(email))
        settle { app.api.speakerAccess.grant.available }
        compose.onNodeWithText("睡眠").performClick()
        settle { shows("catalog.ss-sleep-rain") }
    }

    @Test
    fun playsTwoSoundsTogether() {
        signInWithSpeaker("mix@example.org")
        compose.onNodeWithTag("catalog.ss-sleep-rain").performClick()
        compose.onNodeWithTag("catalog.ss-sleep-ocean").performClick()
        // The second tile adds a layer beside the first rather than replacing it, and the layers
        // keep the order of the taps.
        settle { NativeRuntime.audio.layers.size == 2 && NativeRuntime.audio.playing }
        assertEquals(listOf("ss-sleep-rain", "ss-sleep-ocean"), NativeRuntime.audio.layers.map { it.track.id })
    }

    @Test
    fun pagesAndCategoriesFilterTheTiles() {
        signInWithSpeaker("pages@example.org")
        compose.onNodeWithText("白噪音").assertDoesNotExist()
        compose.onNodeWithTag("catalog.more").performClick()
        // After the more tap, either the white-noise tile or its 白噪音 entry counts as loaded.
        settle { shows("catalog.ss-sleep-white-noise") || compose.onAllNodesWithText("白噪音").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("白噪音").performClick()
        settle { shows("catalog.ss-sleep-white-noise") }
        // Choosing the category hides tiles of other categories and also removes the more button.
        assertTrue(!shows("catalog.ss-sleep-rain"))
        compose.onNodeWithTag("catalog.more").assertDoesNotExist()
    }

    @Test
    fun aFavouriteTileIsOnTheFavouritesPage() {
        signInWithSpeaker("fav@example.org")
        // A long press opens the tile's menu with 收藏; the favourites page under 我的 then lists the
        // tile by its title tag.
        compose.onNodeWithTag("catalog.ss-sleep-wind").performTouchInput { longClick() }
        compose.onNodeWithText("收藏").performClick()
        compose.onNodeWithText("我的").performClick()
        compose.onNodeWithTag("me.favorites").performClick()
        settle { shows("catalog.title.ss-sleep-wind") }
    }

    @Test
    fun withoutASessionOrASpeakerPlayingIsRefused() {
        compose.onNodeWithText("睡眠").performClick()
        settle { shows("catalog.ss-sleep-rain") }
        compose.onNodeWithTag("catalog.ss-sleep-rain").performClick()
        // Without a session the tap is refused with 请先登录.
        compose.onNodeWithText("请先登录").assertExists()
        // The speaker is removed before signing in, so the second tap gets past the session check
        // and fails on the speaker instead.
        ConnectedAudioSpeaker.disconnect(app.context)
        app.api.acceptSession(app.account("nospeaker@example.org"))
        compose.waitForIdle()
        compose.onNodeWithTag("catalog.ss-sleep-rain").performClick()
        compose.onNodeWithText("请连接可用设备").assertExists()
        // Neither refusal adds a layer to the player.
        assertTrue(NativeRuntime.audio.layers.isEmpty())
    }
}
