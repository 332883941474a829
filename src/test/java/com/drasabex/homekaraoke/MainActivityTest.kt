/*
 * Checks MainActivity's launch state: 快速點歌 holds focus on the home menu, 排行榜 is listed, and
 * opening 播放設定 shows the playback-control line for missing notification access.
 */
package com.drasabex.homekaraoke

import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnHomeMenuAndOpensPlaybackSettings() {
        compose.onNodeWithText("快速點歌").assertIsFocused()
        compose.onNodeWithText("排行榜").assertExists()
        compose.onNodeWithText("播放設定").performScrollTo().performClick()
        compose.onNodeWithText("播放控制：尚未開啟通知存取權").assertExists()
    }
}
