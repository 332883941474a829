package com.drasabex.homekaraoke

import androidx.compose.runtime.MutableState

/**
 * Behaves the same as OpenRankingSongCallback6; both forward to openRankingSong unchanged.
 */
private class OpenRankingSongCallback8(
    private val selectedRankingSong: MutableState<RankingSong?>,
    private val screen: MutableState<KaraokeScreen>,
    private val statusMessage: MutableState<String>
) : (RankingSong) -> Unit {
    override fun invoke(rankingSong: RankingSong) {
        openRankingSong(selectedRankingSong, screen, statusMessage, rankingSong)
    }
}
