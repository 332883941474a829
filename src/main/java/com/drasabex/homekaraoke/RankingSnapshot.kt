/*
 * Holds decoded rankings per category with their update time and optional version metadata.
 */
package com.drasabex.homekaraoke

data class RankingSnapshot(
    val rankings: Map<RankingCategory, List<RankingSong>>,
    val updatedAt: Long,
    val contentVersion: String? = null,
    val catalogSha256: String? = null,
)
