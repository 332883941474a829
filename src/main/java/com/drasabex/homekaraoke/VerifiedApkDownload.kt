/*
 * Downloads an APK over HTTPS and keeps it only after checking its source, size, SHA-256 digest,
 * package name and, when given, version. downloadVerifiedApk first checks the spec with
 * isTrustedApkUrl, then checks the final address after redirects with isAllowedApkRedirect. It
 * streams the body into a ".part" file while hashing it, and only then renames that file to the
 * output. sha256File gives the same lowercase hex digest format for a file that is already on
 * disk.
 */
package com.drasabex.homekaraoke

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Hard size cap of 83,886,080 bytes (80 MiB), used both for declared sizes and for bytes actually
 * read.
 */
private const val MAX_VERIFIED_APK_BYTES = 80L * 1024 * 1024

/**
 * Any parse error gives false, as does a missing host. The host is matched against allowedHosts
 * ignoring case.
 */
fun isTrustedApkUrl(url: String, allowedHosts: Set<String>): Boolean = runCatching {
    val uri = URI(url)
    uri.scheme == "https" && uri.userInfo == null &&
        uri.host?.lowercase(Locale.ROOT)?.let { host -> allowedHosts.any { it.equals(host, ignoreCase = true) } } == true
}.getOrDefault(false)

// A redirect must stay on the same host, except GitHub release downloads served from githubusercontent.com.
private fun isAllowedApkRedirect(original: String, redirected: String): Boolean = runCatching {
    val from = URI(original)
    val to = URI(redirected)
    if (to.scheme != "https" || to.userInfo != null) return@runCatching false
    // For example, github.com redirecting to objects.githubusercontent.com passes. Any exception
    // during the check counts as a rejection.
    from.host.equals(to.host, ignoreCase = true) ||
        (from.host.equals("github.com", ignoreCase = true) &&
            to.host.endsWith(".githubusercontent.com", ignoreCase = true))
}.getOrDefault(false)

fun sha256File(file: File): String = FileInputStream(file).use { input ->
    val digest = MessageDigest.getInstance("SHA-256")
    val buffer = ByteArray(64 * 1024)
    while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        digest.update(buffer, 0, read)
    }
    // Masking with 0xff turns negative bytes into 0..255, so each byte gives exactly two digits
    // and the result is 64 characters.
    digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
}

suspend fun downloadVerifiedApk(
    context: Context,
    spec: ApkVerificationSpec,
    output: File,
    onProgress: (Int) -> Unit = {},
): File = withContext(Dispatchers.IO) {
    // The spec is checked before any network connection is opened.
    require(isTrustedApkUrl(spec.url, spec.allowedHosts)) { "APK 下載網址不是受信任的 HTTPS 主機" }
    require(spec.sha256.matches(Regex("[0-9a-fA-F]{64}"))) { "APK SHA-256 格式無效" }
    require(spec.packageName.isNotBlank()) { "APK 套件名稱不可空白" }
    spec.expectedSize?.let { require(it in 1..MAX_VERIFIED_APK_BYTES) { "APK 大小不符" } }
    val connection = (URL(spec.url).openConnection() as HttpURLConnection).apply {
        connectTimeout = 15_000
        readTimeout = 30_000
        instanceFollowRedirects = true
        setRequestProperty("User-Agent", "HomeKaraoke/1.4.16")
    }
    // Download into a temporary file that only replaces the output once fully verified.
    val partial = File(output.parentFile ?: context.cacheDir, "${output.name}.part")
    try {
        // Reading responseCode is what sends the request and follows redirects.
        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
            throw IllegalArgumentException("APK 下載失敗（HTTP ${connection.responseCode}）")
        }
        // At this point connection.url holds the address reached after any redirects.
        require(isAllowedApkRedirect(spec.url, connection.url.toString())) {
            "APK 下載被導向未受信任的主機"
        }
        val declaredLength = connection.contentLengthLong
        // The first available of these is used: the spec size, then a positive Content-Length,
        // then the cap. With neither size known, the limit is 83,886,080 bytes.
        val expectedLength = spec.expectedSize ?: declaredLength.takeIf { it > 0L } ?: MAX_VERIFIED_APK_BYTES
        require(expectedLength in 1..MAX_VERIFIED_APK_BYTES) { "APK 大小超過安全上限" }
        output.parentFile?.mkdirs()
        val digest = MessageDigest.getInstance("SHA-256")
        var total = 0L
        var lastPercent = -1
        connection.inputStream.use { input ->
            FileOutputStream(partial).use { fileOutput ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    total += read
                    // This is checked before the write, so an oversized body stops without writing
                    // the chunk that went over.
                    require(total <= expectedLength && total <= MAX_VERIFIED_APK_BYTES) { "APK 大小超過預期" }
                    fileOutput.write(buffer, 0, read)
                    digest.update(buffer, 0, read)
                    // Capped at 99 so that 100 is reported only after verification. For example,
                    // 40 MiB of 80 MiB gives 50.
                    val percent = if (expectedLength > 0L) {
                        ((total * 100) / expectedLength).toInt().coerceIn(0, 99)
                    } else 0
                    // Reporting only on change limits onProgress to about one main-thread call per
                    // percent.
                    if (percent != lastPercent) {
                        lastPercent = percent
                        withContext(Dispatchers.Main) { onProgress(percent) }
                    }
                }
            }
        }
        // A server length or spec size that is unknown is skipped, but an empty body always fails.
        val sizeMatches = total > 0L &&
            (spec.expectedSize == null || total == spec.expectedSize) &&
            (declaredLength <= 0L || total == declaredLength)
        require(sizeMatches) { "APK 下載未完整" }
        val actualSha = digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
        require(actualSha.equals(spec.sha256, ignoreCase = true)) { "APK SHA-256 驗證失敗" }
        // A null result means the file could not be parsed as a package.
        val packageInfo = context.packageManager.getPackageArchiveInfo(partial.absolutePath, 0)
            ?: throw IllegalStateException("APK 格式無效")
        require(packageInfo.packageName == spec.packageName) { "APK 套件名稱不符" }
        spec.versionName?.let { require(packageInfo.versionName == it) { "APK 版本名稱不符" } }
        spec.versionCode?.let { require(packageInfo.longVersionCode == it) { "APK 版本編號不符" } }
        // Any existing output is removed first so the rename can take its place.
        if (output.exists() && !output.delete()) throw IllegalStateException("無法更新暫存 APK")
        require(partial.renameTo(output)) { "無法保存已驗證的 APK" }
        withContext(Dispatchers.Main) { onProgress(100) }
        output
    } finally {
        connection.disconnect()
        // After a successful rename the part file no longer exists, so this only removes leftovers
        // from failed attempts.
        partial.delete()
    }
}
