/*
 * Holds one tracked video's start and pause times; pending whenever a video is set.
 */
package com.drasabex.homekaraoke

data class AutoAdvanceState(
    val videoId: String? = null,
    val startedAtElapsedMs: Long = 0L,
    val pausedAtElapsedMs: Long? = null,
) {
    val isPending: Boolean
        get() = videoId != null
}
