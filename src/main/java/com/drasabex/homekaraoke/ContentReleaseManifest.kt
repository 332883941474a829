/*
 * Immutable description of one content release: catalog location and digest, minimum app version
 * and optional rollback version.
 */
package com.drasabex.homekaraoke

/**
 * Every field after rollbackContentVersion defaults to null, so a manifest can leave out all
 * app-update details.
 */
data class ContentReleaseManifest(
    val schemaVersion: Int,
    val contentVersion: String,
    val minAppVersionCode: Int,
    val catalogUrl: String,
    val catalogSha256: String,
    val rollbackContentVersion: String?,
    val latestAppVersionCode: Int? = null,
    val latestAppVersionName: String? = null,
    val apkUrl: String? = null,
    val apkSha256: String? = null,
    val releaseNotes: String? = null
)
