/*
 * Turns periodic playback samples for one video into at most one terminal action (COMPLETE,
 * USER_EXIT, INTERRUPTED or FAILED), with RETRY signals during stalls. Each observe call records
 * the sample, its time and the resume position. Once a terminal action is returned, the finished
 * flag latches and every later call returns NONE. terminalSampleForSessionLoss gives a STOPPED
 * copy of the last sample while the player process is alive, and null otherwise.
 */
package com.drasabex.homekaraoke

class PlaybackTracker(private val videoId: String) {
    private var lastSample: PlaybackSample? = null
    private var lastSeenAt: Long = 0L
    private var finished = false
    var resumePositionMs: Long = 0
        private set

    private var stalledSince: Long? = null
    private var retries = 0

    fun observe(sample: PlaybackSample?, nowMs: Long): PlaybackAction {
        if (finished) return PlaybackAction.NONE

        if (sample == null) {
            val previous = lastSample
            // A missing sample more than 5 s after the last real one yields NONE, so stale state
            // never ends the session.
            if (nowMs - lastSeenAt > 5_000) return PlaybackAction.NONE
            return when {
                previous?.phase == PlaybackPhase.PLAYING && previous.nearEnd() -> {
                    finished = true
                    PlaybackAction.COMPLETE
                }
                previous?.phase == PlaybackPhase.PLAYING ||
                    previous?.phase == PlaybackPhase.BUFFERING ||
                    previous?.phase == PlaybackPhase.ERROR -> {
                    finished = true
                    PlaybackAction.INTERRUPTED
                }
                else -> PlaybackAction.NONE
            }
        }

        if (sample.videoId != videoId) return PlaybackAction.NONE

        val previous = lastSample
        val wasActive = previous?.phase == PlaybackPhase.PLAYING ||
            previous?.phase == PlaybackPhase.BUFFERING ||
            previous?.phase == PlaybackPhase.ERROR
        // Catches a stop reported after the position was reset. If the prior sample was PLAYING
        // near the end and arrived within 5 s, the stop still counts as COMPLETE.
        val stoppedNearEndFromObservedRun = sample.phase == PlaybackPhase.STOPPED &&
            previous?.phase == PlaybackPhase.PLAYING &&
            previous.nearEnd() &&
            nowMs - lastSeenAt <= 5_000

        lastSample = sample
        lastSeenAt = nowMs
        resumePositionMs = sample.positionMs.coerceAtLeast(0)

        return when (sample.phase) {
            PlaybackPhase.STOPPED -> when {
                sample.nearEnd() || stoppedNearEndFromObservedRun -> {
                    finished = true
                    PlaybackAction.COMPLETE
                }
                !wasActive -> PlaybackAction.NONE
                else -> {
                    finished = true
                    PlaybackAction.USER_EXIT
                }
            }
            PlaybackPhase.BUFFERING, PlaybackPhase.ERROR -> {
                val since = stalledSince
                when {
                    since == null -> {
                        stalledSince = nowMs
                        PlaybackAction.NONE
                    }
                    nowMs - since < 25_000 -> PlaybackAction.NONE
                    // Retries starts at 0, so after each 25 s stall window the first two give
                    // RETRY and restart the clock, and the third gives FAILED.
                    retries++ < 2 -> {
                        stalledSince = nowMs
                        PlaybackAction.RETRY
                    }
                    else -> {
                        stalledSince = nowMs
                        finished = true
                        PlaybackAction.FAILED
                    }
                }
            }
            else -> {
                // Any other phase clears the stall clock, but retries is never reset.
                stalledSince = null
                PlaybackAction.NONE
            }
        }
    }

    /**
     * For example, with a duration of 200,000 ms, positions from 198,500 count as near the end;
     * clips under 10 s never do.
     */
    private fun PlaybackSample.nearEnd(): Boolean =
        durationMs >= 10_000 && positionMs >= durationMs - 1_500
}

fun terminalSampleForSessionLoss(
    lastSample: PlaybackSample?,
    playerProcessAlive: Boolean,
): PlaybackSample? {
    if (!playerProcessAlive || lastSample == null) return null
    return lastSample.copy(phase = PlaybackPhase.STOPPED)
}
