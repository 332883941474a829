/*
 * Binds the playback, queue, history and status states so a queue row can start a song with one
 * call. invoke hands all of them, plus the chosen song, to playQueuedSong.
 */
package com.drasabex.homekaraoke

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Takes the same states as PlayNextQueuedSongAction, but queue comes last here. The song to play
 * comes from the caller.
 */
internal class PlayQueuedSongCallback(
    private val context: Context,
    private val statusMessage: MutableState<String>,
    private val statusTick: MutableIntState,
    private val screen: MutableState<KaraokeScreen>,
    private val songAccompaniments: MutableState<Map<String, String>>,
    private val lastLaunch: MutableState<Pair<String, Long>>,
    private val interruptedSongAwaitingResume: MutableState<String?>,
    private val playingSong: MutableState<Song?>,
    private val previousSongs: MutableState<List<Song>>,
    private val playingVideoId: MutableState<String?>,
    private val queueSession: MutableState<Boolean>,
    private val playbackNotice: MutableState<String>,
    private val history: MutableState<List<Song>>,
    private val queue: MutableState<List<Song>>
) : (Song) -> Unit {
    /**
     * The fields hold MutableState holders, not their values. Each call therefore reaches the
     * states as they are at that moment, not as they were when this callback was built, so one
     * instance can be kept and reused across recompositions.
     */
    override fun invoke(song: Song) {
        // Named arguments matter because many states share a type. Swapping, say, previousSongs
        // and history would compile and silently pass the wrong list.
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
            song = song
        )
    }
}
