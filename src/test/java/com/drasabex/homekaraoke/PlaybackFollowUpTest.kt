/*
 * Plays queued songs through MainActivity with KtvPlayerStandIn installed and checks what happens
 * after a song starts. A song that ends starts the next one. A user-exit broadcast stops the
 * session. Killing the player puts the song back at the front. Without notification access, only a
 * background stay longer than 30 s advances the queue. Time is moved forward on the paused main
 * looper, so each step's timing is exact.
 */
package com.drasabex.homekaraoke

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.drasabex.homekaraoke.host.KtvPlayerStandIn
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlaybackFollowUpTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The 20_000L argument is why queuedSongThatEndsStartsTheNext waits 22 s, just past it, for
     * the next launch.
     */
    private val player = KtvPlayerStandIn(app, 20_000L)
    /**
     * These are the video ids that songs 1001 and 1002 launch as, going by the assertions below.
     */
    private val first = "1Ck3OkrIR1s"
    private val second = "SW52_Smvr68"

    @Before
    fun setUp() {
        player.install()
        // The start's ranking sync sets the notice once; let it land before playing.
        compose.waitUntil(15_000) {
            // The second argument of hasText is true, so these are substring matches and either
            // sync outcome ends the wait.
            compose.onAllNodes(hasText("排行榜已更新", true) or hasText("排行榜同步失敗", true))
                .fetchSemanticsNodes().isNotEmpty()
        }
    }

    /**
     * Builds the service and calls its listener callbacks directly, as the system would when
     * notification access is granted or revoked.
     */
    private fun access(granted: Boolean) {
        val service = Robolectric.buildService(PlaybackAccessService::class.java).create().get()
        if (granted) service.onListenerConnected() else service.onListenerDisconnected()
    }

    /**
     * Each code goes through song-number entry, then is added to the queue and followed by a
     * return home. Only after all codes are added does 播放下一首 start the first one.
     */
    private fun queueAndPlay(vararg codes: String) {
        for (code in codes) {
            compose.onNodeWithText("輸入歌號").performScrollTo().performClick()
            compose.onNode(hasSetTextAction()).performTextInput(code)
            compose.onNodeWithText("點歌").performClick()
            compose.onNodeWithText("加入佇列").performClick()
            compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        }
        compose.onNodeWithText("播放佇列").performScrollTo().performClick()
        compose.onNodeWithText("播放下一首").performClick()
        pass(1)
    }

    /**
     * Advances the main looper's clock by the given seconds, runs the tasks that fall due, then
     * lets Compose settle.
     */
    private fun pass(seconds: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        compose.waitForIdle()
    }

    @Test
    fun queuedSongThatEndsStartsTheNext() {
        access(true)
        queueAndPlay("1001", "1002")
        assertEquals(listOf(first), player.launched)
        pass(22)
        assertEquals(listOf(first, second), player.launched)
        // The now-playing line names song 1002, whose video id is second.
        compose.onNodeWithText("正在播放：晴天（周杰倫）").assertExists()
    }

    @Test
    fun userExitStopsTheQueueSession() {
        access(true)
        queueAndPlay("1001", "1002")
        pass(5)
        // The broadcast is limited to the app's own package and carries the id of the song now
        // playing.
        app.sendBroadcast(Intent(PlayerEventReceiver.ACTION_USER_EXIT).setPackage(app.packageName).putExtra("videoId", first))
        pass(1)
        compose.onNodeWithText("已離開播放器，佇列暫停自動播放").assertExists()
        // Thirty more seconds pass with no new launch, so the queue stays stopped after the exit.
        pass(30)
        assertEquals(listOf(first), player.launched)
    }

    @Test
    fun interruptionPutsTheSongBackAtTheFront() {
        access(true)
        queueAndPlay("1001", "1002")
        pass(5)
        player.kill()
        pass(1)
        compose.onNodeWithText("播放中斷：「告白氣球」已放回佇列最前面").assertExists()
        compose.onNodeWithText("1. 告白氣球 － 周杰倫（中斷，等待續播）").assertExists()
        compose.onNodeWithText("2. 晴天 － 周杰倫").assertExists()
    }

    @Test
    fun lifecycleFallbackAdvancesAfterThirtySecondsOnly() {
        access(false)
        queueAndPlay("1001", "1002", "1003")
        val scenario = compose.activityRule.scenario
        scenario.moveToState(Lifecycle.State.STARTED)
        pass(10)
        scenario.moveToState(Lifecycle.State.RESUMED)
        pass(1)
        assertEquals(listOf(first), player.launched)
        compose.onNodeWithText("播放下一首").performClick()
        pass(1)
        scenario.moveToState(Lifecycle.State.STARTED)
        pass(31)
        scenario.moveToState(Lifecycle.State.RESUMED)
        pass(1)
        assertEquals(listOf(first, second, "sHD_z90ZKV0"), player.launched)
    }
}
