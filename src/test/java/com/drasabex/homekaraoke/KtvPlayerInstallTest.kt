/*
 * Drives the playback settings screen under Robolectric to install the KTV player helper. It waits
 * for the install prompt and checks the ACTION_VIEW intent that hands over an APK through a
 * content URI. It then corrupts the downloaded file by one byte and checks that 繼續安裝 refuses it
 * with a mismatch message and starts no activity.
 */
package com.drasabex.homekaraoke

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KtvPlayerInstallTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun downloadsVerifiesAndOffersInstallThenRefusesTamperedFile() {
        forgetFileProviderRoots()
        val activity = compose.activity
        // Robolectric's package manager shadow reports the app as allowed to request package
        // installs.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        compose.onNodeWithText("播放設定").performScrollTo().performClick()
        compose.onNodeWithText("安裝 KTV 播放輔助版").performScrollTo().performClick()
        // Each poll idles the main looper so that work posted by the download runs. The wait ends
        // once the "press install" prompt appears, or fails after 15 s.
        compose.waitUntil(timeoutMillis = 15_000) {
            shadowOf(Looper.getMainLooper()).idle()
            compose.onAllNodesWithText("請在系統畫面按「安裝」，完成後返回點唱機").fetchSemanticsNodes().isNotEmpty()
        }
        // Reading the next started activity also consumes it, so the later null check only sees
        // launches made after this point.
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.data.toString().startsWith("content://com.drasabex.homekaraoke.installer/"))

        // One extra zero byte changes the file's digest, so verification must fail when the
        // install is resumed.
        smartTubeInstallerFile(activity).appendBytes(byteArrayOf(0))
        compose.onNodeWithText("繼續安裝").performScrollTo().performClick()
        compose.onNodeWithText("安裝檔驗證不符，請重新下載").assertExists()
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
