/*
 * Fetches a JSON release descriptor, validates it into a SmartTubeRelease, downloads and checks
 * the APK into the app cache, then hands it to the system installer. downloadSmartTube picks one
 * of two descriptor endpoints and the matching parser, then builds an ApkVerificationSpec from the
 * result. It records the downloaded file's hash in the "smarttube_setup" preferences.
 * offerSmartTubeInstall launches the install only when that hash still matches. Otherwise it opens
 * the unknown-sources setting and sets a flag that resumeSmartTubeInstall reads later. Download
 * failures propagate as exceptions, while the install functions report user-facing messages.
 */
package com.drasabex.homekaraoke

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL

private const val SMARTTUBE_RELEASE_API = "https://api.github.com/repos/yuliskov/SmartTube/releases/tags/32.68"

private const val KTV_RELEASE_API = "https://downloads.example/ktv-player-release.json"

/**
 * Upper bound of 80 MiB, which is 83,886,080 bytes; both parsers accept sizes from 1 to this value
 * inclusive.
 */
private const val MAX_APK_BYTES = 80L * 1024L * 1024L

internal const val SMARTTUBE_PACKAGE = "org.smarttube.beta"

/**
 * Looks for the asset named after tag_name, so a tag "v1" expects
 * "SmartTube_beta_v1_universal.apk". The first asset with that name is validated, and any failed
 * check throws instead of trying later assets.
 */
internal fun parseSmartTubeRelease(raw: String): SmartTubeRelease {
    val release = JSONObject(raw)
    val assets = release.getJSONArray("assets")
    val version = release.getString("tag_name")
    val expectedName = "SmartTube_beta_${version}_universal.apk"
    for (index in 0 until assets.length()) {
        val asset = assets.getJSONObject(index)
        if (asset.optString("name") == expectedName) {
            val url = asset.getString("browser_download_url")
            val uri = URI(url)
            require(
                uri.scheme == "https" &&
                    uri.host == "github.com" &&
                    uri.userInfo == null &&
                    uri.path.startsWith("/yuliskov/SmartTube/releases/download/$version/")
            ) { "非 SmartTube 官方下載來源" }
            val digest = asset.optString("digest")
            // Only lowercase hex passes, so a digest written in uppercase is rejected.
            require(digest.matches(Regex("sha256:[0-9a-f]{64}"))) { "官方檔案缺少 SHA-256" }
            val size = asset.getLong("size")
            require(size in 1..MAX_APK_BYTES) { "APK 大小不符" }
            // The "sha256:" prefix is stripped so both parsers return bare hex in the same form.
            return SmartTubeRelease(
                version = version,
                url = url,
                sha256 = digest.removePrefix("sha256:"),
                size = size,
                packageName = SMARTTUBE_PACKAGE
            )
        }
    }
    // Reached when no asset has the expected name, including when the assets array is empty.
    error("尚未找到官方通用安裝檔")
}

/**
 * Reads a flat object with url, sha256, size, packageName and version fields. The URL rules add a
 * required "/ktv-player-" prefix and ".apk" suffix, and the package must equal KTV_PLAYER_PACKAGE.
 */
internal fun parseKtvRelease(raw: String): SmartTubeRelease {
    val release = JSONObject(raw)
    val url = release.getString("url")
    val uri = URI(url)
    require(
        uri.scheme == "https" &&
            uri.host == "downloads.example" &&
            uri.userInfo == null &&
            uri.path.startsWith("/ktv-player-") &&
            uri.path.endsWith(".apk")
    ) { "非 KTV 輔助版下載來源" }
    val sha256 = release.getString("sha256")
    require(sha256.matches(Regex("[0-9a-f]{64}"))) { "安裝檔缺少 SHA-256" }
    val size = release.getLong("size")
    require(size in 1..MAX_APK_BYTES) { "APK 大小不符" }
    require(release.getString("packageName") == KTV_PLAYER_PACKAGE) { "非 KTV 輔助版套件" }
    return SmartTubeRelease(
        version = release.getString("version"),
        url = url,
        sha256 = sha256,
        size = size,
        packageName = KTV_PLAYER_PACKAGE
    )
}

/**
 * Fixed path shared by both variants, so each download replaces the previous file, and
 * offerSmartTubeInstall finds it here.
 */
fun smartTubeInstallerFile(context: Context): File = File(File(context.cacheDir, "smarttube"), "SmartTube.apk")

/**
 * Timeouts are 15 s to connect and 30 s per read, and redirects are followed.
 */
private fun trustedConnection(url: String): HttpURLConnection =
    (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = 15_000
        readTimeout = 30_000
        setRequestProperty("User-Agent", "HomeKaraoke/1.4.16")
        instanceFollowRedirects = true
    }

suspend fun downloadSmartTube(
    context: Context,
    ktv: Boolean = true,
    onProgress: (Int) -> Unit
): File = withContext(Dispatchers.IO) {
    // A non-200 status throws before the body is read; the finally block disconnects even when
    // parsing throws.
    val release = trustedConnection(if (ktv) KTV_RELEASE_API else SMARTTUBE_RELEASE_API).run {
        try {
            require(responseCode == 200) { "下載服務暫時無法使用" }
            BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8)).use { it.readText() }.let {
                if (ktv) parseKtvRelease(it) else parseSmartTubeRelease(it)
            }
        } finally {
            disconnect()
        }
    }
    val destination = smartTubeInstallerFile(context)
    val source = ApkVerificationSpec(
        url = release.url,
        sha256 = release.sha256,
        packageName = release.packageName,
        versionName = release.version,
        expectedSize = release.size,
        allowedHosts = setOf(if (ktv) "downloads.example" else "github.com")
    )
    // The hash is stored only after downloadVerifiedApk returns, and offerSmartTubeInstall
    // compares against it.
    downloadVerifiedApk(context, source, destination, onProgress).also {
        context.getSharedPreferences("smarttube_setup", Context.MODE_PRIVATE)
            .edit().putString("verified_sha256", sha256File(it)).apply()
    }
}

/**
 * The checks run in order: the file exists, a stored hash exists, then a fresh hash of the file
 * equals it, so a file changed after download is not installed.
 */
fun offerSmartTubeInstall(context: Context): String {
    val file = smartTubeInstallerFile(context)
    if (!file.exists()) return "請先下載 SmartTube"
    val verifiedHash = context.getSharedPreferences("smarttube_setup", Context.MODE_PRIVATE)
        .getString("verified_sha256", null) ?: return "安裝檔尚未驗證，請重新下載"
    if (sha256File(file) != verifiedHash) return "安裝檔驗證不符，請重新下載"
    // Any exception from the settings or install launch becomes the fallback message.
    return runCatching {
        // The flag is set before opening settings, so resumeSmartTubeInstall can continue once
        // permission is granted.
        if (!context.packageManager.canRequestPackageInstalls()) {
            context.getSharedPreferences("smarttube_setup", Context.MODE_PRIVATE)
                .edit().putBoolean("awaiting_install_permission", true).apply()
            val settings = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
            context.startActivity(settings)
            "請允許家庭點唱機安裝應用程式，返回後會自動開啟安裝確認"
        } else {
            // Clearing the flag stops resumeSmartTubeInstall from reopening the installer.
            context.getSharedPreferences("smarttube_setup", Context.MODE_PRIVATE)
                .edit().putBoolean("awaiting_install_permission", false).apply()
            // The authority must match a FileProvider declared as the package name plus
            // ".installer".
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.installer", file)
            val intent = Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            context.startActivity(intent)
            "請在系統畫面按「安裝」，完成後返回點唱機"
        }
    }.getOrElse { "無法開啟系統安裝畫面，請檢查盒子的安裝權限" }
}

/**
 * Reopens the install only when the flag is set and permission is now granted; the returned
 * message is discarded.
 */
fun resumeSmartTubeInstall(context: Context) {
    val prefs = context.getSharedPreferences("smarttube_setup", Context.MODE_PRIVATE)
    if (prefs.getBoolean("awaiting_install_permission", false) && context.packageManager.canRequestPackageInstalls()) {
        offerSmartTubeInstall(context)
    }
}
