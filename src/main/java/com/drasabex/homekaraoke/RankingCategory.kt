package com.drasabex.homekaraoke

// Ranking lists: display label, region code and code prefix.
enum class RankingCategory(
    val label: String,
    val regionCode: String,
    val codePrefix: Int,
) {
    /**
     * Several categories share region TW, and codePrefix is distinct for each.
     */
    MANDARIN("國語", "TW", 1),
    TAIWANESE("台語", "TW", 2),
    DUET("情歌對唱", "TW", 3),
    ENGLISH("英語", "US", 4),
    JAPANESE("日語", "JP", 5),
    KOREAN("韓語", "KR", 6),
}
