/*
 * Finds a newer APK in the release manifest and offers it either as a result of a manual check or
 * as a notification that opens AppUpdateInstallerActivity. Both paths go through appUpdateRelease,
 * which gives a release only when every update field is present and valid. A shared-preferences
 * entry stores the last version code that was notified, so each release raises at most one
 * notification until resetAppUpdateNotificationCooldown clears it. scheduleAppUpdateCheck sets a
 * repeating alarm that broadcasts UPDATE_CHECK_ACTION to AppUpdateReceiver.
 */
package com.drasabex.homekaraoke

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs on the IO dispatcher; loadManifest can be replaced, for example in tests, and defaults to
 * readHttps.
 */
internal suspend fun checkForAppUpdate(
    manifestUrl: String,
    currentVersionCode: Int,
    loadManifest: (String) -> ByteArray = ::readHttps
): ManualAppUpdateResult = withContext(Dispatchers.IO) {
    try {
        val manifest = parseContentReleaseManifest(
            loadManifest(manifestUrl).toString(Charsets.UTF_8)
        )
        // A manifest that parses but has missing or invalid update fields gives Failed, not
        // Current.
        val release = manifest.appUpdateRelease() ?: return@withContext ManualAppUpdateResult.Failed("發布端尚未提供有效的 App 更新資訊")
        // The comparison is strict: with current 22, release 23 gives Available, while release 22
        // gives Current.
        if (release.versionCode > currentVersionCode) ManualAppUpdateResult.Available(release)
        else ManualAppUpdateResult.Current(release.versionName)
    } catch (error: Exception) {
        // Cancellation is rethrown so the coroutine still stops; any other exception becomes
        // Failed with its message, or the fallback text when the message is null.
        if (error is CancellationException) throw error
        ManualAppUpdateResult.Failed(error.message ?: "無法取得更新資訊")
    }
}

/**
 * Only the version, URL and hash go into the extras; releaseNotes is not passed to the installer.
 */
fun appUpdateInstallIntent(context: Context, release: AppUpdateRelease): Intent =
    Intent(context, AppUpdateInstallerActivity::class.java)
        .putExtra(UPDATE_EXTRA_VERSION_CODE, release.versionCode)
        .putExtra(UPDATE_EXTRA_VERSION_NAME, release.versionName)
        .putExtra(UPDATE_EXTRA_APK_URL, release.apkUrl)
        .putExtra(UPDATE_EXTRA_APK_SHA256, release.apkSha256)

const val UPDATE_EXTRA_VERSION_CODE = "update_version_code"
const val UPDATE_EXTRA_VERSION_NAME = "update_version_name"
const val UPDATE_EXTRA_APK_URL = "update_apk_url"
const val UPDATE_EXTRA_APK_SHA256 = "update_apk_sha256"

/**
 * Returns null when any of the four fields is missing, so a partial manifest never produces a
 * release.
 */
fun ContentReleaseManifest.appUpdateRelease(): AppUpdateRelease? {
    val versionCode = latestAppVersionCode ?: return null
    val versionName = latestAppVersionName ?: return null
    val apkUrl = this.apkUrl ?: return null
    val sha256 = apkSha256 ?: return null
    if (!isTrustedApkUrl(apkUrl, setOf("karaoke.example"))) return null
    // matches needs the whole string to fit, so the hash must be exactly 64 lowercase hex
    // characters; uppercase or longer hashes are rejected.
    if (!Regex("[0-9a-f]{64}").matches(sha256)) return null
    return AppUpdateRelease(versionCode, versionName, apkUrl, sha256, releaseNotes)
}

/**
 * With current 22, release 24 and last 24, this is false; with last 23 it is true.
 */
fun shouldNotifyAppUpdate(currentVersionCode: Int, releaseVersionCode: Int, lastNotifiedVersionCode: Int): Boolean =
    releaseVersionCode > currentVersionCode && releaseVersionCode > lastNotifiedVersionCode

fun appUpdateNotice(release: AppUpdateRelease): String =
    "有新版本 ${release.versionName} 可更新，請按「檢查更新」下載安裝"

fun resetAppUpdateNotificationCooldown(context: Context, versionCode: Int) {
    val preferences = context.getSharedPreferences(UPDATE_PREFS, Context.MODE_PRIVATE)
    // Clears the entry only when it still holds this version, so a later notified version is kept.
    if (preferences.getInt(LAST_NOTIFIED_VERSION_CODE, 0) == versionCode) {
        preferences.edit { remove(LAST_NOTIFIED_VERSION_CODE) }
    }
}

fun notifyAppUpdateIfNeeded(context: Context, release: AppUpdateRelease): Boolean {
    val preferences = context.getSharedPreferences(UPDATE_PREFS, Context.MODE_PRIVATE)
    // The default of 0 means no version has been notified yet.
    val last = preferences.getInt(LAST_NOTIFIED_VERSION_CODE, 0)
    if (!shouldNotifyAppUpdate(22, release.versionCode, last)) return false
    val manager = NotificationManagerCompat.from(context)
    // POST_NOTIFICATIONS is a runtime permission only from Android 13.
    val permissionGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    // Returns false without recording the version, so a later check tries again.
    if (!permissionGranted || !manager.areNotificationsEnabled()) return false
    val channel = NotificationChannel(UPDATE_CHANNEL_ID, "家庭點唱機更新", NotificationManager.IMPORTANCE_DEFAULT).apply {
        description = "家庭點唱機 APK 新版本通知"
    }
    // The channel must exist before notify on Android 8 and later.
    context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so tapping
    // the notification opens the newest release.
    val pending = PendingIntent.getActivity(context, UPDATE_NOTIFICATION_ID, appUpdateInstallIntent(context, release),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    val body = buildString {
        append("版本 ${release.versionName}（${release.versionCode}）可下載")
        release.releaseNotes?.takeIf(String::isNotBlank)?.let { append("\n").append(it) }
    }
    val notification = NotificationCompat.Builder(context, UPDATE_CHANNEL_ID)
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle("家庭點唱機有新版本")
        .setContentText("版本 ${release.versionName} 可下載")
        .setStyle(NotificationCompat.BigTextStyle().bigText(body))
        .setContentIntent(pending)
        .setAutoCancel(true)
        .setOnlyAlertOnce(true)
        .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        .build()
    manager.notify(UPDATE_NOTIFICATION_ID, notification)
    // Recorded only after notify, so an exception before this point leaves the version unrecorded.
    preferences.edit { putInt(LAST_NOTIFIED_VERSION_CODE, release.versionCode) }
    return true
}

fun scheduleAppUpdateCheck(context: Context) {
    val alarm = context.getSystemService(AlarmManager::class.java) ?: return
    val intent = Intent(context, AppUpdateReceiver::class.java).setAction(UPDATE_CHECK_ACTION)
    val pending = PendingIntent.getBroadcast(context, UPDATE_ALARM_REQUEST_CODE, intent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    // The first check comes about 15 minutes from now and repeats every six hours after that. RTC
    // does not wake a sleeping device. Reusing the same request code replaces an earlier alarm
    // instead of adding a second one.
    alarm.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + 15 * 60_000L,
        CHECK_INTERVAL_MILLIS, pending)
}

private const val UPDATE_PREFS = "app_update"
private const val LAST_NOTIFIED_VERSION_CODE = "last_notified_version_code"
private const val UPDATE_CHANNEL_ID = "app_updates"
private const val UPDATE_NOTIFICATION_ID = 2201
private const val UPDATE_ALARM_REQUEST_CODE = 2202
internal const val UPDATE_CHECK_ACTION = "com.drasabex.homekaraoke.CHECK_APP_UPDATE"
/**
 * 6 × 60 × 60 × 1000 = 21,600,000 ms.
 */
private const val CHECK_INTERVAL_MILLIS = 6 * 60 * 60 * 1000L
