/*
 * Robolectric tests of the update flow: the manual check on MainActivity, the installer activity's
 * permission and verification paths, and the background receiver's notifications. Results come
 * from checkForAppUpdate against installed version code 22, and the tests expect release 1.4.17
 * with code 23 from it. standInRelease fails with ClassCastException when no update is available.
 * waitFor drains the main looper on every poll, so posted work and main-thread coroutines can run
 * before the condition is tested. The static FileProvider root cache is cleared before each test
 * because Robolectric gives each test a new cache directory.
 */
package com.drasabex.homekaraoke

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** FileProvider caches its roots statically, but Robolectric gives every test a new cache dir. */
internal fun forgetFileProviderRoots() = FileProvider::class.java.getDeclaredField("sCache")
    .apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * This is a getter, so each use reads the app_update preferences of the current app.
     */
    private val prefs get() = app.getSharedPreferences("app_update", Context.MODE_PRIVATE)

    @Before
    fun setUp() = forgetFileProviderRoots()

    /**
     * Polls for up to 15 seconds, idling the main looper before each check. Without the idling,
     * nothing posted to the looper would run and the condition might never turn true.
     */
    private fun waitFor(done: () -> Boolean) =
        compose.waitUntil(timeoutMillis = 15_000) { shadowOf(Looper.getMainLooper()).idle(); done() }

    private fun shown(text: String) =
        waitFor { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun standInRelease() =
        (runBlocking { checkForAppUpdate("https://karaoke.example/release-manifest.json", 22) }
            as ManualAppUpdateResult.Available).release

    @Test
    fun manualCheckOffersReleaseAndFailsWithoutAppFields() {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // performScrollTo brings the button into view inside the scrolling column before clicking.
        compose.onNodeWithText("檢查更新").performScrollTo().performClick()
        shown("正式發布版本：1.4.17，有新版本可安裝")
        compose.onNodeWithText("更新內容：新增伴奏版切換提示", substring = true).assertExists()
        compose.onNodeWithText("下載並安裝 1.4.17").performClick()
        // nextStartedActivity removes the intent it returns, so later reads see only newer starts.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(AppUpdateInstallerActivity::class.java.name, started.component?.className)
        assertEquals(23, started.getIntExtra(UPDATE_EXTRA_VERSION_CODE, 0))
        // Back from the installer without installing: the install can be started again.
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        compose.onNodeWithText("下載並安裝 1.4.17").assertIsEnabled()
        val noApp = runBlocking { checkForAppUpdate("https://karaoke.example/variants/no-app/release-manifest.json", 22) }
        assertEquals(ManualAppUpdateResult.Failed("發布端尚未提供有效的 App 更新資訊"), noApp)
    }

    @Test
    fun installerVerifiesStandInApkAndOpensSystemInstaller() {
        // With the install permission granted, the installer goes straight to the system
        // installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        ActivityScenario.launch<AppUpdateInstallerActivity>(appUpdateInstallIntent(app, standInRelease()))
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The data is a content URI from the app's FileProvider, which is why its cached roots are
        // cleared in setUp.
        assertTrue(install.data.toString().startsWith("content://com.drasabex.homekaraoke.installer/"))
    }

    @Test
    fun installerAsksForInstallPermissionAndInstallsOnReturn() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        val scenario = ActivityScenario.launch<AppUpdateInstallerActivity>(appUpdateInstallIntent(app, standInRelease()))
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        // Without the permission, the first start is the unknown-sources settings screen.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Resuming after the permission is granted must start the install with no further action.
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun wrongHashKeepsVersionAndOffersRetry() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        prefs.edit().putInt("last_notified_version_code", 23).commit()
        // Only the expected APK hash differs from the release, so verification must fail.
        val bad = standInRelease().copy(apkSha256 = "0".repeat(64))
        ActivityScenario.launch<AppUpdateInstallerActivity>(appUpdateInstallIntent(app, bad))
        shown("重試下載與驗證")
        compose.onNodeWithText("APK SHA-256 驗證失敗", substring = true).assertExists()
        // No installer is started, the downloaded APK is not kept, and the preset key is removed.
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(File(app.cacheDir, "updates/home-karaoke-tv-23.apk").exists())
        assertFalse(prefs.contains("last_notified_version_code"))
    }

    @Test
    fun receiverNotifiesOncePerRelease() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val manager = app.getSystemService(NotificationManager::class.java)
        val notifications = shadowOf(manager)
        // The alarm's intent; the ordered broadcast's result receiver runs once goAsync finishes.
        val alarm = Intent(app, AppUpdateReceiver::class.java).setAction("com.drasabex.homekaraoke.CHECK_APP_UPDATE")
        fun check() {
            var done = false
            // The final result receiver runs only after AppUpdateReceiver's async work completes,
            // so done marks the check as finished.
            app.sendOrderedBroadcast(alarm, null, object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent?) { done = true }
            }, null, 0, null, null)
            waitFor { done }
        }
        check()
        // The first check posts one notification naming 1.4.17. After cancelAll, a second check
        // for the same release posts none.
        assertEquals(1, notifications.size())
        assertTrue(notifications.allNotifications[0].extras.getString("android.text")!!.contains("1.4.17"))
        manager.cancelAll()
        check()
        assertEquals(0, notifications.size())
        // With the release server out of reach, the check fails quietly and the app keeps running.
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        val factory = HttpsURLConnection.getDefaultSSLSocketFactory()
        Thread.setDefaultUncaughtExceptionHandler { _, error -> crashes += error }
        // A TLS context with an empty trust manager array trusts no certificate, so every HTTPS
        // connection fails during the handshake.
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, arrayOf<TrustManager>(), null) }.socketFactory)
        try {
            check()
            // The pause gives background threads time to throw after the broadcast has finished.
            Thread.sleep(500)
        } finally {
            // Defaults are restored in finally so later tests get the normal factory and handler.
            HttpsURLConnection.setDefaultSSLSocketFactory(factory)
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        assertEquals(emptyList<Throwable>(), crashes)
    }
}
