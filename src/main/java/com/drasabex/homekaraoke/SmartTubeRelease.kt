/*
 * Holds validated release fields: version, URL, bare SHA-256 hex, size, package.
 */
package com.drasabex.homekaraoke

internal data class SmartTubeRelease(
    val version: String,
    val url: String,
    val sha256: String,
    val size: Long,
    val packageName: String
)
