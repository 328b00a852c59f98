/*
 * Checks that the app opens with this edition's tabs, 首页, 睡眠 and 我的, and no 练习 tab. Tapping 我的
 * selects the tab tagged tab.3, so tab tags keep fixed indices even with one tab missing. AppRule
 * is built inline because the test never reaches its api.
 */
package com.pellato.supersound.nativeapp

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val compose = createEmptyComposeRule()
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(compose).around(AppRule())

    @Test
    fun startsWithThisEditionsTabs() {
        listOf("首页", "睡眠", "我的").forEach { compose.onNodeWithText(it).assertIsDisplayed() }
        compose.onNodeWithText("练习").assertDoesNotExist()
        compose.onNodeWithText("我的").performClick()
        compose.onNodeWithTag("tab.3").assertIsSelected()
    }
}
