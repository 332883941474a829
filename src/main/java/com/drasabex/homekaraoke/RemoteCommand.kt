/*
 * Lists the playback, seek, volume, version and audio-channel commands a remote can send, each
 * paired with its lowercase wire string. Every wire string is distinct, so a lookup by wire value
 * matches at most one constant.
 */
package com.drasabex.homekaraoke

enum class RemoteCommand(val wire: String) {
    NEXT("next"),
    PREVIOUS("previous"),
    PAUSE("pause"),
    PLAY("play"),
    REPLAY("replay"),
    SEEK_BACK("seek_back"),
    SEEK_FORWARD("seek_forward"),
    VOLUME_UP("volume_up"),
    VOLUME_DOWN("volume_down"),
    INSTRUMENTAL("instrumental"),
    SWITCH_VERSION("switch_version"),
    PLAY_ORIGINAL("play_original"),
    PLAY_ACCOMPANIMENT("play_accompaniment"),
    CHANNEL_STEREO("channel_stereo"),
    CHANNEL_LEFT("channel_left"),
    CHANNEL_RIGHT("channel_right"),
}
