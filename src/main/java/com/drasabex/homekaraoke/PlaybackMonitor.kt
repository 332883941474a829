/*
 * Follows the media session of one expected player package and turns its state into PlaybackSample
 * values for a PlaybackTracker, passing each non-NONE action it returns to onAction. connect
 * registers an active-sessions listener and starts a one-second tick. That tick, the bound
 * controller's callbacks and session list changes all lead to sample(). expect must set a song and
 * package before any sample is produced, and cancel clears them. Transport commands and channel
 * changes work only after session metadata has matched the song. Extras from the KTV player refine
 * the phase and supply position and frame counts.
 */
package com.drasabex.homekaraoke

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

object PlaybackMonitor {
    /**
     * Main-looper handler: the sessions listener, controller callbacks and the tick are all
     * delivered through it.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var manager: MediaSessionManager? = null
    private var controller: MediaController? = null
    private var context: Context? = null

    private var expectedSong: Song? = null
    /**
     * Start time of the current expectation, on the elapsedRealtime clock, used for the 20-second
     * unmatched timeout in sample.
     */
    private var expectedAt = 0L
    private var expectedPackage: String? = null
    private var tracker: PlaybackTracker? = null
    /**
     * Set once session metadata matches the expected song, and cleared only by expect or cancel;
     * it gates transport, setChannel and loss reporting.
     */
    private var boundToSong = false
    /**
     * Last sample built from real session data, replayed as a terminal sample on user exit or
     * session loss.
     */
    private var lastRaw: PlaybackSample? = null
    private var ktvProgress = KtvProgress()

    private val callback = object : MediaController.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackState?) = sample()
        override fun onMetadataChanged(metadata: MediaMetadata?) = sample()
        override fun onExtrasChanged(extras: Bundle?) = sample()
        // The loss is reported first, and only then is the callback unregistered and the
        // controller cleared.
        override fun onSessionDestroyed() {
            processSessionLoss()
            bind(null)
        }
    }

    private val sessionsListener =
        MediaSessionManager.OnActiveSessionsChangedListener { sessions ->
            updateControllers(sessions.orEmpty())
        }

    /**
     * Polls once a second while connected, so position and the unmatched timeout advance even
     * without session callbacks; once disconnected it returns without reposting, which ends the
     * loop.
     */
    private val tick = object : Runnable {
        override fun run() {
            if (!connected) return
            sample()
            handler.postDelayed(this, 1_000L)
        }
    }

    // Extras published by the KTV player, only when they describe the expected song.
    private val ktvExtras: Bundle?
        get() {
            val c = controller?.takeIf { it.packageName == KTV_PLAYER_PACKAGE } ?: return null
            val extras = c.extras ?: return null
            // A missing key reads as 0, so extras without protocol 1 are rejected.
            if (extras.getInt("ktvProtocol") != 1) return null
            val videoId = extras.getString("videoId")
            // Extras left over from a different video are ignored.
            if (videoId != expectedSong?.videoId) return null
            return extras
        }

    var connected = false
        private set
    var phase: PlaybackPhase? = null
        private set
    var onAction: ((PlaybackAction, Long) -> Unit)? = null
    var onStatus: ((String) -> Unit)? = null

    /**
     * Disconnecting first keeps a repeated connect from registering the listener or tick twice. If
     * access is denied, connected stays false, no tick is posted and onStatus gets a message.
     */
    fun connect(context: Context) {
        disconnect()
        this.context = context.applicationContext
        val service = context.getSystemService(MediaSessionManager::class.java)
        val component = ComponentName(context, PlaybackAccessService::class.java)
        try {
            service.addOnActiveSessionsChangedListener(sessionsListener, component, handler)
            manager = service
            connected = true
            // The listener reports only later changes, so the current sessions are applied at
            // once.
            updateControllers(service.getActiveSessions(component))
            handler.post(tick)
        } catch (_: SecurityException) {
            onStatus?.invoke("請在系統開啟家庭點唱機的通知存取權，才能控制播放")
        }
    }

    fun disconnect() {
        handler.removeCallbacks(tick)
        manager?.removeOnActiveSessionsChangedListener(sessionsListener)
        manager = null
        connected = false
        bind(null)
    }

    /**
     * Resets all per-song state and starts a new tracker, then refreshes so that an already active
     * session is bound immediately.
     */
    fun expect(song: Song, packageName: String) {
        expectedSong = song
        expectedAt = SystemClock.elapsedRealtime()
        expectedPackage = packageName
        tracker = PlaybackTracker(song.videoId)
        ktvProgress = KtvProgress()
        boundToSong = false
        lastRaw = null
        phase = null
        refresh()
    }

    fun cancel() {
        expectedSong = null
        expectedPackage = null
        tracker = null
        boundToSong = false
        lastRaw = null
        phase = null
        bind(null)
    }

    /**
     * Does nothing before connect; any failure from getActiveSessions is dropped.
     */
    fun refresh() {
        val service = manager ?: return
        val app = context ?: return
        runCatching {
            service.getActiveSessions(ComponentName(app, PlaybackAccessService::class.java))
        }.onSuccess { updateControllers(it) }
    }

    fun pause() = transport(PlaybackState.ACTION_PAUSE) { it.pause() }
    fun play() = transport(PlaybackState.ACTION_PLAY) { it.play() }

    /**
     * KTV extras take priority; otherwise the position is extrapolated from the session state, and
     * negative values become 0.
     */
    val positionMs: Long
        get() {
            ktvExtras?.let { return it.getLong("positionMs").coerceAtLeast(0L) }
            val state = controller?.playbackState ?: return 0L
            return estimatedPosition(state).coerceAtLeast(0L)
        }

    val durationMs: Long
        get() = controller?.metadata?.getLong(MediaMetadata.METADATA_KEY_DURATION)?.coerceAtLeast(0L) ?: 0L

    val videoFrames: Int
        get() = ktvExtras?.getInt("videoFrames", -1) ?: -1

    val audioFrames: Int
        get() = ktvExtras?.getInt("audioFrames", -1) ?: -1

    /**
     * A missing key reads as 0 and so passes as mode 0.
     */
    val channelMode: Int?
        get() = ktvExtras?.getInt("channelMode")?.takeIf { it in 0..2 }

    /**
     * Requires a matched song and current KTV extras, which also guarantees the controller is
     * non-null; true means the custom action was sent, not that it was applied.
     */
    fun setChannel(mode: Int): Boolean {
        if (mode !in 0..2 || !boundToSong) return false
        ktvExtras ?: return false
        return runCatching {
            controller!!.transportControls.sendCustomAction(
                "com.drasabex.ktvplayer.SET_CHANNEL",
                Bundle().apply { putInt("mode", mode) },
            )
            true
        }.getOrDefault(false)
    }

    /**
     * Acts only for the KTV player with a matching video id, replaying the last sample as STOPPED;
     * if no sample exists yet, nothing happens.
     */
    fun userExitedFromPlayer(videoId: String?) {
        if (expectedPackage != KTV_PLAYER_PACKAGE || !boundToSong) return
        if (videoId.isNullOrBlank() || videoId != expectedSong?.videoId) return
        lastRaw?.let { process(it.copy(phase = PlaybackPhase.STOPPED)) }
    }

    /**
     * Example: estimated position 30 000 with delta -45 000 gives 0; position 170 000 with delta
     * +20 000 and duration 180 000 gives 180 000; an unknown duration of 0 leaves no upper bound.
     */
    fun seekBy(deltaMs: Long): Boolean {
        val c = controller ?: return false
        val state = c.playbackState ?: return false
        val duration = c.metadata?.getLong(MediaMetadata.METADATA_KEY_DURATION) ?: 0L
        val target = (estimatedPosition(state) + deltaMs).coerceAtLeast(0L)
        return transport(PlaybackState.ACTION_SEEK_TO) {
            it.seekTo(if (duration > 0) target.coerceAtMost(duration) else target)
        }
    }

    private fun transport(
        action: Long,
        block: (MediaController.TransportControls) -> Unit,
    ): Boolean {
        val c = controller ?: return false
        if (!boundToSong) return false
        // Without a playback state the action is attempted anyway.
        val actions = c.playbackState?.actions
        // Example: if the actions mask holds only ACTION_PLAY, pause returns false without calling
        // the controller.
        if (actions != null && actions and action == 0L) return false
        return runCatching {
            block(c.transportControls)
            true
        }.getOrDefault(false)
    }

    private fun updateControllers(sessions: List<MediaController>) {
        val selected = sessions.firstOrNull { it.packageName == expectedPackage }
        // Comparing tokens avoids re-registering on the same session; two nulls compare equal, so
        // nothing changes when no session existed before or after.
        if (selected?.sessionToken != controller?.sessionToken) {
            if (selected == null) processSessionLoss()
            bind(selected)
        }
        // Sampling always runs, so the unmatched timeout is checked even when no session is bound.
        sample()
    }

    // Reports the lost session, telling whether the player process is still running.
    private fun processSessionLoss() {
        if (!boundToSong) return
        val playerPackage = expectedPackage
        val activityManager = context?.getSystemService(ActivityManager::class.java)
        val playerRunning = playerPackage != null &&
            (activityManager?.runningAppProcesses.orEmpty()).any {
                // Also matches the player's secondary processes, named "package:suffix".
                it.processName == playerPackage || it.processName.startsWith("$playerPackage:")
            }
        process(terminalSampleForSessionLoss(lastRaw, playerRunning))
    }

    private fun bind(next: MediaController?) {
        // Unregistering before replacing stops callbacks from the old session.
        controller?.unregisterCallback(callback)
        controller = next
        next?.registerCallback(callback, handler)
    }

    private fun sample() {
        val song = expectedSong ?: return
        // Example: expect at t=0 with no match by t=21 s; each later sample sends a BUFFERING
        // sample with zero position and duration until the song is bound.
        if (!boundToSong && SystemClock.elapsedRealtime() - expectedAt > 20_000L) {
            process(PlaybackSample(song.videoId, PlaybackPhase.BUFFERING, 0L, 0L))
        }
        val c = controller ?: return
        val state = c.playbackState ?: return
        val metadata = c.metadata ?: return
        val mediaId = metadata.getString(MediaMetadata.METADATA_KEY_MEDIA_ID).orEmpty()
        val mediaUri = metadata.getString(MediaMetadata.METADATA_KEY_MEDIA_URI).orEmpty()
        val title = metadata.getString(MediaMetadata.METADATA_KEY_TITLE).orEmpty()
        // Matches by media id, by a "v=<id>" URI fragment, or, only when both are blank, by either
        // title containing the other ignoring case: "Hello" matches "Hello (Karaoke Version)".
        val belongsToSong = mediaId == song.videoId ||
            mediaUri.contains("v=${song.videoId}") ||
            (mediaId.isBlank() && mediaUri.isBlank() &&
                title.isNotBlank() &&
                (title.contains(song.title, ignoreCase = true) ||
                    song.title.contains(title, ignoreCase = true)))
        if (!belongsToSong) return
        boundToSong = true

        val extras = ktvExtras
        val position = positionMs
        val duration = metadata.getLong(MediaMetadata.METADATA_KEY_DURATION)
        // Any other state, such as skipping or rewinding, produces no sample.
        val initialPhase = when (state.state) {
            PlaybackState.STATE_PLAYING -> PlaybackPhase.PLAYING
            PlaybackState.STATE_PAUSED -> PlaybackPhase.PAUSED
            PlaybackState.STATE_BUFFERING, PlaybackState.STATE_CONNECTING -> PlaybackPhase.BUFFERING
            PlaybackState.STATE_STOPPED, PlaybackState.STATE_NONE -> PlaybackPhase.STOPPED
            PlaybackState.STATE_ERROR -> PlaybackPhase.ERROR
            else -> return
        }
        val resolvedPhase = if (extras == null) {
            initialPhase
        } else {
            val ready = extras.getInt("playerState") == 3 && extras.getBoolean("playWhenReady")
            // The stall check receives the video frame count, readiness, the player's sample time
            // and the current time.
            val frozen = ktvProgress.stalled(
                extras.getInt("videoFrames", -1),
                ready,
                extras.getLong("sampleTimeMs"),
                SystemClock.elapsedRealtime(),
            )
            // playerState 4 gives STOPPED ahead of a stall; a stall reports BUFFERING even when
            // the session says PLAYING.
            when {
                extras.getInt("playerState") == 4 -> PlaybackPhase.STOPPED
                frozen -> PlaybackPhase.BUFFERING
                else -> initialPhase
            }
        }
        // process may still override phase when the tracker returns a terminal action.
        phase = resolvedPhase
        val sample = PlaybackSample(song.videoId, resolvedPhase, position, duration)
        lastRaw = sample
        process(sample)
    }

    /**
     * Without a tracker, for example after cancel, samples are dropped. COMPLETE and USER_EXIT
     * force STOPPED, while INTERRUPTED and FAILED force ERROR.
     */
    private fun process(sample: PlaybackSample?) {
        val activeTracker = tracker ?: return
        val action = activeTracker.observe(sample, SystemClock.elapsedRealtime())
        when (action) {
            PlaybackAction.COMPLETE, PlaybackAction.USER_EXIT -> phase = PlaybackPhase.STOPPED
            PlaybackAction.INTERRUPTED, PlaybackAction.FAILED -> phase = PlaybackPhase.ERROR
            else -> Unit
        }
        if (action != PlaybackAction.NONE) onAction?.invoke(action, activeTracker.resumePositionMs)
    }

    /**
     * Example: position 10 000, last update 2 000 ms ago, speed 1.5 gives 13 000; when not
     * playing, the stored position is returned as is.
     */
    private fun estimatedPosition(state: PlaybackState): Long {
        val delta = if (state.state == PlaybackState.STATE_PLAYING) {
            ((SystemClock.elapsedRealtime() - state.lastPositionUpdateTime) * state.playbackSpeed).toLong()
        } else 0L
        return state.position + delta
    }
}
