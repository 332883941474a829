/*
 * Three possible results, each carrying one value: an available release, published version name,
 * or failure reason.
 */
package com.drasabex.homekaraoke

internal sealed class ManualAppUpdateResult {
  data class Available(val release: AppUpdateRelease) : ManualAppUpdateResult()

  data class Current(val publishedVersionName: String) : ManualAppUpdateResult()

  data class Failed(val reason: String) : ManualAppUpdateResult()
}
