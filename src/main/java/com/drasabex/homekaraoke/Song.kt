/*
 * An immutable value holding a song's video id, title and artist.
 */
package com.drasabex.homekaraoke

data class Song(
    val videoId: String,
    val title: String,
    val artist: String
)
