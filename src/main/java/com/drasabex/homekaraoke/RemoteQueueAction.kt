/*
 * Queue edits a remote can request; moves travel as up and down.
 */
package com.drasabex.homekaraoke

enum class RemoteQueueAction(val wire: String) {
    REMOVE("remove"),
    MOVE_UP("up"),
    MOVE_DOWN("down"),
}
