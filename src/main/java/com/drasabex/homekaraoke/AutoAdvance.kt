/*
 * Decides whether to advance after a host pause and resume of a started video, called in that
 * order; a resume following a pause always returns a fresh empty state.
 */
package com.drasabex.homekaraoke

const val DEFAULT_AUTO_ADVANCE_MIN_PLAYBACK_MS = 30_000L

fun markSmartTubePlaybackStarted(
    state: AutoAdvanceState,
    videoId: String,
    nowElapsedMs: Long,
): AutoAdvanceState = AutoAdvanceState(videoId, startedAtElapsedMs = nowElapsedMs)

fun markHostPaused(
    state: AutoAdvanceState,
    nowElapsedMs: Long,
): AutoAdvanceState =
    if (state.isPending && state.pausedAtElapsedMs == null) {
        state.copy(pausedAtElapsedMs = nowElapsedMs)
    } else {
        state
    }

fun onHostResumed(
    state: AutoAdvanceState,
    nowElapsedMs: Long,
    minimumPlaybackMs: Long = DEFAULT_AUTO_ADVANCE_MIN_PLAYBACK_MS,
): AutoAdvanceResumeResult {
    if (!state.isPending || state.pausedAtElapsedMs == null) {
        return AutoAdvanceResumeResult(state, shouldAdvance = false)
    }
    // Paused time counts too: start 0, resume 45,000 gives 45,000, past the 30,000 default.
    val playedMs = nowElapsedMs - state.startedAtElapsedMs
    if (playedMs < minimumPlaybackMs) {
        return AutoAdvanceResumeResult(AutoAdvanceState(), shouldAdvance = false)
    }
    return AutoAdvanceResumeResult(AutoAdvanceState(), shouldAdvance = true)
}
