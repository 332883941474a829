/*
 * Lazily creates one server per process, with a volatile fast path and a locked second check,
 * bound to the application context.
 */
package com.drasabex.homekaraoke

import android.content.Context

object PhoneRemoteServerRuntime {
    @Volatile
    private var shared: PhoneRemoteServer? = null

    fun get(context: Context): PhoneRemoteServer {
        shared?.let { return it }
        return synchronized(this) {
            shared ?: PhoneRemoteServer(context.applicationContext).also { shared = it }
        }
    }
}
