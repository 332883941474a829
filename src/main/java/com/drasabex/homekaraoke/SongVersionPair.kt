/*
 * Links one accompaniment video id to its original-recording video id.
 */
package com.drasabex.homekaraoke

internal data class SongVersionPair(val accompanimentVideoId: String, val originalVideoId: String)
