/*
 * Imitates the KTV player through state held in this object and pushed into Robolectric shadows.
 * install registers the package, its HTTPS VIEW activity and a running process, then starts a 200
 * ms tick on the main looper. Each tick handles every started activity intent once and plays
 * matching links at their v and t parameters. It republishes state whenever a second has passed
 * since the last publish, and reaching the duration switches the session to stopped.
 */
package com.drasabex.homekaraoke.host

import android.app.ActivityManager
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.media.MediaMetadata
import android.media.session.ISessionController
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Binder
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.test.platform.app.InstrumentationRegistry
import java.lang.reflect.Proxy
import java.util.Collections
import java.util.IdentityHashMap
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers

/**
 * Stand-in for the KTV helper player (com.drasabex.ktvplayer), the host's part, not the app: installs it in
 * Robolectric's package manager with an activity for YouTube links, and plays each video the app opens there
 * as a media session (media id, title, duration; PLAYING with the clock, STOPPED at the end), following pause,
 * play, seek and SET_CHANNEL and publishing the KTV extras PlaybackMonitor reads.
 */
class KtvPlayerStandIn(private val app: Application, private val durationMs: Long = 60_000L) {
    private val handler = Handler(Looper.getMainLooper())
    private val seen = Collections.newSetFromMap(IdentityHashMap<Intent, Boolean>())
    private var controller: MediaController? = null
    private var videoId = ""
    private var positionMs = 0L
    private var since = 0L
    private var playing = false
    private var ended = false
    private var channelMode = 0
    private var lastPublish = 0L
    var launched = emptyList<String>()
        private set

    private val tick = object : Runnable {
        override fun run() {
            poll()
            if (controller != null && SystemClock.elapsedRealtime() - lastPublish >= 1_000L) publish()
            handler.postDelayed(this, 200L)
        }
    }

    fun install() {
        val component = ComponentName(PACKAGE, "$PACKAGE.PlayerActivity")
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = PACKAGE
            versionName = "1.0.3"
            applicationInfo = ApplicationInfo().apply { packageName = PACKAGE }
        })
        pm.addActivityIfNotPresent(component)
        pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("https")
        })
        setProcessRunning(true)
        handler.post(tick)
    }

    /** Plays each new VIEW intent for this package; other started activities are left where they are. */
    fun poll() {
        val instrumentation = Shadow.extract<Any>(InstrumentationRegistry.getInstrumentation())
        for (intent in ReflectionHelpers.getField<List<Intent>>(instrumentation, "startedActivities").toList()) {
            if (!seen.add(intent) || intent.action != Intent.ACTION_VIEW || intent.`package` != PACKAGE) continue
            val uri = intent.data ?: continue
            play(uri.getQueryParameter("v").orEmpty(), (uri.getQueryParameter("t")?.toLongOrNull() ?: 0L) * 1_000L)
        }
    }

    /** The player's process dies: its session goes away and it no longer runs. */
    fun kill() {
        setProcessRunning(false)
        controller = null
        shadowOf(app.getSystemService(MediaSessionManager::class.java)).clearControllers()
    }

    private fun play(id: String, startMs: Long) {
        launched = launched + id
        videoId = id
        positionMs = startMs
        since = SystemClock.elapsedRealtime()
        playing = true
        ended = false
        val fresh = controller == null
        if (fresh) controller = newController()
        publish()
        if (fresh) {
            setProcessRunning(true)
            shadowOf(app.getSystemService(MediaSessionManager::class.java)).addController(controller!!)
        }
    }

    private fun position(): Long =
        (positionMs + if (playing) SystemClock.elapsedRealtime() - since else 0L).coerceAtMost(durationMs)

    private fun moveTo(ms: Long, play: Boolean) {
        positionMs = ms.coerceIn(0L, durationMs)
        since = SystemClock.elapsedRealtime()
        playing = play && !ended
        publish()
    }

    private fun publish() {
        val c = controller ?: return
        val now = SystemClock.elapsedRealtime()
        val position = position()
        if (playing && position >= durationMs) {
            playing = false
            ended = true
            positionMs = durationMs
        }
        lastPublish = now
        val state = when {
            ended -> PlaybackState.STATE_STOPPED
            playing -> PlaybackState.STATE_PLAYING
            else -> PlaybackState.STATE_PAUSED
        }
        val shadow = shadowOf(c)
        val playbackState = PlaybackState.Builder()
            .setState(state, position, if (playing) 1f else 0f, now)
            .setActions(PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or PlaybackState.ACTION_SEEK_TO)
            .build()
        shadow.setPlaybackState(playbackState)
        shadow.setMetadata(MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, videoId)
            .putString(MediaMetadata.METADATA_KEY_TITLE, "KTV $videoId")
            .putLong(MediaMetadata.METADATA_KEY_DURATION, durationMs)
            .build())
        shadow.setExtras(Bundle().apply {
            putInt("ktvProtocol", 1)
            putString("videoId", videoId)
            putLong("positionMs", position)
            putInt("channelMode", channelMode)
            putInt("playerState", if (ended) 4 else 3)
            putBoolean("playWhenReady", playing)
            putInt("videoFrames", (position * 30 / 1_000).toInt())
            putLong("sampleTimeMs", now)
        })
        shadow.callbacks.toList().forEach { it.onPlaybackStateChanged(playbackState) }
    }

    // A session controller whose transport calls reach this player.
    private fun newController(): MediaController {
        val binder = Binder()
        // Binder calls other than the listed ones answer false, 0 or null instead of a real
        // session's data. Pause, play, seek and custom actions take effect only when the main
        // looper next runs, not within the call itself.
        val session = Proxy.newProxyInstance(
            ISessionController::class.java.classLoader, arrayOf(ISessionController::class.java),
        ) { proxy, method, args ->
            val name = method.name
            if (name in setOf("pause", "play", "seekTo", "sendCustomAction")) handler.post {
                when (name) {
                    "pause" -> moveTo(position(), false)
                    "play" -> moveTo(position(), true)
                    "seekTo" -> moveTo(args[1] as Long, playing)
                    else -> if (args[1] == "$PACKAGE.SET_CHANNEL") {
                        channelMode = (args[2] as Bundle).getInt("mode")
                        publish()
                    }
                }
            }
            when {
                name == "asBinder" -> binder
                name == "getPackageName" -> PACKAGE
                name == "hashCode" -> binder.hashCode()
                name == "toString" -> "KtvPlayerSession"
                name == "equals" -> args[0] === proxy
                else -> mapOf(java.lang.Boolean.TYPE to false, java.lang.Integer.TYPE to 0, java.lang.Long.TYPE to 0L)[method.returnType]
            }
        } as ISessionController
        return MediaController(app, MediaSession.Token(android.os.Process.myUid(), session))
            .also { shadowOf(it).setPackageName(PACKAGE) }
    }

    private fun setProcessRunning(running: Boolean) {
        val names = listOf(app.packageName) + if (running) listOf(PACKAGE) else emptyList()
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(names.map { name ->
            ActivityManager.RunningAppProcessInfo(name, 1, arrayOf(name))
        })
    }

    companion object {
        const val PACKAGE = "com.drasabex.ktvplayer"
    }
}
