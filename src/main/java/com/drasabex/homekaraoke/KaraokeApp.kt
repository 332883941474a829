/*
 * Builds the whole karaoke interface from one composable that owns every piece of app state as
 * remembered Compose state. It loads the queue, history, playlist, accompaniment choices and
 * cached rankings from storage on first composition. Screens, the phone remote bridge and the
 * playback monitor all act through the same local functions and the actions in KaraokeActions, so
 * any song start passes through playQueuedSong and its relaunch guard. Searches are requested by
 * writing pendingQuery and carried out by an effect keyed on it. Each change to queue, history or
 * playlist is saved right after it is made.
 */
package com.drasabex.homekaraoke

import android.media.AudioManager
import android.os.SystemClock
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.tv.material3.Text
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal const val RELEASE_MANIFEST_URL = "https://karaoke.example/release-manifest.json"

/**
 * The synced (or cached) rankings completed by the built-ins; the screens and the song numbers
 * read this.
 */
internal fun displayRankings(synced: Map<RankingCategory, List<RankingSong>>?): Map<RankingCategory, List<RankingSong>> {
    // Every category gets an entry even when synced is null or lacks it, because the result is
    // built from RankingCategory.entries rather than from the synced keys.
    val withCodes = withFallbackFixedSongCodes(synced.orEmpty())
    return RankingCategory.entries.associateWith { completeRanking(it, withCodes[it].orEmpty()) }
}

/**
 * Screens mapped to null get no home button; the rest appear in the declaration order of
 * KaraokeScreen, since HomeMenu walks its entries.
 */
private fun homeLabel(target: KaraokeScreen): String? = when (target) {
    KaraokeScreen.QUICK_PICKS -> "快速點歌"
    KaraokeScreen.RANKINGS -> "排行榜"
    KaraokeScreen.NUMBER_INPUT -> "輸入歌號"
    KaraokeScreen.NUMBER_CATALOG -> "歌號目錄"
    KaraokeScreen.SEARCH -> "搜尋歌曲"
    KaraokeScreen.PHONE_REMOTE -> "手機遙控"
    KaraokeScreen.HISTORY -> "播放紀錄"
    KaraokeScreen.PLAYLIST -> "我的歌單"
    KaraokeScreen.QUEUE -> "播放佇列"
    KaraokeScreen.PLAYBACK_SETTINGS -> "播放設定"
    KaraokeScreen.APP_UPDATE -> "檢查更新"
    // Reached from a list, not from HOME.
    KaraokeScreen.HOME, KaraokeScreen.RANKING_DETAIL, KaraokeScreen.SONG_DETAIL -> null
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun KaraokeApp() {
    val context = LocalContext.current
    val statusMessage = remember { mutableStateOf("") }
    val statusTick = remember { mutableIntStateOf(0) }
    val screen = remember { mutableStateOf(KaraokeScreen.HOME) }
    val selectedRankingSong = remember { mutableStateOf<RankingSong?>(null) }
    val selectedCategory = remember { mutableStateOf(RankingCategory.MANDARIN) }
    val queryState = rememberTextFieldState()
    val originalPairBaseSong = remember { mutableStateOf(emptyList<Song>()) }
    val pairSearchAccompaniment = remember { mutableStateOf(false) }
    val searchLoading = remember { mutableStateOf(false) }
    val pendingQuery = remember { mutableStateOf("") }
    val lastSearchedQuery = remember { mutableStateOf("") }
    val searchResults = remember { mutableStateOf(emptyList<Song>()) }
    val searchNotice = remember { mutableStateOf("") }
    // These loads run only on first composition; remember keeps the states across recompositions,
    // so storage is not read again.
    val queue = remember { mutableStateOf(loadQueue(context)) }
    val songAccompaniments = remember { mutableStateOf(loadSongAccompaniments(context)) }
    val songVersionPairs = remember { mutableStateOf(loadSongVersionPairs(context)) }
    // Video id and elapsed-realtime time of the last successful launch, read by the relaunch guard
    // in playQueuedSong.
    val lastLaunch = remember { mutableStateOf("" to 0L) }
    // Video id of a song put back at the queue head after an interruption; while it is non-null, a
    // poll below waits for that song to play again.
    val interruptedSongAwaitingResume = remember { mutableStateOf<String?>(null) }
    val playingSong = remember { mutableStateOf<Song?>(null) }
    // Stack of songs replaced by a later launch, popped by the remote's PREVIOUS command.
    val previousSongs = remember { mutableStateOf(emptyList<Song>()) }
    val playingVideoId = remember { mutableStateOf<String?>(null) }
    // True while playback comes from the queue; it decides whether completion, failure and the
    // lifecycle fallback start the next queued song.
    val queueSession = remember { mutableStateOf(false) }
    val playbackNotice = remember { mutableStateOf("") }
    val history = remember { mutableStateOf(loadHistory(context)) }
    val playlist = remember { mutableStateOf(loadPlaylist(context)) }
    // Starts from the cached snapshot, or from the built-in rankings when none is cached, until
    // the sync below replaces it.
    val rankings = remember { mutableStateOf(displayRankings(loadRankingSnapshot(context)?.rankings)) }
    // Derived once per rankings change; the remote's state is rebuilt far more often.
    val catalog = remember { derivedStateOf { songNumberCatalog(rankings.value) } }
    val phoneRemoteUrl = remember { mutableStateOf("") }
    // Fed launch, pause and resume times by the effects below; onHostResumed reads it to decide
    // whether returning to the app should advance the queue.
    val autoAdvance = remember { mutableStateOf(AutoAdvanceState()) }
    val phoneRemoteServer = remember { PhoneRemoteServerRuntime.get(context) }

    // Remembered, so the screens receive the same callback objects on every recomposition instead
    // of new lambdas.
    val showScreen = remember { ShowScreenCallback(statusMessage, screen) }
    val showStatus = remember { ShowStatusCallback(statusMessage, statusTick) }
    val openSong = remember { OpenRankingSongCallback(selectedRankingSong, screen, statusMessage) }
    val quickSearch = remember {
        QuickSearchCallback(
            queryState, screen, originalPairBaseSong, statusMessage, statusTick, searchLoading, pendingQuery,
            lastSearchedQuery, searchResults,
        )
    }
    val playQueued = remember {
        PlayQueuedSongCallback(
            context, statusMessage, statusTick, screen, songAccompaniments, lastLaunch, interruptedSongAwaitingResume,
            playingSong, previousSongs, playingVideoId, queueSession, playbackNotice, history, queue,
        )
    }
    val playNext = remember {
        PlayNextQueuedSongAction(
            context, queue, statusMessage, statusTick, screen, songAccompaniments, lastLaunch,
            interruptedSongAwaitingResume, playingSong, previousSongs, playingVideoId, queueSession, playbackNotice,
            history,
        )
    }
    val refreshRemote = remember { RefreshPhoneRemoteAction(phoneRemoteServer, phoneRemoteUrl) }

    // A single song, or another video of it: may open in the official apps, ends any queue session.
    fun play(song: Song, queued: Boolean = false, startMs: Long = 0L, videoId: String? = null) {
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
            song = song,
            queued = queued,
            startMs = startMs,
            videoId = videoId ?: resolveAccompanimentVideoId(song.videoId, songAccompaniments.value),
        )
    }

    fun enqueue(song: Song) {
        queue.value = enqueueSong(queue.value, song)
        saveQueue(context, queue.value)
        showStatus("已加入佇列：${song.title}")
    }

    fun toggleFavourite(song: Song) {
        // Membership is read before the change, so the message matches what was done: a song
        // already in the playlist is removed and any other is added.
        val added = !isInPlaylist(playlist.value, song)
        playlist.value = if (added) addToPlaylist(playlist.value, song) else removeFromPlaylist(playlist.value, song)
        savePlaylist(context, playlist.value)
        showStatus(if (added) "已加入我的歌單：${song.title}" else "已從我的歌單移除：${song.title}")
    }

    // Searches without leaving the current screen; mode is normal unless a pair search set it.
    fun requestSearch(query: String, pairBase: Song? = null, forAccompaniment: Boolean = false) {
        // The search effect is keyed on pendingQuery's value, so asking again for the query still
        // being searched starts nothing new. Once a search ends pendingQuery is emptied, so the
        // same text can run again.
        queryState.setTextAndPlaceCursorAtEnd(query)
        originalPairBaseSong.value = listOfNotNull(pairBase)
        pairSearchAccompaniment.value = forAccompaniment
        searchResults.value = emptyList()
        lastSearchedQuery.value = ""
        searchNotice.value = ""
        searchLoading.value = true
        pendingQuery.value = query
    }

    val versions = remember {
        SongVersionActions(
            context, songVersionPairs, songAccompaniments, originalPairBaseSong, pairSearchAccompaniment,
            searchResults, playingSong, playingVideoId,
        )
    }

    // The version plays with the current queueSession, so switching versions in a queue session
    // keeps the song queue-only and auto-advance on.
    fun selectVersion(videoId: String): String? = versions.select(videoId) { song, video -> play(song, queueSession.value, videoId = video) }

    fun searchPair(forAccompaniment: Boolean): String? {
        // Returns null when nothing is playing, since the pair search is built from the playing
        // song's title.
        val song = playingSong.value ?: return null
        requestSearch("${song.title} ${if (forAccompaniment) "伴奏" else "原唱"}", song, forAccompaniment)
        // The search screen is opened so the user can pick a video, which the search screen passes
        // to selectVersion.
        show(statusMessage, screen, KaraokeScreen.SEARCH)
        return if (forAccompaniment) "正在搜尋伴唱版本，請選擇影片" else "正在搜尋原唱版本，請選擇影片"
    }

    // A phone command; null when it cannot act (nothing playing, no access).
    fun remoteCommand(command: RemoteCommand): String? {
        val song = playingSong.value
        return when (command) {
            // With an empty queue nothing is attempted. Otherwise success is judged by whether
            // lastLaunch changed, because playNext returns no result, and the guard or a failed
            // launch leave lastLaunch untouched.
            RemoteCommand.NEXT -> if (queue.value.isEmpty()) null else {
                val launched = lastLaunch.value
                playNext()
                "播放下一首：${playingSong.value?.title.orEmpty()}".takeIf { lastLaunch.value != launched }
            }
            // Pops the last replaced song and plays it; playQueuedSong then pushes the song being
            // left. With a stack of A, B while C plays, B plays and the stack becomes A, C.
            RemoteCommand.PREVIOUS -> previousSongs.value.lastOrNull()?.let { previous ->
                previousSongs.value = previousSongs.value.dropLast(1)
                play(previous, queueSession.value)
                "播放上一首：${previous.title}"
            }
            // The monitor controls return false when they cannot act, and takeIf turns that into a
            // null reply.
            RemoteCommand.PAUSE -> "已暫停".takeIf { PlaybackMonitor.pause() }
            RemoteCommand.PLAY -> "繼續播放".takeIf { PlaybackMonitor.play() }
            RemoteCommand.REPLAY -> song?.let {
                // Clearing the last launch lets the same video start again at once, past the
                // relaunch guard.
                lastLaunch.value = "" to 0L
                play(it, queueSession.value, videoId = playingVideoId.value)
                "從頭播放：${it.title}"
            }
            // Offsets are in milliseconds, so 10_000 is ten seconds either way.
            RemoteCommand.SEEK_BACK -> "已倒退 10 秒".takeIf { PlaybackMonitor.seekBy(-10_000) }
            RemoteCommand.SEEK_FORWARD -> "已快轉 10 秒".takeIf { PlaybackMonitor.seekBy(10_000) }
            RemoteCommand.VOLUME_UP, RemoteCommand.VOLUME_DOWN -> {
                val up = command == RemoteCommand.VOLUME_UP
                // Volume is changed on the system music stream with its on-screen indicator, and
                // this branch always returns a message.
                context.getSystemService(AudioManager::class.java).adjustStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    if (up) AudioManager.ADJUST_RAISE else AudioManager.ADJUST_LOWER,
                    AudioManager.FLAG_SHOW_UI,
                )
                if (up) "音量調高" else "音量調低"
            }
            RemoteCommand.CHANNEL_STEREO -> "已切換為立體聲".takeIf { PlaybackMonitor.setChannel(0) }
            RemoteCommand.CHANNEL_LEFT -> "已切換為左聲道".takeIf { PlaybackMonitor.setChannel(1) }
            RemoteCommand.CHANNEL_RIGHT -> "已切換為右聲道".takeIf { PlaybackMonitor.setChannel(2) }
            // Null when there is no playing song or versions knows no alternate video for it.
            RemoteCommand.SWITCH_VERSION -> song?.let { versions.alternate(it) }?.let { target ->
                play(song, queueSession.value, videoId = target)
                "已切換版本"
            }
            // Without a known original video this falls through to a search for one, so the reply
            // is the search prompt, or null when nothing plays.
            RemoteCommand.PLAY_ORIGINAL -> song?.let { versions.original(it) }?.let { original ->
                play(song, queueSession.value, videoId = original)
                "播放原唱版本"
            } ?: searchPair(forAccompaniment = false)
            // Playing with no videoId resolves the song's chosen accompaniment again.
            RemoteCommand.PLAY_ACCOMPANIMENT -> song?.let {
                play(it, queueSession.value)
                "播放伴唱版本"
            }
            RemoteCommand.INSTRUMENTAL -> searchPair(forAccompaniment = true)
        }
    }

    // The search itself: runs whenever pendingQuery asks for one.
    LaunchedEffect(pendingQuery.value) {
        val query = pendingQuery.value
        // A blank value is the idle state written by the finally block below, so it starts no
        // request.
        if (query.isBlank()) return@LaunchedEffect
        searchLoading.value = true
        try {
            // Suspends in searchYouTube; a change of pendingQuery cancels this coroutine and
            // starts a new one for the newer query.
            searchResults.value = searchYouTube(context, query)
            lastSearchedQuery.value = query
            searchNotice.value = if (searchResults.value.isEmpty()) "找不到「$query」的影片" else ""
        } catch (error: Exception) {
            // Cancellation is rethrown so that a superseded search stops, instead of writing its
            // error over the newer query's state.
            if (error is kotlinx.coroutines.CancellationException) throw error
            searchResults.value = emptyList()
            lastSearchedQuery.value = query
            searchNotice.value = youTubeSearchFailureMessage(error)
            showStatus(searchNotice.value)
        } finally {
            // A newer request cancelled this one and keeps loading until it ends.
            if (pendingQuery.value == query) {
                // For example, while "a" is searching, a request for "b" cancels it. The finally
                // block of "a" sees pendingQuery is "b" and leaves loading on until "b" finishes.
                searchLoading.value = false
                pendingQuery.value = ""
            }
        }
    }

    // Ranking content sync at start, off the main thread.
    LaunchedEffect(Unit) {
        // The cached snapshot and the wall-clock time go to shouldRefreshRankings; when no refresh
        // is due, the rankings loaded at startup stay as they are.
        val snapshot = withContext(Dispatchers.IO) { loadRankingSnapshot(context) }
        if (!shouldRefreshRankings(snapshot, System.currentTimeMillis())) return@LaunchedEffect
        // Applied and Unchanged both replace rankings with the returned snapshot. Incompatible and
        // Failed keep the current ones, and every result except Failed may carry app update
        // information.
        val appUpdate = when (val result = syncRankingContent(context, RELEASE_MANIFEST_URL, snapshot, 22)) {
            is ContentSyncResult.Applied -> {
                rankings.value = displayRankings(result.snapshot.rankings)
                showStatus("排行榜已更新（${result.snapshot.contentVersion}）")
                result.appUpdate
            }
            is ContentSyncResult.Unchanged -> {
                rankings.value = displayRankings(result.snapshot.rankings)
                result.appUpdate
            }
            is ContentSyncResult.Incompatible -> {
                showStatus("新排行榜需要更新 App 才能使用，請按「檢查更新」")
                result.appUpdate
            }
            is ContentSyncResult.Failed -> {
                showStatus("排行榜同步失敗：${result.reason}；先使用現有排行榜")
                null
            }
        }
        // A notice appears only for an update whose versionCode is above the same number passed to
        // the sync.
        appUpdate?.takeIf { it.versionCode > 22 }?.let { playbackNotice.value = appUpdateNotice(it) }
    }

    // The monitor's actions drive the queue while this screen is composed.
    DisposableEffect(Unit) {
        // The callbacks are set on PlaybackMonitor itself, so they are cleared on dispose to stop
        // it from driving state of a composition that is gone.
        PlaybackMonitor.onStatus = { showStatus(it) }
        PlaybackMonitor.onAction = { action, resumePositionMs ->
            val song = playingSong.value
            when (action) {
                // Completion moves through the queue only in a queue session; a single song simply
                // ends and the playing state is cleared.
                PlaybackAction.COMPLETE -> if (queueSession.value) playNext() else {
                    playbackNotice.value = "播放結束：${song?.title.orEmpty()}"
                    playingSong.value = null
                    playingVideoId.value = null
                }
                PlaybackAction.USER_EXIT -> {
                    // Leaving the player stops auto-advance but keeps the queue and the playing
                    // song.
                    queueSession.value = false
                    playbackNotice.value = "已離開播放器，佇列暫停自動播放"
                }
                PlaybackAction.INTERRUPTED -> if (song != null) {
                    // The interrupted song goes back into the queue and its video id is stored,
                    // which starts the poll that removes it again once it plays.
                    queue.value = restoreInterruptedSong(queue.value, song)
                    saveQueue(context, queue.value)
                    interruptedSongAwaitingResume.value = song.videoId
                    playbackNotice.value = "播放中斷：「${song.title}」已放回佇列最前面"
                }
                PlaybackAction.RETRY -> if (song != null) {
                    // The guard is cleared so the same video reopens at once, at the position the
                    // monitor reported.
                    lastLaunch.value = "" to 0L
                    play(song, queueSession.value, resumePositionMs, playingVideoId.value)
                    playbackNotice.value = "重新開啟「${song.title}」，從 ${resumePositionMs / 1_000} 秒繼續"
                }
                PlaybackAction.FAILED -> {
                    playbackNotice.value = "無法播放「${song?.title.orEmpty()}」"
                    // In a queue session a failed song is skipped; otherwise the failure is only
                    // reported.
                    if (queueSession.value) playNext()
                }
                PlaybackAction.NONE -> Unit
            }
        }
        onDispose {
            PlaybackMonitor.onAction = null
            PlaybackMonitor.onStatus = null
        }
    }

    // The song put back after an interruption leaves the queue again once it is seen playing.
    LaunchedEffect(interruptedSongAwaitingResume.value) {
        // Polls once a second until the awaited song is the playing song and the monitor reports
        // PLAYING. The effect restarts whenever the awaited id changes and ends once it becomes
        // null.
        while (interruptedSongAwaitingResume.value != null) {
            val song = playingSong.value
            if (song != null && song.videoId == interruptedSongAwaitingResume.value && PlaybackMonitor.phase == PlaybackPhase.PLAYING) {
                queue.value = removeResumedSongFromQueue(queue.value, song, isPlaying = true)
                saveQueue(context, queue.value)
                interruptedSongAwaitingResume.value = null
                playbackNotice.value = "正在播放：${song.title}（${song.artist}）"
            }
            delay(1_000)
        }
    }

    // Lifecycle fallback for auto-advance when notification access is off.
    LaunchedEffect(lastLaunch.value) {
        val (videoId, launchedAt) = lastLaunch.value
        // Each successful launch in a queue session marks a playback start for the fallback;
        // single songs are not tracked.
        if (queueSession.value && videoId.isNotEmpty()) {
            autoAdvance.value = markSmartTubePlaybackStarted(autoAdvance.value, videoId, launchedAt)
        }
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            val now = SystemClock.elapsedRealtime()
            when (event) {
                // Pause and resume times go into the fallback state; on resume, onHostResumed
                // returns the new state and whether to advance.
                Lifecycle.Event.ON_PAUSE -> autoAdvance.value = markHostPaused(autoAdvance.value, now)
                Lifecycle.Event.ON_RESUME -> {
                    val result = onHostResumed(autoAdvance.value, now)
                    autoAdvance.value = result.state
                    // The fallback advances only when the monitor is not connected, so a COMPLETE
                    // action and the return to the app cannot both start a song.
                    if (result.shouldAdvance && queueSession.value && !PlaybackMonitor.connected) playNext()
                }
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    // The bridge's lambdas read state when called, so phone requests see the current queue,
    // catalog and search; each returns a message, or null when nothing was done.
    PhoneRemoteBridge(
        server = phoneRemoteServer,
        onEnqueue = { code ->
            val song = remoteSongFor(code, catalog.value, searchResults.value, playlist.value, history.value)
            song?.let { enqueue(it); "已加入佇列：${it.title}" }
        },
        onSearch = { query -> requestSearch(query) },
        onQueueMutation = { mutation ->
            if (queue.value.none { it.videoId == mutation.videoId }) null else {
                // Reached only when the video is in the queue; unknown ids return null above,
                // without a save.
                queue.value = when (mutation.action) {
                    RemoteQueueAction.REMOVE -> removeQueuedSong(queue.value, mutation.videoId)
                    RemoteQueueAction.MOVE_UP -> moveQueuedSong(queue.value, mutation.videoId, -1)
                    RemoteQueueAction.MOVE_DOWN -> moveQueuedSong(queue.value, mutation.videoId, 1)
                }
                saveQueue(context, queue.value)
                "佇列已更新"
            }
        },
        onSelectVersion = { videoId -> selectVersion(videoId) },
        onCommand = ::remoteCommand,
        state = {
            remoteStateJson(
                playingSong.value, playingVideoId.value, queue.value, catalog.value, playlist.value,
                lastSearchedQuery.value.ifEmpty { pendingQuery.value }, searchLoading.value, searchNotice.value,
                searchResults.value, versions.searchMode(), versions.playingVersion(), versions.hasOriginalVersion(),
                Settings.canDrawOverlays(context),
            )
        },
    )

    // Back returns to HOME from any other screen; on HOME the handler is disabled and back goes to
    // the system.
    BackHandler(enabled = screen.value != KaraokeScreen.HOME) {
        show(statusMessage, screen, KaraokeScreen.HOME)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF101820))
            .padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Both lines keep their place when empty, so a message never shifts the screen under the remote.
        key(statusTick.intValue) {
            // Keyed on statusTick, so each showStatus call builds a fresh text even when the
            // message repeats.
            Text(statusMessage.value, color = Color(0xFFF0C84B), fontSize = 20.sp)
        }
        Text(playbackNotice.value, color = Color.LightGray, fontSize = 18.sp)
        when (screen.value) {
            KaraokeScreen.HOME -> HomeMenu(showScreen)
            KaraokeScreen.QUICK_PICKS -> QuickPicksScreen(quickSearch)
            KaraokeScreen.RANKINGS -> RankingsScreen { category ->
                selectedCategory.value = category
                showScreen(KaraokeScreen.RANKING_DETAIL)
            }
            KaraokeScreen.RANKING_DETAIL ->
                RankingDetailScreen(selectedCategory.value, rankings.value[selectedCategory.value].orEmpty(), openSong)
            // From a song's detail, search goes through quickSearch, which also switches to the
            // search screen.
            KaraokeScreen.SONG_DETAIL -> SongDetailScreen(
                song = selectedRankingSong.value,
                isFavourite = { isInPlaylist(playlist.value, it) },
                onPlay = ::play,
                onEnqueue = ::enqueue,
                onToggleFavourite = ::toggleFavourite,
                onSearch = { quickSearch(QuickPick(it.title, it.artist)) },
            )
            KaraokeScreen.NUMBER_INPUT -> NumberInputScreen(catalog.value, openSong, showStatus)
            KaraokeScreen.NUMBER_CATALOG -> NumberCatalogScreen(catalog.value, openSong)
            // A typed search keeps the current pair base and mode, so a pair search continues with
            // the refined query.
            KaraokeScreen.SEARCH -> SearchScreen(
                queryState = queryState,
                searchLoading = searchLoading.value,
                lastSearchedQuery = lastSearchedQuery.value,
                searchResults = searchResults.value,
                searchNotice = searchNotice.value,
                pairMode = versions.searchMode(),
                onSearch = { query ->
                    if (query.isBlank()) showStatus("請先輸入要搜尋的歌名或歌手")
                    else requestSearch(query, originalPairBaseSong.value.firstOrNull(), pairSearchAccompaniment.value)
                },
                onVoiceResults = { results ->
                    val query = firstVoiceQuery(results)
                    val match = query?.let { findLocalVoiceMatch(it, rankings.value) }
                    when {
                        // Voice input prefers a local ranking match, opening its detail screen
                        // without a network search; other heard text is searched in normal mode.
                        query == null -> showStatus("沒有聽清楚，請再說一次歌名或歌手")
                        match != null -> openSong(match)
                        else -> requestSearch(query)
                    }
                },
                showStatus = showStatus,
                isFavourite = { isInPlaylist(playlist.value, it) },
                onPlay = ::play,
                onEnqueue = ::enqueue,
                onToggleFavourite = ::toggleFavourite,
                onChooseVersion = { selectVersion(it.videoId)?.let(showStatus) },
            )
            KaraokeScreen.PHONE_REMOTE -> PhoneRemoteScreen(phoneRemoteUrl.value, refreshRemote)
            // History replays a song as a single song, so the official apps are allowed.
            KaraokeScreen.HISTORY -> HistoryScreen(history.value) { play(it) }
            KaraokeScreen.PLAYLIST -> PlaylistScreen(
                playlist = playlist.value,
                onPlay = { play(it) },
                onEnqueue = ::enqueue,
                onRemove = ::toggleFavourite,
            )
            // Queue edits are saved right away, and playing from this screen uses the queue-only
            // callbacks.
            KaraokeScreen.QUEUE -> QueueScreen(
                queue = queue.value,
                awaitingResume = interruptedSongAwaitingResume.value,
                onMove = { song, offset ->
                    queue.value = moveQueuedSong(queue.value, song.videoId, offset)
                    saveQueue(context, queue.value)
                },
                onRemove = { song ->
                    queue.value = removeFromQueue(queue.value, song)
                    saveQueue(context, queue.value)
                },
                onPlay = playQueued,
                onPlayNext = playNext,
            )
            KaraokeScreen.PLAYBACK_SETTINGS -> PlaybackSettingsScreen()
            KaraokeScreen.APP_UPDATE -> AppUpdateScreen()
        }
    }
}

@Composable
private fun HomeMenu(showScreen: (KaraokeScreen) -> Unit) {
    KaraokeColumn("家庭點唱機") {
        KaraokeScreen.entries.forEach { target ->
            homeLabel(target)?.let { label -> KaraokeButton(label) { showScreen(target) } }
        }
    }
}
