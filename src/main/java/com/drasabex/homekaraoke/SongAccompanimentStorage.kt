/*
 * Keeps a map from a song's video id to the accompaniment video the user picked for it, stored as
 * one JSON object string under "choices" in the "song_accompaniments" preferences. Callers load
 * the map, look up or change entries with the pure helpers, then save it back whole, so no entry
 * ever maps a song to itself.
 */
package com.drasabex.homekaraoke

import android.content.Context
import org.json.JSONObject

/**
 * A song with no stored choice plays its own video id.
 */
internal fun resolveAccompanimentVideoId(songVideoId: String, choices: Map<String, String>): String = choices[songVideoId] ?: songVideoId

internal fun rememberAccompaniment(choices: Map<String, String>, songVideoId: String, selectedVideoId: String): Map<String, String> {
    require(songVideoId.isNotBlank() && selectedVideoId.isNotBlank())
    // Picking the song's own video deletes its entry instead of storing a self-mapping.
    return if (songVideoId == selectedVideoId) choices - songVideoId else choices + (songVideoId to selectedVideoId)
}

internal fun encodeSongAccompaniments(choices: Map<String, String>): String = JSONObject().apply { choices.forEach { (song, video) -> put(song, video) } }.toString()

/**
 * Malformed JSON or any thrown error yields an empty map rather than failing the load.
 */
internal fun decodeSongAccompaniments(raw: String?): Map<String, String> = runCatching {
    if (raw.isNullOrBlank()) return emptyMap()
    val json = JSONObject(raw)
    buildMap {
        json.keys().forEach { song ->
            val video = json.opt(song)
            // Entries are dropped if blank, prefixed "ranking:" on either side, non-string, or
            // self-mapped; kept values are not trimmed.
            if (song.isNotBlank() && !song.startsWith("ranking:") && video is String && video.isNotBlank() && !video.startsWith("ranking:") && video != song) {
                put(song, video)
            }
        }
    }
}.getOrDefault(emptyMap())

internal fun loadSongAccompaniments(context: Context): Map<String, String> = decodeSongAccompaniments(
    context.getSharedPreferences("song_accompaniments", Context.MODE_PRIVATE).getString("choices", null)
)

internal fun saveSongAccompaniments(context: Context, choices: Map<String, String>) {
    context.getSharedPreferences("song_accompaniments", Context.MODE_PRIVATE).edit()
        .putString("choices", encodeSongAccompaniments(choices)).apply()
}
