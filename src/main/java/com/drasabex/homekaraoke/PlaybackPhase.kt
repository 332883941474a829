/*
 * Coarse playback states carried by samples and exposed by the monitor.
 */
package com.drasabex.homekaraoke

enum class PlaybackPhase { PLAYING, PAUSED, BUFFERING, STOPPED, ERROR }
