package com.drasabex.homekaraoke

import android.content.Context
import androidx.core.content.edit

import org.json.JSONArray

// ---- Persistence (local) ----
// `android.content.Context` is the bridge to read/write the app's own
// preferences storage — the classic Android "SharedPreferences", the
// lightest way to keep a little key/value data across launches.
private const val PLAYLIST_PREFS = "my_playlist"
/**
 * The key repeats HISTORY_KEY but lives in a separate prefs file, so the two do not collide.
 */
private const val PLAYLIST_KEY = "songs"
private const val HISTORY_PREFS = "play_history"
private const val HISTORY_KEY = "songs"

/**
 * Serialises the playlist as a JSON array of `[videoId, title, artist]`
 * triples.
 */
fun encodePlaylist(songs: List<Song>): String {
    val arr = JSONArray()
    songs.forEach { s ->
        arr.put(JSONArray().apply {
            put(s.videoId)
            put(s.title)
            put(s.artist)
        })
    }
    return arr.toString()
}

/** Parses [encodePlaylist] output. Tolerant of null/corrupt input → empty list. */
fun decodePlaylist(raw: String?): List<Song> {
    // Null or blank input gives an empty list, and malformed JSON falls through runCatching to an
    // empty list.
    if (raw.isNullOrBlank()) return emptyList()
    return runCatching {
        val arr = JSONArray(raw)
        // De-dupes by videoId; the first occurrence is kept.
        val seen = HashSet<String>()
        (0 until arr.length()).mapNotNull { i ->
            val t = arr.optJSONArray(i) ?: return@mapNotNull null
            val videoId = t.optString(0)
            val title = t.optString(1)
            // Entries without an id or title are dropped. A missing artist becomes an empty string
            // through optString.
            if (videoId.isBlank() || title.isBlank()) return@mapNotNull null
            // seen.add returns false for a repeated id, so later duplicates are skipped.
            if (seen.add(videoId)) Song(videoId, title, t.optString(2)) else null
        }
    }.getOrElse { emptyList() }
}

/** Puts the song first, dropping any earlier entry with the same videoId. */
fun addToPlaylist(playlist: List<Song>, song: Song): List<Song> =
    listOf(song) + playlist.filterNot { it.videoId == song.videoId }

/**
 * Removes every entry with that videoId.
 */
fun removeFromPlaylist(playlist: List<Song>, song: Song): List<Song> =
    playlist.filterNot { it.videoId == song.videoId }

fun isInPlaylist(playlist: List<Song>, song: Song): Boolean =
    playlist.any { it.videoId == song.videoId }

fun loadPlaylist(context: Context): List<Song> {
    val prefs = context.getSharedPreferences(PLAYLIST_PREFS, Context.MODE_PRIVATE)
    return decodePlaylist(prefs.getString(PLAYLIST_KEY, null))
}

fun savePlaylist(context: Context, playlist: List<Song>) {
    // The core-ktx edit block applies by default, so the write finishes asynchronously.
    context.getSharedPreferences(PLAYLIST_PREFS, Context.MODE_PRIVATE).edit {
        putString(PLAYLIST_KEY, encodePlaylist(playlist))
    }
}

/** History uses the same [decodePlaylist] format as the playlist, in a
 *  separate prefs file so the two never clobber each other. */
fun loadHistory(context: Context): List<Song> {
    val prefs = context.getSharedPreferences(HISTORY_PREFS, Context.MODE_PRIVATE)
    return decodePlaylist(prefs.getString(HISTORY_KEY, null))
}

fun saveHistory(context: Context, history: List<Song>) {
    context.getSharedPreferences(HISTORY_PREFS, Context.MODE_PRIVATE).edit {
        putString(HISTORY_KEY, encodePlaylist(history))
    }
}
