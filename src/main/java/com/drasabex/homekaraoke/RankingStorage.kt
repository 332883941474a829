/*
 * Keeps ranking lists in a private SharedPreferences file as one JSON array string, alongside
 * update time, content version and catalog hash. saveRankingSnapshot writes through
 * encodeRankings, and loadRankingSnapshot reads back through decodeRankings, which drops
 * malformed, out-of-range and duplicate entries. shouldRefreshRankings judges the loaded snapshot
 * by its timestamp.
 */
package com.drasabex.homekaraoke

import android.content.Context
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

private const val RANKING_PREFS = "ranking_cache"
private const val RANKING_KEY = "rankings"
private const val RANKING_UPDATED_AT_KEY = "updated_at"
private const val RANKING_CONTENT_VERSION_KEY = "content_version"
private const val RANKING_CATALOG_SHA256_KEY = "catalog_sha256"

/**
 * Flattens the map into one array whose category comes from the map key, not song.category;
 * missing ids become JSON null, which decodeRankings treats as absent.
 */
fun encodeRankings(rankings: Map<RankingCategory, List<RankingSong>>): String {
    val array = JSONArray()
    rankings.forEach { (category, songs) ->
        songs.forEach { song ->
            array.put(
                JSONObject().apply {
                    put("category", category.name)
                    put("rank", song.rank)
                    put("title", song.title)
                    put("artist", song.artist)
                    put("videoId", song.videoId ?: JSONObject.NULL)
                    put("songCode", song.songCode ?: JSONObject.NULL)
                },
            )
        }
    }
    return array.toString()
}

/**
 * Null or blank input and any parse failure all yield an empty map, so corrupt data looks the same
 * as no data.
 */
fun decodeRankings(raw: String?): Map<RankingCategory, List<RankingSong>> {
    if (raw.isNullOrBlank()) return emptyMap()
    return runCatching {
        val array = JSONArray(raw)
        val result = RankingCategory.values().associateWith { mutableListOf<RankingSong>() }.toMutableMap()
        val keys = mutableSetOf<String>()
        for (i in 0 until array.length()) {
            val obj = array.optJSONObject(i) ?: continue
            val category = runCatching { RankingCategory.valueOf(obj.optString("category")) }.getOrNull() ?: continue
            val rank = obj.optInt("rank", 0)
            val title = obj.optString("title")
            val artist = obj.optString("artist")
            // JSON nulls, blanks and the literal "null" all count as absent
            val videoId = obj.opt("videoId")
                ?.takeIf { it != JSONObject.NULL }
                ?.toString()
                ?.takeIf { it.isNotBlank() && it != "null" }
            val songCode = obj.opt("songCode")
                ?.takeIf { it != JSONObject.NULL }
                ?.toString()
                ?.takeIf { it.isNotBlank() && it != "null" }
            // Duplicates match on category, rank and videoId, or title when videoId is absent: two
            // rank-3 entries with different videoIds are both kept. A missing rank defaults to 0
            // and fails the 1..100 check.
            val key = "${category.name}:$rank:${videoId ?: title}"
            if (rank !in 1..100 || title.isBlank() || !keys.add(key)) continue
            // A normalized stored code wins; otherwise only entries without a videoId get a code
            // from fixedSongCode.
            val code = normalizeSongCode(songCode ?: "") ?: if (videoId == null) fixedSongCode(category, rank) else null
            result[category]?.add(RankingSong(category, rank, title, artist, videoId, code))
        }
        result.filterValues { it.isNotEmpty() }.mapValues { (_, songs) -> songs.sortedBy { it.rank } }
    }.getOrDefault(emptyMap())
}

fun loadRankingSnapshot(context: Context): RankingSnapshot? {
    val prefs = context.getSharedPreferences(RANKING_PREFS, Context.MODE_PRIVATE)
    val rankings = decodeRankings(prefs.getString(RANKING_KEY, null))
    // Unreadable or empty rankings give null even if timestamp and version keys remain stored.
    if (rankings.isEmpty()) return null
    return RankingSnapshot(
        rankings = rankings,
        updatedAt = prefs.getLong(RANKING_UPDATED_AT_KEY, 0L),
        contentVersion = prefs.getString(RANKING_CONTENT_VERSION_KEY, null),
        catalogSha256 = prefs.getString(RANKING_CATALOG_SHA256_KEY, null),
    )
}

fun saveRankingSnapshot(
    context: Context,
    rankings: Map<RankingCategory, List<RankingSong>>,
    updatedAt: Long,
    contentVersion: String? = null,
    catalogSha256: String? = null,
) {
    // apply() writes asynchronously; a null version or hash removes that key.
    context.getSharedPreferences(RANKING_PREFS, Context.MODE_PRIVATE)
        .edit()
        .putString(RANKING_KEY, encodeRankings(rankings))
        .putLong(RANKING_UPDATED_AT_KEY, updatedAt)
        .putString(RANKING_CONTENT_VERSION_KEY, contentVersion)
        .putString(RANKING_CATALOG_SHA256_KEY, catalogSha256)
        .apply()
}

fun shouldRefreshRankings(
    snapshot: RankingSnapshot?,
    now: Long,
    maxAgeMillis: Long = TimeUnit.DAYS.toMillis(1),
): Boolean {
    // Refreshes when the snapshot is missing, has a non-positive updatedAt, or has reached the age
    // limit: with the one-day default, an age of exactly 86,400,000 ms returns true, and a
    // timestamp later than now returns false.
    return snapshot == null || snapshot.updatedAt <= 0L || now - snapshot.updatedAt >= maxAgeMillis
}
