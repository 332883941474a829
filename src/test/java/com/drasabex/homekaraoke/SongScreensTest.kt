/*
 * Covers the song screens: rankings, song-number entry, the catalog, playlist sorting, the
 * persisted queue and the startup content sync. Every test starts from a fresh start sync and
 * finds nodes by their shown text. List order is read back through lines(), which keeps nodes
 * whose text contains " － ". Two tests call the ranking and sync functions directly and compare
 * their results with stored snapshots.
 */
package com.drasabex.homekaraoke

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SongScreensTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun click(text: String, index: Int = 0) {
        compose.onAllNodesWithText(text)[index].performScrollTo().performClick()
    }

    private fun shows(text: String) = compose.onNodeWithText(text).assertExists()

    /**
     * Collects, in semantics order, every node text that contains the " － " title/artist
     * separator, which turns the visible list into comparable strings.
     */
    private fun lines(): List<String> = compose.onAllNodesWithText(" － ", substring = true).fetchSemanticsNodes()
        .map { it.config[SemanticsProperties.Text].joinToString() }

    private fun openCode(code: String) {
        click("輸入歌號")
        compose.onNode(hasSetTextAction()).performTextInput(code)
        click("點歌")
    }

    private fun home() {
        // A back press from a song or list screen returns to the home menu.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
    }

    // Each start syncs the stand-in's catalog (fresh storage); wait for it so its status cannot land mid-test.
    @Before
    fun synced() = compose.waitUntil(timeoutMillis = 15_000) {
        compose.onAllNodesWithText("排行榜已更新（2025.07-stub）").fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun rankingCategorySongOpensSongDetail() {
        click("排行榜")
        click("國語")
        click("1. 聽海 － 張惠妹　歌號 1901")
        shows("聽海")
        shows("歌手：張惠妹")
        shows("分類：國語　歌號：1901")
    }

    @Test
    fun songNumberOpensSongAndBadNumbersGetMessages() {
        // Song-number entry is checked in four steps. An empty field asks for a number. "12a4"
        // fails the four-digit format. 6999 is not found. 1902 opens its song.
        click("輸入歌號")
        val field = compose.onNode(hasSetTextAction())
        click("點歌")
        shows("請先輸入歌號")
        field.performTextInput("12a4")
        click("點歌")
        shows("歌號格式不對，請輸入 4 位數字")
        field.performTextClearance()
        field.performTextInput("6999")
        click("點歌")
        shows("找不到歌號 6999")
        field.performTextClearance()
        field.performTextInput("1902")
        click("點歌")
        shows("歌手：鄧麗君")
        shows("分類：國語　歌號：1902")
        // A synced song with a video id but no number gets the number of its category and rank.
        val synced = RankingSong(RankingCategory.MANDARIN, 1, "新歌", "新歌手", videoId = "hkNEWsong01")
        val shown = displayRankings(mapOf(RankingCategory.MANDARIN to listOf(synced)))
        // displayRankings gives the synced song the code fixedSongCode(MANDARIN, 1), so a lookup
        // by that code finds its video id.
        assertEquals("hkNEWsong01", findRankingSongByCode(shown, fixedSongCode(RankingCategory.MANDARIN, 1))?.videoId)
    }

    @Test
    fun catalogListsSongsWithCodesAndOpensOne() {
        click("歌號目錄")
        shows("情歌對唱")
        // performScrollTo fails if no catalog row has this text, so this also checks that 4901 is
        // listed.
        compose.onNodeWithText("4901　Don't Stop Believin' － Journey").performScrollTo()
        click("1001　告白氣球 － 周杰倫")
        shows("分類：國語　歌號：1001")
    }

    @Test
    fun playlistSortButtonsReorderFavourites() {
        for (code in listOf("4901", "4902", "4903")) {
            openCode(code)
            click("加入我的歌單")
            home()
        }
        click("我的歌單")
        val billie = "Billie Jean － Michael Jackson"
        val dont = "Don't Stop Believin' － Journey"
        val sound = "The Sound of Silence － Simon & Garfunkel"
        assertEquals(listOf(billie, sound, dont), lines())
        // Sorting by title gives Billie < Don't < The.
        click("依歌名")
        assertEquals(listOf(billie, dont, sound), lines())
        // Sorting by artist gives Journey < Michael < Simon.
        click("依歌手")
        assertEquals(listOf(dont, billie, sound), lines())
    }

    @Test
    fun queueMoveAndRemoveSurviveActivityRestart() {
        // The queue starts as [1901, 1902, 1903]. Moving the first down gives [1902, 1901, 1903],
        // and after a restart, removing the third leaves [1902, 1901]. Each activity recreate
        // shows that the change was persisted.
        for (code in listOf("1901", "1902", "1903")) {
            openCode(code)
            click("加入佇列")
            home()
        }
        click("播放佇列")
        click("下移", 0)
        compose.activityRule.scenario.recreate()
        click("播放佇列")
        click("移除", 2)
        compose.activityRule.scenario.recreate()
        click("播放佇列")
        assertEquals(listOf("1. 月亮代表我的心 － 鄧麗君", "2. 聽海 － 張惠妹"), lines())
    }

    @Test
    fun startAppliesCatalogAndBadDigestKeepsCachedSnapshot() {
        // The start sync also shows the update notice for a newer app version.
        shows("有新版本 1.4.17 可更新，請按「檢查更新」下載安裝")
        val saved = loadRankingSnapshot(compose.activity)!!
        assertEquals("2025.07-stub", saved.contentVersion)
        assertEquals("聽海", saved.rankings.getValue(RankingCategory.MANDARIN).first().title)
        val url = "https://karaoke.example/variants/bad-digest/release-manifest.json"
        // A manifest whose catalog digest does not match returns Failed with the SHA-256 message,
        // and the stored snapshot stays equal to the one saved before.
        val result = runBlocking { syncRankingContent(compose.activity, url, saved, 22) }
        assertEquals(ContentSyncResult.Failed("Catalog SHA-256 驗證失敗"), result)
        assertEquals(saved, loadRankingSnapshot(compose.activity))
    }
}
