/*
 * Exercises the phone remote's HTTP API against the running MainActivity. Before each test, the
 * remote screen starts the server, and its port and private token are captured. Requests go from a
 * worker thread while the test thread keeps the main looper turning. The tests then compare JSON
 * state and status codes with the TV's queue screen. Each test uses the token, queue, search and
 * control endpoints in that order of setup.
 */
package com.drasabex.homekaraoke

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.FutureTask
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhoneRemoteApiTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Copied from the server's private field by reflection, because every API call appends it as
     * the token query parameter.
     */
    private lateinit var token: String
    /**
     * Stays 0 until the server reports a bound port.
     */
    private var port = 0

    // The server starts as the app starts it: the 手機遙控 screen's refresh; then back to HOME.
    @Before
    fun startRemote() {
        compose.onNodeWithText("手機遙控").performScrollTo().performClick()
        compose.onNodeWithText("重新整理").assertExists()
        val server = PhoneRemoteServerRuntime.get(compose.activity)
        // The server binds asynchronously, and its port reads 0 until then.
        compose.waitUntil(timeoutMillis = 15_000) { server.port != 0 }
        port = server.port
        token = PhoneRemoteServer::class.java.getDeclaredField("token").apply { isAccessible = true }.get(server) as String
        // Going back to the home menu, checked by its 播放佇列 entry, lets each test start from there.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("播放佇列").assertExists()
    }

    // The server's callbacks wait for the main thread, so the looper keeps turning meanwhile.
    private fun call(method: String, path: String, key: String = token): Pair<Int, String> {
        // The request runs on its own thread. Blocking the test thread instead would stop the
        // looper idling below and stall the server's callbacks.
        val future = FutureTask<Pair<Int, String>> {
            // Picks & when the path already has a query, so "/api/enqueue?code=1001" becomes
            // "...?code=1001&token=…".
            val sep = if ('?' in path) '&' else '?'
            val connection = URL("http://127.0.0.1:$port$path${sep}token=$key").openConnection() as HttpURLConnection
            connection.requestMethod = method
            val status = connection.responseCode
            // Reads errorStream for statuses of 400 and above, because HttpURLConnection's
            // inputStream throws for those codes.
            status to (if (status < 400) connection.inputStream else connection.errorStream).bufferedReader().readText()
        }
        Thread(future).start()
        while (!future.isDone) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return future.get()
    }

    /**
     * Parses the body of GET /api/state. The helpers below read its queue, catalog, searchResults,
     * searchQuery and current fields.
     */
    private fun state() = JSONObject(call("GET", "/api/state").second)

    /**
     * Gives the queued video ids in queue order.
     */
    private fun queueIds(): List<String> =
        state().getJSONArray("queue").let { q -> (0 until q.length()).map { q.getJSONObject(it).getString("videoId") } }

    private fun enqueue(code: String) = call("POST", "/api/enqueue?code=$code").first

    /**
     * first throws NoSuchElementException when no catalog entry has the code.
     */
    private fun catalogSong(code: String): JSONObject = state().getJSONArray("catalog").let { c ->
        (0 until c.length()).map { c.getJSONObject(it) }.first { it.getString("code") == code }
    }

    @Test
    fun pageNeedsTokenAndSongNumberGoesToTvQueue() {
        val page = call("GET", "/")
        assertEquals(200, page.first)
        assertTrue(page.second.contains("<html"))
        assertEquals(401, call("GET", "/api/state", key = "wrongtoken000000").first)

        val song = catalogSong("1001")
        assertEquals(200, enqueue("1001"))
        assertEquals(listOf(song.getString("videoId")), queueIds())
        compose.onNodeWithText("播放佇列").performScrollTo().performClick()
        // The TV's queue screen shows the same song as line "1. title － artist".
        compose.onNodeWithText("1. ${song.getString("title")} － ${song.getString("artist")}").assertExists()

        // Number 1998 and a GET to the enqueue endpoint both get 409, and neither adds to the one
        // queued song.
        assertEquals(409, enqueue("1998"))
        assertEquals(409, call("GET", "/api/enqueue?code=1002").first)
        assertEquals(1, queueIds().size)
    }

    @Test
    fun phoneMovesAndRemovesQueuedSongs() {
        // The queue after these calls is [a, b, c]. Moving c up gives [a, c, b]. Moving a down
        // gives [c, a, b]. Removing b leaves [c, a].
        listOf("1001", "1002", "1003").forEach { assertEquals(200, enqueue(it)) }
        val (a, b, c) = queueIds()
        assertEquals(200, call("POST", "/api/queue?videoId=$c&action=up").first)
        assertEquals(listOf(a, c, b), queueIds())
        assertEquals(200, call("POST", "/api/queue?videoId=$a&action=down").first)
        assertEquals(200, call("POST", "/api/queue?videoId=$b&action=remove").first)
        assertEquals(listOf(c, a), queueIds())
        // Removing an id that is no longer queued gets 409.
        assertEquals(409, call("POST", "/api/queue?videoId=$b&action=remove").first)
        compose.onNodeWithText("播放佇列").performScrollTo().performClick()
        // Song 1001 (a) is second after the moves, so its line starts with "2. ".
        compose.onNodeWithText("2. ${catalogSong("1001").getString("title")}", substring = true).assertExists()
    }

    @Test
    fun phoneSearchFillsSearchResults() {
        // The space and the CJK characters must be URL-encoded to survive the query string.
        val q = URLEncoder.encode("稻香 周杰倫", "UTF-8")
        assertEquals(200, call("GET", "/api/search?q=$q").first)
        // The search completes later than the 200 reply, so the test polls the state until results
        // appear.
        compose.waitUntil(timeoutMillis = 15_000) { state().getJSONArray("searchResults").length() > 0 }
        val results = state().getJSONArray("searchResults")
        assertEquals("hkPickOri01", results.getJSONObject(0).getString("videoId"))
        assertEquals("hkPickAcc01", results.getJSONObject(1).getString("videoId"))
        // The state echoes the decoded query.
        assertEquals("稻香 周杰倫", state().getString("searchQuery"))
    }

    @Test
    fun nextPlaysQueuedSongAndCommandsWithoutPlaybackGet409() {
        listOf("next", "replay", "pause", "previous").forEach {
            // The action name is the assertion message, so a failure shows which command did not
            // get 409.
            assertEquals(it, 409, call("POST", "/api/control?action=$it").first)
        }
        enqueue("1001")
        enqueue("1002")
        // Without a player the queue cannot play, so NEXT cannot act.
        assertEquals(409, call("POST", "/api/control?action=next").first)

        // Registers an app under the player's package, with an activity that accepts ACTION_VIEW
        // https links in the default category, so that a play intent can resolve to it.
        val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        packageManager.installPackage(PackageInfo().apply { packageName = "com.drasabex.ktvplayer" })
        val player = ComponentName("com.drasabex.ktvplayer", "com.drasabex.ktvplayer.PlayerActivity")
        packageManager.addActivityIfNotPresent(player)
        packageManager.addIntentFilterForActivity(
            player,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") },
        )
        val (first, second) = queueIds()
        // NEXT takes the first queued song, launches it in the player package as a watch URL,
        // makes it current, and leaves only the second song queued.
        assertEquals(200, call("POST", "/api/control?action=next").first)
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals("com.drasabex.ktvplayer", started.`package`)
        assertEquals("https://www.youtube.com/watch?v=$first", started.dataString)
        assertEquals(first, state().getJSONObject("current").getString("videoId"))
        assertEquals(listOf(second), queueIds())
    }
}
