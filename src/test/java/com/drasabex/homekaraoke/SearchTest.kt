/*
 * Covers song search, from quick picks, typed queries, voice results and the search API's errors,
 * through to pairing an accompaniment with its original. Each test first waits for the startup
 * ranking sync. It then drives the search screen by its visible texts, and checks the screen, the
 * persisted queue or pairs, and the activities launched. One test swaps the system input method
 * service for a proxy and restores it afterwards.
 */
package com.drasabex.homekaraoke

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.speech.RecognizerIntent
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import android.view.inputmethod.InputMethodSubtype
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.android.internal.view.IInputMethodManager
import java.lang.reflect.Proxy
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    // The start sync's status would otherwise replace the status a test looks for.
    @Before
    fun waitForSync() = waitFor("排行榜已更新（2025.07-stub）")

    /**
     * Polls for up to 15 s until some node shows exactly this text.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(timeoutMillis = 15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The index picks one of several nodes with the same text, such as the second 播放 button in a
     * result list.
     */
    private fun click(text: String, index: Int = 0) = compose.onAllNodesWithText(text)[index].performScrollTo().performClick()

    private fun search(query: String) {
        // Assumes a single text field on screen, because onNode throws when more than one node
        // matches.
        compose.onNode(hasSetTextAction()).performTextInput(query)
        click("搜尋")
    }

    /**
     * Taking the quick pick for 稻香 lands on the search screen, and the helper returns once the
     * first expected result is listed.
     */
    private fun quickPickDaoXiang() {
        click("快速點歌")
        click("稻香 － 周杰倫")
        compose.onNodeWithText("搜尋歌曲").assertExists()
        waitFor("周杰倫【稻香】官方MV － 周杰倫")
    }

    @Test
    fun quickPickLandsOnSearchWithResults() {
        quickPickDaoXiang()
        compose.onNodeWithText("「稻香 周杰倫」的搜尋結果").assertExists()
        compose.onNodeWithText("稻香 (伴奏版) 周杰倫 KTV － KTV伴唱").assertExists()
    }

    @Test
    fun typedQueryListsUnescapedResultsAndQueuesOne() {
        click("搜尋歌曲")
        // With the input methods Robolectric provides by default, the search screen offers the
        // switch-input-method button.
        compose.onNodeWithText("切換輸入法").assertExists()
        search("Garfunkel")
        // The API sends titles HTML-escaped ("Simon &amp; Garfunkel").
        waitFor("Simon & Garfunkel - The Sound of Silence － Karaoke Hits")
        click("加入佇列")
        compose.onNodeWithText("已加入佇列：Simon & Garfunkel - The Sound of Silence").assertExists()
        // The persisted queue holds just the chosen result's id.
        assertEquals(listOf("hkENGsong02"), loadQueue(compose.activity).map { it.videoId })
    }

    @Test
    fun chineseSubtypeGivenOnlyByLocaleShowsNoNotice() {
        // Only this one input method is reported as enabled.
        val zhuyin = InputMethodInfo("com.example.zhuyin", "com.example.zhuyin.Ime", "注音", null)
        shadowOf(compose.activity.getSystemService(InputMethodManager::class.java)).setEnabledInputMethodInfoList(listOf(zhuyin))
        // The system's input method service, answering the enabled subtypes with one that declares only its locale.
        val invoker = Class.forName("android.view.inputmethod.IInputMethodManagerGlobalInvoker")
        val system = ReflectionHelpers.callStaticMethod<IInputMethodManager>(invoker, "getService")
        val subtype = InputMethodSubtype.InputMethodSubtypeBuilder().setSubtypeLocale("zh_TW").build()
        // The proxy answers getEnabledInputMethodSubtypeList with a subtype that sets nothing but
        // the zh_TW locale and forwards every other call to the real service. args is null for
        // methods without parameters, hence orEmpty.
        ReflectionHelpers.setStaticField(invoker, "sServiceCache", Proxy.newProxyInstance(invoker.classLoader, arrayOf(IInputMethodManager::class.java)) { _, method, args ->
            if (method.name == "getEnabledInputMethodSubtypeList") listOf(subtype) else method.invoke(system, *args.orEmpty())
        })
        try {
            click("搜尋歌曲")
            compose.onNodeWithText("切換輸入法").assertDoesNotExist()
        } finally {
            // Restores the cached service even when the assertion throws.
            ReflectionHelpers.setStaticField(invoker, "sServiceCache", system)
        }
    }

    @Test
    fun blankQueryGivesMessageAndDoesNotSearch() {
        click("搜尋歌曲")
        // A whitespace-only query shows the "enter a title or singer first" message and never
        // reaches the searching state.
        search("   ")
        compose.onNodeWithText("請先輸入要搜尋的歌名或歌手").assertExists()
        compose.onNodeWithText("搜尋中…").assertDoesNotExist()
    }

    @Test
    fun serverErrorBecomesExceptionAndScreenMessage() {
        // Calling the search function directly with an empty query throws YouTubeSearchException
        // with HTTP 400 and reason "required".
        val error = runCatching { runBlocking { searchYouTube(compose.activity, "") } }.exceptionOrNull()
        assertEquals(listOf(400, "required"), (error as YouTubeSearchException).let { listOf(it.httpCode, it.reason) })
        click("搜尋歌曲")
        // NEL is not blank to the app but is whitespace to the stand-in, so it gets the same 400.
        search("\u0085")
        // The screen message combines the HTTP code, the reason and the server's message text.
        waitFor("搜尋失敗（HTTP 400，required）：Required parameter: q")
    }

    private fun speak(vararg results: String) {
        // Voice search starts a speech-recognition activity for a result.
        click("語音搜尋")
        val shadow = shadowOf(compose.activity)
        val started = shadow.nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.intent.action)
        val data = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(*results))
        // The reply is OK with the given phrases as EXTRA_RESULTS, delivered on the UI thread as
        // the system would deliver it.
        compose.runOnUiThread { shadow.receiveResult(started.intent, Activity.RESULT_OK, data) }
        compose.waitForIdle()
    }

    @Test
    fun voiceMatchOpensSongDetailElseSearches() {
        click("搜尋歌曲")
        // A blank first phrase followed by a catalog title opens that song's detail page (singer
        // line).
        speak(" ", "稻香")
        compose.onNodeWithText("歌手：周杰倫").assertExists()
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        click("搜尋歌曲")
        // A phrase that is not a catalog title runs a search for the whole phrase.
        speak("鼓聲若響 伴奏版")
        waitFor("鼓聲若響 (伴奏版) 陳昇 KTV － KTV伴唱")
        compose.onNodeWithText("「鼓聲若響 伴奏版」的搜尋結果").assertExists()
        // Only blank phrases give the "didn't catch that, say it again" message.
        speak(" ")
        compose.onNodeWithText("沒有聽清楚，請再說一次歌名或歌手").assertExists()
    }

    @Test
    fun choosingOriginalInOriginalPairModeStoresPairAndPlaysIt() {
        val player = ComponentName("com.drasabex.ktvplayer", "com.drasabex.ktvplayer.PlayerActivity")
        // Registers the player package, with its ApplicationInfo and an activity for ACTION_VIEW
        // https links, so the play intents below resolve to it.
        shadowOf(compose.activity.packageManager).apply {
            installPackage(PackageInfo().apply {
                packageName = player.packageName
                applicationInfo = ApplicationInfo().apply { packageName = player.packageName }
            })
            addActivityIfNotPresent(player)
            addIntentFilterForActivity(player, IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("https") })
        }
        quickPickDaoXiang()
        // Index 1 selects the accompaniment result's play button, as the now-playing line that
        // follows confirms.
        click("播放", 1)
        compose.onNodeWithText("正在播放：稻香 (伴奏版) 周杰倫 KTV（KTV伴唱）").assertExists()
        // The phone remote's play_original with no stored pair starts the original-pair search.
        compose.runOnUiThread { PhoneRemoteServerRuntime.get(compose.activity).onCommand!!(RemoteCommand.PLAY_ORIGINAL) }
        waitFor("選擇原唱版本")
        waitFor("周杰倫【稻香】官方MV － 周杰倫")
        // The stand-in ranks the playing accompaniment first, the original second.
        click("選這支", 1)
        compose.onNodeWithText("已配對「稻香 (伴奏版) 周杰倫 KTV」的原唱版本").assertExists()
        // The pair is stored as (accompaniment id, original id).
        assertEquals(listOf(SongVersionPair("hkPickAcc01", "hkPickOri01")), loadSongVersionPairs(compose.activity))
        val launched = shadowOf(compose.activity).nextStartedActivity
        // The original is launched in the player package as a watch URL, and the screen goes back
        // to song search.
        assertEquals(listOf(player.packageName, "https://www.youtube.com/watch?v=hkPickOri01"), listOf(launched.`package`, launched.dataString))
        compose.onNodeWithText("搜尋歌曲").assertExists()
    }
}
