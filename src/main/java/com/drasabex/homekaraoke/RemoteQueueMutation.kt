/*
 * Pairs one queue action with the videoId of its target entry.
 */
package com.drasabex.homekaraoke

data class RemoteQueueMutation(
    val videoId: String,
    val action: RemoteQueueAction,
)
