/*
 * Outcome of a content sync as one of four variants; Applied, Incompatible and Unchanged may also
 * carry an app update.
 */
package com.drasabex.homekaraoke

sealed class ContentSyncResult {
    data class Applied(
        val snapshot: RankingSnapshot,
        val appUpdate: AppUpdateRelease? = null
    ) : ContentSyncResult()
    /**
     * Carries no snapshot, unlike Applied and Unchanged.
     */
    data class Incompatible(
        val requiredAppVersionCode: Int,
        val appUpdate: AppUpdateRelease? = null
    ) : ContentSyncResult()
    data class Unchanged(
        val snapshot: RankingSnapshot,
        val appUpdate: AppUpdateRelease? = null
    ) : ContentSyncResult()
    /**
     * Carries neither a snapshot nor an update, only a free-text reason.
     */
    data class Failed(
        val reason: String
    ) : ContentSyncResult()
}
