/*
 * One snapshot of a video's playback phase, position and duration.
 */
package com.drasabex.homekaraoke

data class PlaybackSample(
    val videoId: String,
    val phase: PlaybackPhase,
    val positionMs: Long,
    val durationMs: Long,
)
