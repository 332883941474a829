/*
 * Binds the search field, screen, pair-search base, status and result states so the quick-picks
 * screen supplies only the chosen QuickPick. invoke forwards everything to quickSearch.
 */
package com.drasabex.homekaraoke

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * The opt-in covers the experimental foundation API reached through queryState.
 */
@OptIn(ExperimentalFoundationApi::class)
internal class QuickSearchCallback(
    private val queryState: TextFieldState,
    private val screen: MutableState<KaraokeScreen>,
    private val originalPairBaseSong: MutableState<List<Song>>,
    private val statusMessage: MutableState<String>,
    private val statusTick: MutableIntState,
    private val searchLoading: MutableState<Boolean>,
    private val pendingQuery: MutableState<String>,
    private val lastSearchedQuery: MutableState<String>,
    private val searchResults: MutableState<List<Song>>
) : (QuickPick) -> Unit {
    /**
     * The holders are kept, not their values, so a pick made long after construction still
     * searches with the current field text and pair-search base.
     */
    override fun invoke(pick: QuickPick) {
        // statusMessage, pendingQuery and lastSearchedQuery are all MutableState<String>, so
        // passing by name keeps them from being swapped.
        quickSearch(
            queryState = queryState,
            screen = screen,
            originalPairBaseSong = originalPairBaseSong,
            statusMessage = statusMessage,
            statusTick = statusTick,
            searchLoading = searchLoading,
            pendingQuery = pendingQuery,
            lastSearchedQuery = lastSearchedQuery,
            searchResults = searchResults,
            pick = pick
        )
    }
}
