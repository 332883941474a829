/*
 * Answers version questions about the current song and finishes pair searches. A stored pair links
 * an accompaniment video to an original and is found by the accompaniment's id; a separate map
 * keeps the accompaniment chosen for a song. searchMode, playingVersion and hasOriginalVersion
 * read the current states on each call. select ends a pair search by clearing its states, saving
 * the choice and playing the base song with the picked video.
 */
package com.drasabex.homekaraoke

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Holds the version states: the pair search modes, the stored original/accompaniment pairs and the
 * accompaniment choices, for the SEARCH screen and the phone remote alike.
 */
internal class SongVersionActions(
    private val context: Context,
    private val songVersionPairs: MutableState<List<SongVersionPair>>,
    private val songAccompaniments: MutableState<Map<String, String>>,
    private val originalPairBaseSong: MutableState<List<Song>>,
    private val pairSearchAccompaniment: MutableState<Boolean>,
    private val searchResults: MutableState<List<Song>>,
    private val playingSong: MutableState<Song?>,
    private val playingVideoId: MutableState<String?>,
) {
    /**
     * The first pair whose accompanimentVideoId equals the song's video wins.
     */
    private fun pairFor(song: Song): SongVersionPair? =
        songVersionPairs.value.firstOrNull { it.accompanimentVideoId == song.videoId }

    fun searchMode(): String = when {
        originalPairBaseSong.value.isEmpty() -> "normal"
        pairSearchAccompaniment.value -> "accompaniment-pair"
        else -> "original-pair"
    }

    fun playingVersion(): String {
        val song = playingSong.value ?: return "none"
        // Take a pair whose accompanimentVideoId is A and originalVideoId is O. Playing A's song
        // on video O reports original; playing it on A reports accompaniment.
        return if (pairFor(song)?.originalVideoId == playingVideoId.value) "original" else "accompaniment"
    }

    fun hasOriginalVersion(): Boolean = playingSong.value?.let(::pairFor) != null

    fun original(song: Song): String? = pairFor(song)?.originalVideoId

    /**
     * Passes the pair, the playing video or an empty string, and the accompaniment stored for this
     * song.
     */
    fun alternate(song: Song): String? =
        alternateSongVersion(pairFor(song), playingVideoId.value.orEmpty(), songAccompaniments.value[song.videoId])

    /**
     * Stores a result chosen in a pair search and plays it; null outside pair mode or for a video
     * that is not among the current results.
     */
    fun select(videoId: String, play: (Song, String) -> Unit): String? {
        // An empty base list means no pair search is running.
        val base = originalPairBaseSong.value.firstOrNull() ?: return null
        // Refuses the base video itself and any id not among the current results.
        if (videoId == base.videoId || searchResults.value.none { it.videoId == videoId }) return null
        val forAccompaniment = pairSearchAccompaniment.value
        // The mode is cleared before storing and playing, so searchMode reads normal from here on.
        originalPairBaseSong.value = emptyList()
        pairSearchAccompaniment.value = false
        return if (forAccompaniment) {
            songAccompaniments.value = rememberAccompaniment(songAccompaniments.value, base.videoId, videoId)
            saveSongAccompaniments(context, songAccompaniments.value)
            play(base, videoId)
            "已選擇「${base.title}」的伴唱影片"
        } else {
            songVersionPairs.value = upsertSongVersionPair(songVersionPairs.value, SongVersionPair(base.videoId, videoId))
            saveSongVersionPairs(context, songVersionPairs.value)
            play(base, videoId)
            "已配對「${base.title}」的原唱版本"
        }
    }
}
