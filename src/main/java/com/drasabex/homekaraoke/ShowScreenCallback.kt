/*
 * Binds show to the status and screen states, making it a (KaraokeScreen) -> Unit that navigation
 * buttons can call directly.
 */
package com.drasabex.homekaraoke

import androidx.compose.runtime.MutableState

/**
 * Holds the status and screen states; callers supply only the target screen.
 */
internal class ShowScreenCallback(
    private val statusMessage: MutableState<String>,
    private val screen: MutableState<KaraokeScreen>
) : (KaraokeScreen) -> Unit {
    override fun invoke(target: KaraokeScreen) {
        show(statusMessage, screen, target)
    }
}
