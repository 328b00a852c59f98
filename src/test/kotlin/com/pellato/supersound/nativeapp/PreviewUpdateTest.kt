/*
 * Walks the in-app update flow. The start-up check offers a release, and the test puts it off,
 * then reopens it from the 我的 page and downloads it. It then expects either an install hand-off
 * or, with Updates.damaged set, the failure message. settleOn pumps the main looper until the text
 * shows and asserts it at the end.
 */
package com.pellato.supersound.nativeapp

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.pellato.supersound.standin.Updates
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PreviewUpdateTest {
    private val app = AppRule()
    private val compose = createEmptyComposeRule()
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(compose).around(app)

    private fun settleOn(text: String) {
        repeat(100) {
            compose.waitForIdle()
            if (compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()) return
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        compose.onNodeWithText(text).assertExists()
    }

    /** The check at start offers 1.0.6; put off, it is offered again from 检查更新 and downloaded. */
    private fun download() {
        settleOn("发现新版本")
        compose.onNodeWithText("稍后更新").performClick()
        compose.onNodeWithText("我的").performClick()
        compose.onNodeWithTag("me.update").performClick()
        settleOn("1.0.6 · 0 MB")
        compose.onNodeWithText("下载更新").performClick()
    }

    @Test
    fun downloadsVerifiesAndHandsTheApkToTheInstaller() {
        download()
        settleOn("更新已下载")
        // The shadow records started activities, and each nextStartedActivity read takes the next
        // one in order.
        val started = shadowOf(app.context)
        // Until the app may install apps, 安装更新 opens that setting and the dialog stays.
        compose.onNodeWithText("安装更新").performClick()
        // Without the install permission, the first tap starts only the unknown-sources settings
        // screen.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.nextStartedActivity.action)
        shadowOf(app.context.packageManager).setCanRequestPackageInstalls(true)
        compose.onNodeWithText("安装更新").performClick()
        val install = started.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK goes out as a content URI under this authority with read permission granted, not
        // as a file path.
        assertEquals("com.pellato.supersound.preview-update", install.data!!.authority)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun aDamagedDownloadIsRefused() {
        Updates.damaged = true
        try {
            download()
            settleOn("更新下载或校验失败，请重试")
        } finally {
            // damaged is state on the Updates object, so it is reset even when the test fails,
            // leaving the other test's download intact.
            Updates.damaged = false
        }
    }
}
