/*
 * Single activity that schedules the background update check, then sets KaraokeApp as its Compose
 * content in the TV Material theme; each resume calls resumeSmartTubeInstall.
 */
package com.drasabex.homekaraoke

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.tv.material3.MaterialTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this nothing schedules the background update check until the next reboot.
        scheduleAppUpdateCheck(this)
        setContent {
            MaterialTheme {
                KaraokeApp()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        resumeSmartTubeInstall(this)
    }
}
