/*
 * Six playback outcomes, from none through failure, as plain enum constants.
 */
package com.drasabex.homekaraoke

enum class PlaybackAction {
    NONE,
    COMPLETE,
    USER_EXIT,
    INTERRUPTED,
    RETRY,
    FAILED,
}
