/*
 * Holds the state-changing actions shared by the karaoke screens and the phone remote. Each
 * function takes the Compose state holders it touches and writes new values into them, so callers
 * keep one set of state and pass it in. Playback runs through launchYouTube, which picks an
 * installed app and starts it, and playQueuedSong. playQueuedSong guards against repeated
 * launches, then records the song as playing, trims the queue, saves queue and history, and tells
 * the playback monitor what to expect. quickSearch does not search itself; it fills the query and
 * sets pendingQuery for a watcher to pick up.
 */
package com.drasabex.homekaraoke

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal const val KTV_PLAYER_PACKAGE = "com.drasabex.ktvplayer"
private const val YOUTUBE_TV_PACKAGE = "com.google.android.youtube.tv"
private const val YOUTUBE_MOBILE_PACKAGE = "com.google.android.youtube"

/**
 * A second launch of the same video within this time is taken as a repeated key press.
 */
private const val RELAUNCH_GUARD_MS = 3_000L

/**
 * Clears the status line on every screen change, so a message from one screen does not linger on
 * the next.
 */
internal fun show(statusMessage: MutableState<String>, screen: MutableState<KaraokeScreen>, target: KaraokeScreen) {
    statusMessage.value = ""
    screen.value = target
}

internal fun showStatus(statusMessage: MutableState<String>, statusTick: MutableIntState, message: String) {
    statusMessage.value = message
    // The tick changes even when the same message is shown twice, which lets the status text be
    // keyed on it and drawn anew.
    statusTick.intValue++
}

internal fun openRankingSong(
    selectedRankingSong: MutableState<RankingSong?>,
    screen: MutableState<KaraokeScreen>,
    statusMessage: MutableState<String>,
    rankingSong: RankingSong,
) {
    // The song is stored before the screen switches, so the detail screen has its song when it
    // first composes.
    selectedRankingSong.value = rankingSong
    show(statusMessage, screen, KaraokeScreen.SONG_DETAIL)
}

internal fun refreshPhoneRemote(phoneRemoteServer: PhoneRemoteServer, phoneRemoteUrl: MutableState<String>) {
    phoneRemoteServer.start()
    // When url() returns null because no local network address was found, the user sees a hint to
    // reconnect Wi-Fi and refresh instead of an empty link.
    phoneRemoteUrl.value = phoneRemoteServer.url() ?: "找不到盒子的區域網路位址，請確認已連上 Wi-Fi 後再按「重新整理」"
}

/**
 * The KTV helper first, then SmartTube; null when neither is installed.
 */
internal fun findSmartTubePackage(context: Context): String? =
    listOf(KTV_PLAYER_PACKAGE, SMARTTUBE_PACKAGE).firstOrNull { name ->
        runCatching { context.packageManager.getPackageInfo(name, 0) }.isSuccess
    }

@OptIn(ExperimentalFoundationApi::class)
internal fun quickSearch(
    queryState: TextFieldState,
    screen: MutableState<KaraokeScreen>,
    originalPairBaseSong: MutableState<List<Song>>,
    statusMessage: MutableState<String>,
    statusTick: MutableIntState,
    searchLoading: MutableState<Boolean>,
    pendingQuery: MutableState<String>,
    lastSearchedQuery: MutableState<String>,
    searchResults: MutableState<List<Song>>,
    pick: QuickPick,
) {
    // The search text is title and artist joined by one space; for example, title A and artist B
    // give "A B".
    val query = "${pick.title} ${pick.artist}"
    queryState.setTextAndPlaceCursorAtEnd(query)
    // An empty pair base puts the search back in normal mode. Empty results with no last query
    // make the search screen show loading rather than stale results.
    originalPairBaseSong.value = emptyList()
    searchResults.value = emptyList()
    lastSearchedQuery.value = ""
    searchLoading.value = true
    // Setting pendingQuery is what starts the search; the app's effect keyed on it runs the
    // request and empties it when done.
    pendingQuery.value = query
    show(statusMessage, screen, KaraokeScreen.SEARCH)
    showStatus(statusMessage, statusTick, "正在搜尋「$query」…")
}

/**
 * Opens the video in the KTV player or SmartTube; only a single song (allowOfficial) may fall back
 * to the official YouTube apps or any app that takes the link.
 */
internal fun launchYouTube(context: Context, videoId: String, allowOfficial: Boolean, startMs: Long = 0L): YouTubeLaunch {
    // The start offset is whole seconds: startMs 95_500 adds "&t=95", while anything under 1_000
    // ms leaves it off and plays from the start.
    val link = "https://www.youtube.com/watch?v=$videoId" + if (startMs >= 1_000L) "&t=${startMs / 1_000L}" else ""
    fun open(packageName: String?): Boolean {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
            .setPackage(packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // resolveActivity turns a missing package, or one that cannot take the link, into false so
        // the next choice is tried; runCatching does the same for a start that throws.
        if (context.packageManager.resolveActivity(intent, 0) == null) return false
        return runCatching { context.startActivity(intent) }.isSuccess
    }
    val player = findSmartTubePackage(context)
    // The preferred player is tried first. If it is absent or fails and allowOfficial is false,
    // the result is NONE; otherwise the TV app, the mobile app and finally any app with no package
    // restriction are tried in that order.
    return when {
        player != null && open(player) -> YouTubeLaunch.SMARTTUBE
        !allowOfficial -> YouTubeLaunch.NONE
        open(YOUTUBE_TV_PACKAGE) -> YouTubeLaunch.TV_APP
        open(YOUTUBE_MOBILE_PACKAGE) -> YouTubeLaunch.MOBILE_APP
        open(null) -> YouTubeLaunch.OTHER
        else -> YouTubeLaunch.NONE
    }
}

/**
 * Plays one song: from the queue (queued, the default) only in the player, or as a single song
 * that may also open in the official apps.
 */
internal fun playQueuedSong(
    context: Context,
    statusMessage: MutableState<String>,
    statusTick: MutableIntState,
    screen: MutableState<KaraokeScreen>,
    songAccompaniments: MutableState<Map<String, String>>,
    lastLaunch: MutableState<Pair<String, Long>>,
    interruptedSongAwaitingResume: MutableState<String?>,
    playingSong: MutableState<Song?>,
    previousSongs: MutableState<List<Song>>,
    playingVideoId: MutableState<String?>,
    queueSession: MutableState<Boolean>,
    playbackNotice: MutableState<String>,
    history: MutableState<List<Song>>,
    queue: MutableState<List<Song>>,
    song: Song,
    queued: Boolean = true,
    startMs: Long = 0L,
    videoId: String = resolveAccompanimentVideoId(song.videoId, songAccompaniments.value),
) {
    // The relaunch guard runs on the monotonic clock. With videoId launched at 10_000 ms, a call
    // at 12_500 ms returns silently and one at 13_000 ms goes ahead.
    val now = SystemClock.elapsedRealtime()
    val (lastVideoId, lastAt) = lastLaunch.value
    if (lastVideoId == videoId && now - lastAt < RELAUNCH_GUARD_MS) return
    val launch = launchYouTube(context, videoId, allowOfficial = !queued, startMs = startMs)
    // Nothing is recorded when no app opened the video, so playing state, queue and history stay
    // as they were.
    if (launch == YouTubeLaunch.NONE) {
        if (queued) {
            showStatus(statusMessage, statusTick, "佇列需要 KTV 播放輔助版或 SmartTube，不會改用官方 YouTube；請先在「播放設定」安裝")
            // A queued song needs the player, so the user is sent to the playback settings screen
            // to install it.
            screen.value = KaraokeScreen.PLAYBACK_SETTINGS
        } else {
            showStatus(statusMessage, statusTick, "找不到可播放 YouTube 的 App")
        }
        return
    }
    // Set only after a successful launch, so a failed attempt never blocks a retry through the
    // guard.
    lastLaunch.value = videoId to now
    // The outgoing song goes onto the previous list only when it differs from the new one, so
    // replays and version switches do not stack copies.
    playingSong.value?.takeIf { it != song }?.let { previous -> previousSongs.value = previousSongs.value + previous }
    playingSong.value = song
    playingVideoId.value = videoId
    // A single-song play writes false here, ending any queue session and its auto-advance.
    queueSession.value = queued
    if (queued) {
        queue.value = removeFromQueue(queue.value, song)
        saveQueue(context, queue.value)
    }
    // Any new launch ends the wait for an interrupted song to resume.
    interruptedSongAwaitingResume.value = null
    history.value = recordPlayed(history.value, song)
    saveHistory(context, history.value)
    playbackNotice.value = "正在播放：${song.title}（${song.artist}）"
    // The launch result only names the kind of app, so the package is looked up again for the
    // monitor; an OTHER launch has no known package.
    val player = when (launch) {
        YouTubeLaunch.SMARTTUBE -> findSmartTubePackage(context)
        YouTubeLaunch.TV_APP -> YOUTUBE_TV_PACKAGE
        YouTubeLaunch.MOBILE_APP -> YOUTUBE_MOBILE_PACKAGE
        else -> null
    }
    // The monitor gets the song with the video actually launched, which may be an accompaniment
    // rather than song.videoId.
    if (player != null) PlaybackMonitor.expect(song.copy(videoId = videoId), player) else PlaybackMonitor.cancel()
}

internal fun playNextQueuedSong(
    context: Context,
    queue: MutableState<List<Song>>,
    statusMessage: MutableState<String>,
    statusTick: MutableIntState,
    screen: MutableState<KaraokeScreen>,
    songAccompaniments: MutableState<Map<String, String>>,
    lastLaunch: MutableState<Pair<String, Long>>,
    interruptedSongAwaitingResume: MutableState<String?>,
    playingSong: MutableState<Song?>,
    previousSongs: MutableState<List<Song>>,
    playingVideoId: MutableState<String?>,
    queueSession: MutableState<Boolean>,
    playbackNotice: MutableState<String>,
    history: MutableState<List<Song>>,
) {
    // Only the first value of the pair is used. The song leaves the queue inside playQueuedSong,
    // and only once its launch succeeds.
    val next = takeNextSong(queue.value).first
    // An empty queue ends the session, so later monitor events no longer advance.
    if (next == null) {
        queueSession.value = false
        playbackNotice.value = "佇列已播完"
        showStatus(statusMessage, statusTick, "佇列沒有歌曲了")
        return
    }
    // queued keeps its default of true, so the next song opens only in the player.
    playQueuedSong(
        context = context,
        statusMessage = statusMessage,
        statusTick = statusTick,
        screen = screen,
        songAccompaniments = songAccompaniments,
        lastLaunch = lastLaunch,
        interruptedSongAwaitingResume = interruptedSongAwaitingResume,
        playingSong = playingSong,
        previousSongs = previousSongs,
        playingVideoId = playingVideoId,
        queueSession = queueSession,
        playbackNotice = playbackNotice,
        history = history,
        queue = queue,
        song = next,
    )
}
