/*
 * Holds the expected location, hash, package identity and optional version and size for one APK.
 */
package com.drasabex.homekaraoke

data class ApkVerificationSpec(
    val url: String,
    val sha256: String,
    val packageName: String,
    val versionName: String? = null,
    val versionCode: Long? = null,
    val expectedSize: Long? = null,
    val allowedHosts: Set<String> = setOf("karaoke.example"),
)
