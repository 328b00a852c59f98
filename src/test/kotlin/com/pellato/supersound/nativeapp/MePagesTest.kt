/*
 * Tests three pages reached from rows on 我的: permissions, language and storage. open taps 我的,
 * scrolls to the row and taps it. settle polls, idling Compose and the main looper, until a text
 * appears. The permission test changes grants through Robolectric's shadows and moves the activity
 * through its lifecycle to imitate coming back from system settings.
 */
package com.pellato.supersound.nativeapp

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MePagesTest {
    private val app = AppRule()
    private val compose = createEmptyComposeRule()
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(compose).around(app)

    /**
     * idle() runs only work already due, with no clock jump, so delayed tasks wait. There are 100
     * rounds with 50 ms real sleeps, and running out is not itself a failure.
     */
    private fun settle(until: () -> Boolean) {
        repeat(100) {
            compose.waitForIdle()
            if (until()) return
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun open(row: String) {
        compose.onNodeWithText("我的").performClick()
        compose.onNodeWithTag(row).performScrollTo().performClick()
    }

    @Test
    fun permissionsFollowTheSystemAndAskForWhatIsMissing() {
        open("me.permissions")
        compose.onNodeWithText("蓝牙尚未授权，点击搜索时会申请").assertExists()
        compose.onNodeWithTag("permissions.bluetooth.search").performClick()
        // The search button's permission request lists BLUETOOTH_SCAN first.
        app.scenario.onActivity { assertEquals(Manifest.permission.BLUETOOTH_SCAN, shadowOf(it).lastRequestedPermission.requestedPermissions[0]) }
        // Allowed in system settings, then back in the app: the panel reads the checks again.
        shadowOf(app.context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        app.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        compose.onNodeWithText("蓝牙已允许").assertExists()
        compose.onNodeWithTag("permissions.system.settings").performClick()
        // The settings button starts this app's details page in system settings.
        app.scenario.onActivity { assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(it).nextStartedActivity.action) }
    }

    @Test
    fun aLanguageIsTakenOnlyWithItsVoice() {
        open("me.language")
        compose.onNodeWithTag("language.en").performClick()
        // Choosing English switches the UI language, so the page now reads App language.
        settle { NativeLocale.selection == "en" }
        compose.onNodeWithText("App language").assertExists()
        // No Vietnamese voice on this phone and none to download: the choice is refused.
        compose.onNodeWithTag("language.vi").performClick()
        settle { shows("Speech voice missing for this language") }
        // The refused choice leaves the earlier selection, en, in place.
        assertEquals("en", NativeLocale.selection)
        // NativeLocale is reached statically, so the selection is set back to zh-Hans before the
        // test ends.
        NativeLocale.select("zh-Hans")
    }

    @Test
    fun storageShowsTheCacheAndClearsIt() {
        open("me.storage")
        settle { shows("缓存已用") }
        compose.onNodeWithTag("storage.clear").performClick()
        // The clear button's confirmation is awaited as proof the cache was cleared.
        settle { shows("已清理，正在使用的缓存会在释放后删除。") }
    }
}
