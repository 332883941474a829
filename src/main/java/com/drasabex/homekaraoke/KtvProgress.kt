package com.drasabex.homekaraoke

/**
 * Reports playback as stalled when samples stop arriving, or when the decoded video frame count
 * stays unchanged for more than five seconds while playing.
 */
internal class KtvProgress {
  private var frames = -1
  private var changedAt: Long? = null

  fun stalled(videoFrames: Int, playing: Boolean, sampleAt: Long, now: Long): Boolean {
    // Leaving playback resets tracking, so resuming starts a fresh five-second window.
    if (!playing) {
      frames = -1
      changedAt = null
      return false
    }
    // A player that stops producing samples entirely cannot keep proving it was healthy.
    if (now - sampleAt > 5_000) return true
    // A negative frame count means unknown, so only the sample timeout applies.
    if (videoFrames < 0) return false
    if (videoFrames != frames || changedAt == null) {
      frames = videoFrames
      changedAt = now
    }
    return now - changedAt!! > 5_000
  }
}
