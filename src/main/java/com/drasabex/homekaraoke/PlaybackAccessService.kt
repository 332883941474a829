/*
 * Starts the shared phone remote server and attaches the playback monitor when notification access
 * connects, and detaches only the monitor on disconnect or destruction.
 */
package com.drasabex.homekaraoke

import android.service.notification.NotificationListenerService

class PlaybackAccessService : NotificationListenerService() {
    override fun onListenerConnected() {
        PhoneRemoteServerRuntime.get(this).start()
        PlaybackMonitor.connect(this)
    }

    override fun onListenerDisconnected() {
        PlaybackMonitor.disconnect()
    }

    override fun onDestroy() {
        PlaybackMonitor.disconnect()
        super.onDestroy()
    }
}
