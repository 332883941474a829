/*
 * Builds one catalog per category from built-in and fetched rankings, deduplicated by normalized
 * song code.
 */
package com.drasabex.homekaraoke

internal fun songNumberCatalog(rankings: Map<RankingCategory, List<RankingSong>>): Map<RankingCategory, List<RankingSong>> {
    val songs = builtInRankings.values.flatten() + rankings.values.flatten()
    val byCode = linkedMapOf<String, RankingSong>()
    for (song in songs) {
        val code = normalizeSongCode(song.songCode ?: "") ?: continue
        // Fetched songs come after built-ins, so a repeated code keeps the fetched song; songs
        // without a valid code are skipped.
        byCode[code] = song
    }
    // Every category gets a list, empty when no song matches, sorted by raw code.
    return RankingCategory.entries.associateWith { category ->
        byCode.values.filter { it.category == category }.sortedBy { it.songCode }
    }
}
