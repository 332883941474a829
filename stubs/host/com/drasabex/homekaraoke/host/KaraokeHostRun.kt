package com.drasabex.homekaraoke.host

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.drasabex.homekaraoke.MainActivity
import com.drasabex.homekaraoke.PhoneRemoteServerRuntime
import com.drasabex.homekaraoke.PlaybackAccessService
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's start (the host's part, not a test; its name matches no surefire pattern): runs the app under
 * Robolectric until -Dhost.seconds (default 3600) pass or Ctrl-C; -Dktv.seconds (default 60) is each video's length. Run: mvn test -Dtest=KaraokeHostRun
 */
@RunWith(RobolectricTestRunner::class)
class KaraokeHostRun {
    @Test
    fun run() {
        println("家庭點唱機 under Robolectric (the README's start): launcher intent, notification access, KTV player stand-in")
        val app = ApplicationProvider.getApplicationContext<Application>()
        KtvPlayerStandIn(app, (System.getProperty("ktv.seconds")?.toLongOrNull() ?: 60L) * 1_000L).install()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // As the system does once the user grants notification access.
        val listener = ComponentName(app, PlaybackAccessService::class.java)
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", listener.flattenToString())
        Robolectric.buildService(PlaybackAccessService::class.java).create().get().onListenerConnected()
        val token = app.getSharedPreferences("phone_remote", Context.MODE_PRIVATE).getString("pairing_token", "")
        println("Phone remote: ${PhoneRemoteServerRuntime.get(app).url() ?: "(no LAN IPv4 address)"}")
        println("Phone remote on this machine: http://127.0.0.1:${PhoneRemoteServerRuntime.get(app).port}/?token=$token")
        val end = System.nanoTime() + (System.getProperty("host.seconds")?.toLongOrNull() ?: 3600L) * 1_000_000_000L
        var last = System.nanoTime()
        var shown = ""
        while (System.nanoTime() < end) {
            Thread.sleep(10)
            val passed = (System.nanoTime() - last) / 1_000_000
            last += passed * 1_000_000
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(passed))
            val texts = screenTexts(activity)
            if (texts != shown) println("[screen] $texts".also { shown = texts })
        }
    }

    private fun screenTexts(activity: Activity): String {
        val root = findRoot(activity.window.decorView) ?: return ""
        val texts = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { if (it.text.isNotBlank()) texts += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += "[${it.text}]" }
            node.children.forEach(::walk)
        }
        walk(root.semanticsOwner.unmergedRootSemanticsNode)
        return texts.joinToString(" | ")
    }

    private fun findRoot(view: View): RootForTest? = view as? RootForTest
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findRoot(group.getChildAt(it)) } }
}
