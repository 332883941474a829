package com.drasabex.homekaraoke

/** A song suggestion: title and artist. */
data class QuickPick(val title: String, val artist: String)
