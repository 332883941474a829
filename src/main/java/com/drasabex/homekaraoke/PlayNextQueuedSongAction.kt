/*
 * Bundles the shared queue, playback, navigation and status state holders into a no-argument
 * callable that runs playNextQueuedSong with all of them.
 */
package com.drasabex.homekaraoke

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Holds state holders rather than snapshots, so each call passes the same MutableState objects and
 * playNextQueuedSong works on their current values, not those present at construction.
 */
internal class PlayNextQueuedSongAction(
    private val context: Context,
    private val queue: MutableState<List<Song>>,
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
    private val history: MutableState<List<Song>>
) : () -> Unit {
    /**
     * Arguments are passed by name, so reordering constructor fields cannot silently swap
     * same-typed states such as queue, previousSongs and history.
     */
    override fun invoke() {
        playNextQueuedSong(
            context = context,
            queue = queue,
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
            history = history
        )
    }
}
