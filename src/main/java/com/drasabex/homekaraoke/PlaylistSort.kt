package com.drasabex.homekaraoke

// Sort options for the playlist.
enum class PlaylistSort { RECENT, TITLE, ARTIST }
