/*
 * One ranked song; key joins category name and rank, and searchQuery joins title and artist with a
 * space.
 */
package com.drasabex.homekaraoke

data class RankingSong(
    val category: RankingCategory,
    val rank: Int,
    val title: String,
    val artist: String,
    val videoId: String? = null,
    val songCode: String? = null,
) {
    val searchQuery: String get() = "$title $artist"
    val key: String get() = "${category.name}-$rank"
}
