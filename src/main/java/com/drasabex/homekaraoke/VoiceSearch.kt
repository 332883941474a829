/*
 * Turns speech results into a query and matches it against local ranking songs by title and
 * artist.
 */
package com.drasabex.homekaraoke

/**
 * Returns the first result that is non-empty after trimming, or null.
 */
internal fun firstVoiceQuery(results: List<String>?): String? = results
    ?.asSequence()
    ?.map(String::trim)
    ?.firstOrNull(String::isNotEmpty)

/**
 * "Let It Be!" becomes "letitbe"; spaces and punctuation vanish.
 */
private fun String.normalizeVoiceText(): String = lowercase().filter { it.isLetterOrDigit() }

internal fun findLocalVoiceMatch(query: String, rankings: Map<RankingCategory, List<RankingSong>>): RankingSong? {
    val normalized = query.normalizeVoiceText()
    if (normalized.isBlank()) return null
    val tokens = query.trim().split(Regex("\\s+")).map { it.normalizeVoiceText() }.filter { it.isNotBlank() }
    // Scores each distinct song in tiers 0 to 3 (exact title, every multi-word token in title plus
    // artist, query inside title or artist, query containing both); lowest tier, then lowest rank,
    // wins.
    return rankings.values.asSequence().flatten().distinctBy { it.key }.mapNotNull { song ->
        val title = song.title.normalizeVoiceText()
        val artist = song.artist.normalizeVoiceText()
        val searchable = "$title$artist"
        when {
            title == normalized -> 0 to song
            tokens.size > 1 && tokens.all(searchable::contains) -> 1 to song
            title.contains(normalized) || artist.contains(normalized) -> 2 to song
            title.isNotBlank() && artist.isNotBlank() && normalized.contains(title) && normalized.contains(artist) -> 3 to song
            else -> null
        }
    }.minWithOrNull(compareBy<Pair<Int, RankingSong>> { it.first }.thenBy { it.second.rank })?.second
}
