/*
 * Stores pairs that link an accompaniment video to an original video, serialized as a JSON array
 * of objects in "song_version_pairs" preferences under "pairs". alternateSongVersion uses one pair
 * to flip between the two versions, and upsert keeps at most one pair per accompaniment id before
 * saving. Decoding repeats that uniqueness and drops bad entries, so a hand-edited or corrupt
 * value still loads.
 */
package com.drasabex.homekaraoke

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

internal fun alternateSongVersion(
    pair: SongVersionPair?,
    currentVideoId: String,
    selectedAccompanimentVideoId: String? = null,
): String? {
    if (pair == null) return null
    // A per-song accompaniment choice, when given, replaces the pair's stored accompaniment as the
    // target.
    val activeAccompaniment = selectedAccompanimentVideoId ?: pair.accompanimentVideoId
    return when (currentVideoId) {
        // With pair (A, O) and selected S: current S or A gives O, current O gives S, any other id
        // gives null.
        activeAccompaniment, pair.accompanimentVideoId -> pair.originalVideoId
        pair.originalVideoId -> activeAccompaniment
        else -> null
    }
}

/**
 * An existing pair with the same accompaniment id is removed, and the new pair goes to the end.
 */
internal fun upsertSongVersionPair(pairs: List<SongVersionPair>, pair: SongVersionPair): List<SongVersionPair> =
    pairs.filterNot { it.accompanimentVideoId == pair.accompanimentVideoId } + pair

internal fun encodeSongVersionPairs(pairs: List<SongVersionPair>): String = JSONArray().apply {
    pairs.forEach { pair -> put(JSONObject().put("accompanimentVideoId", pair.accompanimentVideoId).put("originalVideoId", pair.originalVideoId)) }
}.toString()

internal fun decodeSongVersionPairs(raw: String?): List<SongVersionPair> {
    if (raw.isNullOrBlank()) return emptyList()
    return runCatching {
        val array = JSONArray(raw)
        val seen = mutableSetOf<String>()
        buildList {
            for (i in 0 until array.length()) {
                val item = array.optJSONObject(i) ?: continue
                val accompaniment = item.optString("accompanimentVideoId").trim()
                val original = item.optString("originalVideoId").trim()
                // seen.add is false for a repeated accompaniment id, so the first occurrence wins;
                // ids are trimmed before comparing.
                if (accompaniment.isNotEmpty() && original.isNotEmpty() && accompaniment != original && seen.add(accompaniment)) {
                    add(SongVersionPair(accompaniment, original))
                }
            }
        }
    }.getOrDefault(emptyList())
}

private const val SONG_VERSION_PREFS = "song_version_pairs"

private const val SONG_VERSION_KEY = "pairs"

internal fun loadSongVersionPairs(context: Context): List<SongVersionPair> = decodeSongVersionPairs(
    context.getSharedPreferences(SONG_VERSION_PREFS, Context.MODE_PRIVATE).getString(SONG_VERSION_KEY, null)
)

internal fun saveSongVersionPairs(context: Context, pairs: List<SongVersionPair>) {
    context.getSharedPreferences(SONG_VERSION_PREFS, Context.MODE_PRIVATE).edit()
        .putString(SONG_VERSION_KEY, encodeSongVersionPairs(pairs)).apply()
}
