/*
 * Turns openRankingSong into a (RankingSong) -> Unit by binding the selected-song, screen and
 * status states, so a row's click passes just its song.
 */
package com.drasabex.homekaraoke

import androidx.compose.runtime.MutableState

/**
 * Holds the three states so a ranking row passes only its RankingSong.
 */
internal class OpenRankingSongCallback(
    private val selectedRankingSong: MutableState<RankingSong?>,
    private val screen: MutableState<KaraokeScreen>,
    private val statusMessage: MutableState<String>
) : (RankingSong) -> Unit {
    override fun invoke(rankingSong: RankingSong) {
        openRankingSong(selectedRankingSong, screen, statusMessage, rankingSong)
    }
}
