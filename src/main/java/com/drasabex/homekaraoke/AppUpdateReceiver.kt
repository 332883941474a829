package com.drasabex.homekaraoke

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AppUpdateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.action
        // Alarms are lost on reboot, so boot reschedules them and also runs one check right away.
        if (action == Intent.ACTION_BOOT_COMPLETED) scheduleAppUpdateCheck(context)
        if (action != UPDATE_CHECK_ACTION && action != Intent.ACTION_BOOT_COMPLETED) return
        // goAsync keeps the broadcast alive until finish, which the finally block calls even when
        // download or parsing throws; a failed check waits for the next alarm.
        val result = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val manifest = parseContentReleaseManifest(readHttps(RELEASE_MANIFEST_URL).toString(Charsets.UTF_8))
                manifest.appUpdateRelease()?.let { release -> notifyAppUpdateIfNeeded(context, release) }
            } catch (_: Exception) {
            } finally {
                result.finish()
            }
        }
    }
}
