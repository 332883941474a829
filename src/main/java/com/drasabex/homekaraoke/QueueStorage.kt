package com.drasabex.homekaraoke

import android.content.Context
import androidx.core.content.edit

// The play queue, capped at QUEUE_LIMIT songs.
private const val QUEUE_PREFS = "play_queue"
private const val QUEUE_KEY = "songs"
const val QUEUE_LIMIT = 50

fun enqueueSong(queue: List<Song>, song: Song): List<Song> {
    // A song already queued leaves the queue and its position unchanged.
    if (queue.any { it.videoId == song.videoId }) {
        return queue
    }
    // At QUEUE_LIMIT the appended song is the one cut off, so a full queue stays the same.
    return (queue + song).take(QUEUE_LIMIT)
}

fun removeFromQueue(queue: List<Song>, song: Song): List<Song> =
    queue.filterNot { it.videoId == song.videoId }

fun removeQueuedSong(queue: List<Song>, videoId: String): List<Song> =
    queue.filterNot { it.videoId == videoId }

fun moveQueuedSong(queue: List<Song>, videoId: String, offset: Int): List<Song> {
    // Only moves of one step are allowed. An offset of 0 returns an equal list.
    if (offset < -1 || offset > 1) return queue
    val index = queue.indexOfFirst { it.videoId == videoId }
    val target = index + offset
    if (index < 0 || target !in queue.indices) return queue
    // For [A,B,C], moving B by +1 removes it to give [A,C], then inserts it at 2 to give [A,C,B].
    return queue.toMutableList().also { it.add(target, it.removeAt(index)) }
}

fun restoreInterruptedSong(queue: List<Song>, song: Song): List<Song> =
    if (queue.any { it.videoId == song.videoId }) queue else (listOf(song) + queue).take(QUEUE_LIMIT)

fun removeResumedSongFromQueue(
    queue: List<Song>,
    song: Song,
    isPlaying: Boolean,
): List<Song> = if (isPlaying) removeQueuedSong(queue, song.videoId) else queue

/** Pops the head of the queue: returns the next song (or null when empty)
 *  and the queue with that song removed. */
fun takeNextSong(queue: List<Song>): Pair<Song?, List<Song>> {
    val next = queue.firstOrNull()
    // An empty queue gives (null, emptyList()).
    return next?.let { it to queue.drop(1) } ?: (null to emptyList())
}

/** Same `[videoId, title, artist]` JSON-array format as the playlist/history
 *  (all store [Song]), so they share one serialiser in PlaylistStorage.kt. */
fun encodeQueue(songs: List<Song>): String = encodePlaylist(songs)

fun decodeQueue(raw: String?): List<Song> = decodePlaylist(raw)

fun loadQueue(context: Context): List<Song> {
    val prefs = context.getSharedPreferences(QUEUE_PREFS, Context.MODE_PRIVATE)
    return decodeQueue(prefs.getString(QUEUE_KEY, null))
}

fun saveQueue(context: Context, queue: List<Song>) {
    context.getSharedPreferences(QUEUE_PREFS, Context.MODE_PRIVATE).edit {
        // The queue is trimmed again here so an oversized list is never persisted.
        putString(QUEUE_KEY, encodeQueue(queue.take(QUEUE_LIMIT)))
    }
}
