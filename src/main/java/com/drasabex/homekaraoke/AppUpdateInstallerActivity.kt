/*
 * Downloads an update APK described by the intent extras, checks it, and hands it to the system
 * package installer. onCreate draws a Compose screen from the observable status, progress and
 * retry fields, then starts downloadAndVerify in the lifecycle scope. A successful check stores
 * the file in verifiedApk and calls continueInstall. If install permission is missing,
 * continueInstall opens the system settings and raises awaitingInstallPermission, and onResume
 * picks the flow up again when the user returns.
 */
package com.drasabex.homekaraoke

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.tv.material3.Button
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import java.io.File
import kotlinx.coroutines.launch

class AppUpdateInstallerActivity : ComponentActivity() {
    /**
     * These three are Compose state, so assigning them redraws the screen; the later plain fields
     * are only read again when one of these changes.
     */
    private var status by mutableStateOf("正在準備更新…")
    private var downloadProgress by mutableIntStateOf(0)
    private var canRetry by mutableStateOf(false)
    /**
     * Raised just before the settings screen opens, so the next onResume knows to check the
     * permission once.
     */
    private var awaitingInstallPermission = false
    private var installerOpened = false
    /**
     * Non-null only after downloadVerifiedApk returned without throwing for this file.
     */
    private var verifiedApk: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                Surface(Modifier.fillMaxSize()) {
                    Column(
                        modifier = Modifier.fillMaxSize().padding(40.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text("家庭點唱機更新", fontSize = 32.sp)
                        Spacer(Modifier.height(20.dp))
                        Text(status, fontSize = 20.sp)
                        Spacer(Modifier.height(20.dp))
                        Text("下載與驗證進度：$downloadProgress%", fontSize = 18.sp)
                        Spacer(Modifier.height(20.dp))
                        // "Continue" appears only when a checked file exists and neither the
                        // installer nor the settings screen is pending; otherwise "Retry" appears
                        // after a failed attempt.
                        if (verifiedApk != null && !installerOpened && !awaitingInstallPermission) {
                            Button(onClick = { continueInstall() }) { Text("繼續安裝") }
                        } else if (canRetry) {
                            Button(onClick = {
                                canRetry = false
                                lifecycleScope.launch { downloadAndVerify() }
                            }) { Text("重試下載與驗證") }
                        }
                    }
                }
            }
        }
        // Runs on every onCreate, so a recreated activity starts the download again.
        lifecycleScope.launch { downloadAndVerify() }
    }

    override fun onResume() {
        super.onResume()
        // The flag is cleared first, so later resumes do nothing unless continueInstall raises it
        // again.
        if (awaitingInstallPermission) {
            awaitingInstallPermission = false
            if (packageManager.canRequestPackageInstalls()) continueInstall()
            else status = "尚未允許安裝應用程式；目前版本仍可使用，返回後可再按「繼續安裝」。"
        }
    }

    private suspend fun downloadAndVerify() {
        val version = intent.getIntExtra(UPDATE_EXTRA_VERSION_CODE, 0)
        val versionName = intent.getStringExtra(UPDATE_EXTRA_VERSION_NAME).orEmpty()
        val url = intent.getStringExtra(UPDATE_EXTRA_APK_URL).orEmpty()
        val expectedSha256 = intent.getStringExtra(UPDATE_EXTRA_APK_SHA256).orEmpty()
        // Only versions newer than the installed one (22) are accepted.
        if (version <= 22 || versionName.isBlank()) {
            status = "更新資訊無效；目前安裝版本未變更。"
            return
        }

        status = "下載並驗證 $versionName…"
        // The path depends only on the version code, so a retry for the same version writes to the
        // same file.
        val target = File(cacheDir, "updates/home-karaoke-tv-$version.apk")
        try {
            verifiedApk = downloadVerifiedApk(
                context = this,
                spec = ApkVerificationSpec(
                    url = url,
                    sha256 = expectedSha256,
                    packageName = packageName,
                    versionName = versionName,
                    versionCode = version.toLong(),
                ),
                output = target,
                onProgress = { downloadProgress = it },
            )
            status = "SHA-256、套件名稱與版本均已驗證。"
            continueInstall()
        } catch (e: Exception) {
            resetAppUpdateNotificationCooldown(this, version)
            // verifiedApk is still null here, so the retry branch is the one shown.
            canRetry = true
            status = "更新驗證失敗：${e.message ?: "下載錯誤"}。目前版本仍保留，可返回繼續使用。"
        }
    }

    private fun continueInstall() {
        val apk = verifiedApk ?: return
        // Without permission, the user is sent to this app's page in the unknown-sources settings
        // instead.
        if (!packageManager.canRequestPackageInstalls()) {
            awaitingInstallPermission = true
            status = "請允許家庭點唱機安裝應用程式；返回後會再開啟系統安裝確認。"
            startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")))
            return
        }
        // If the URI or the installer intent fails, the activity stays open with a message, and
        // installerOpened stays false, so "Continue" can be pressed again.
        runCatching {
            resetAppUpdateNotificationCooldown(this, intent.getIntExtra(UPDATE_EXTRA_VERSION_CODE, 0))
            // The file is exposed as a content URI under the authority made of the package name
            // plus ".installer".
            val uri = FileProvider.getUriForFile(this, "$packageName.installer", apk)
            startActivity(Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
            installerOpened = true
            finish()
        }.onFailure {
            status = "無法開啟系統安裝畫面：${it.message ?: "安裝器不可用"}。目前版本仍保留。"
        }
    }

}
