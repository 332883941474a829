/*
 * Binds showStatus to the message and tick states, making it a (String) -> Unit that screens such
 * as SearchScreen take as showStatus.
 */
package com.drasabex.homekaraoke

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Holds both status states so callers pass only the message to showStatus.
 */
internal class ShowStatusCallback(
    private val statusMessage: MutableState<String>,
    private val statusTick: MutableIntState
) : (String) -> Unit {
    override fun invoke(message: String) {
        showStatus(statusMessage, statusTick, message)
    }
}
