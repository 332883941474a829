/*
 * Wraps refreshPhoneRemote as a no-argument callable bound to one server and its URL state holder.
 */
package com.drasabex.homekaraoke

import androidx.compose.runtime.MutableState

internal class RefreshPhoneRemoteAction(
    private val phoneRemoteServer: PhoneRemoteServer,
    private val phoneRemoteUrl: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        refreshPhoneRemote(phoneRemoteServer, phoneRemoteUrl)
    }
}
