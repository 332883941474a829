/*
 * Immutable description of one app release: version, APK location, SHA-256 digest and optional
 * notes.
 */
package com.drasabex.homekaraoke

data class AppUpdateRelease(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val apkSha256: String,
    val releaseNotes: String?
)
