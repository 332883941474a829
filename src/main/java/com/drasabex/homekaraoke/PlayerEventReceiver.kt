/*
 * Forwards the player's user-exit broadcast to PlaybackMonitor, passing the video id from the
 * videoId extra, which is null if absent. Any other action is ignored.
 */
package com.drasabex.homekaraoke

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class PlayerEventReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == ACTION_USER_EXIT) {
            PlaybackMonitor.userExitedFromPlayer(intent.getStringExtra(EXTRA_VIDEO_ID))
        }
    }

    companion object {
        const val ACTION_USER_EXIT = "com.drasabex.homekaraoke.PLAYER_USER_EXIT"
        const val EXTRA_VIDEO_ID = "videoId"
    }
}
