package com.drasabex.homekaraoke

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Same forwarding as ShowStatusCallback19: the message goes straight to showStatus.
 */
private class ShowStatusCallback6(
    private val statusMessage: MutableState<String>,
    private val statusTick: MutableIntState
) : (String) -> Unit {
    override fun invoke(message: String) {
        showStatus(statusMessage, statusTick, message)
    }
}
