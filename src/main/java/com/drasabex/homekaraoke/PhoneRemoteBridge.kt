/*
 * Connects the phone remote server to the app's Compose state. Server requests arrive off the main
 * thread. Each installed callback drops a null argument, or else runs the app's handler on the
 * main thread through onMainThread and returns its answer. onDispose clears the callbacks once the
 * screen leaves composition. A loop keeps server.stateJson equal to the string from state, and
 * remoteSongFor turns a number or video id from the remote into a playable Song.
 */
package com.drasabex.homekaraoke

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs the work of a server thread on the main thread and hands back its result.
 */
private fun <T> onMainThread(block: () -> T): T? {
    // When already on the main thread, block runs directly. Posting and then waiting would
    // deadlock, since the posted block could only run after this call returned.
    if (Looper.myLooper() == Looper.getMainLooper()) return block()
    val latch = CountDownLatch(1)
    var result: T? = null
    Handler(Looper.getMainLooper()).post {
        try {
            result = block()
        } finally {
            latch.countDown()
        }
    }
    // The wait is capped at 10 seconds. After a timeout the caller gets null even though the block
    // may still run later, and a block that returns null looks the same.
    return if (latch.await(10, TimeUnit.SECONDS)) result else null
}

/**
 * Sets the server's callbacks while the main screen is composed and keeps its state current.
 */
@Composable
internal fun PhoneRemoteBridge(
    server: PhoneRemoteServer,
    onEnqueue: (String) -> String?,
    onSearch: (String) -> Unit,
    onQueueMutation: (RemoteQueueMutation) -> String?,
    onSelectVersion: (String) -> String?,
    onCommand: (RemoteCommand) -> String?,
    state: () -> String,
) {
    DisposableEffect(server) {
        server.onEnqueue = { code -> code?.let { onMainThread { onEnqueue(it) } } }
        server.onSearch = { query -> query?.let { onMainThread { onSearch(it) } } }
        server.onQueueMutation = { mutation -> mutation?.let { onMainThread { onQueueMutation(it) } } }
        server.onSelectVersion = { videoId -> videoId?.let { onMainThread { onSelectVersion(it) } } }
        server.onCommand = { command -> command?.let { onMainThread { onCommand(it) } } }
        onDispose {
            server.onEnqueue = null
            server.onSearch = null
            server.onQueueMutation = null
            server.onSelectVersion = null
            server.onCommand = null
        }
    }
    // Compose states update it at once; the monitor's and the settings' values are read again
    // every second.
    LaunchedEffect(server) {
        while (true) {
            // snapshotFlow emits the current value when collection starts and again when Compose
            // state read inside state changes, but it cannot see plain fields. Cancelling the
            // collection each second and starting anew forces a fresh read at least that often.
            withTimeoutOrNull(1_000) { snapshotFlow(state).collect { server.stateJson = it } }
        }
    }
}

/**
 * A song number from the catalog, else a video id among the results, favourites, history or
 * catalog; null for a song that has no video yet.
 */
internal fun remoteSongFor(
    codeOrVideoId: String,
    catalog: Map<RankingCategory, List<RankingSong>>,
    searchResults: List<Song>,
    playlist: List<Song>,
    history: List<Song>,
): Song? {
    // A song number is tried first and settles the answer. A catalog entry found by code with no
    // video gives null rather than falling through to the video-id lookup.
    findRankingSongByCode(catalog, codeOrVideoId)?.let { song ->
        return if (song.videoId == null) null else rankingSongAsPlaylistSong(song)
    }
    // Results, playlist and history are searched in that order before the catalog, so a video
    // found in several lists comes back from the first one.
    return (searchResults + playlist + history).firstOrNull { it.videoId == codeOrVideoId }
        ?: catalog.values.flatten().firstOrNull { it.videoId == codeOrVideoId }?.let(::rankingSongAsPlaylistSong)
}

private fun songJson(song: Song): JSONObject =
    JSONObject().put("videoId", song.videoId).put("title", song.title).put("artist", song.artist)

private fun songsJson(songs: List<Song>): JSONArray = JSONArray().apply { songs.forEach { put(songJson(it)) } }

/**
 * The server's state in the shape of its default value, plus channelMode.
 */
internal fun remoteStateJson(
    playingSong: Song?,
    playingVideoId: String?,
    queue: List<Song>,
    catalog: Map<RankingCategory, List<RankingSong>>,
    favorites: List<Song>,
    searchQuery: String,
    searching: Boolean,
    searchNotice: String,
    searchResults: List<Song>,
    searchMode: String,
    playingVersion: String,
    hasOriginalVersion: Boolean,
    backgroundControl: Boolean,
): String = JSONObject()
    .put("current", playingSong?.let { songJson(it.copy(videoId = playingVideoId ?: it.videoId)) } ?: JSONObject.NULL)
    .put("queue", songsJson(queue))
    .put("catalog", JSONArray().apply {
        catalog.values.flatten().forEach { song ->
            put(songJson(rankingSongAsPlaylistSong(song)).put("code", song.songCode).put("category", song.category.label))
        }
    })
    .put("favorites", songsJson(favorites))
    .put("searchQuery", searchQuery)
    .put("searching", searching)
    .put("searchNotice", searchNotice)
    .put("searchResults", songsJson(searchResults))
    .put("searchMode", searchMode)
    .put("playingVersion", playingVersion)
    .put("hasOriginalVersion", hasOriginalVersion)
    .put("access", PlaybackMonitor.connected)
    .put("backgroundControl", backgroundControl)
    .put("playback", when (PlaybackMonitor.phase) {
        // A null phase maps to the waiting text, so playback is never JSON null, unlike current
        // and channelMode.
        PlaybackPhase.PLAYING -> "播放中"
        PlaybackPhase.PAUSED -> "已暫停"
        PlaybackPhase.BUFFERING -> "緩衝中"
        PlaybackPhase.STOPPED -> "已停止"
        PlaybackPhase.ERROR -> "播放錯誤"
        null -> "等待播放"
    })
    .put("channelMode", PlaybackMonitor.channelMode ?: JSONObject.NULL)
    .toString()
