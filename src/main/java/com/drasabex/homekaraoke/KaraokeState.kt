/*
 * Pure list helpers for played history and playlists, plus a fixed quick-pick list; none modifies
 * its input.
 */
package com.drasabex.homekaraoke

internal const val HISTORY_LIMIT = 50

internal val quickPicks =
    listOf(
        QuickPick("稻香", "周杰倫"),
        QuickPick("家後", "江蕙"),
        QuickPick("愛情限時批", "伍佰／萬芳"),
        QuickPick("愛拚才會贏", "葉啟田"),
        QuickPick("追追追", "黃妃"),
        QuickPick("鼓聲若響", "陳昇")
    )

/**
 * Puts the song first, drops its earlier copy by videoId, then keeps at most HISTORY_LIMIT
 * entries.
 */
internal fun recordPlayed(history: List<Song>, song: Song): List<Song> =
    (listOf(song) + history.filterNot { it.videoId == song.videoId }).take(HISTORY_LIMIT)

/**
 * Missing videoIds become ranking:-prefixed keys, which isSyntheticRankingSong detects.
 */
internal fun rankingSongAsPlaylistSong(song: RankingSong): Song =
    Song(videoId = song.videoId ?: "ranking:${song.key}", title = song.title, artist = song.artist)

internal fun isSyntheticRankingSong(song: Song): Boolean = song.videoId.startsWith("ranking:")

internal fun sortPlaylist(songs: List<Song>, sort: PlaylistSort): List<Song> =
    when (sort) {
      // RECENT keeps the given order.
      PlaylistSort.RECENT -> songs
      PlaylistSort.TITLE -> songs.sortedBy { it.title.lowercase() }
      PlaylistSort.ARTIST -> songs.sortedBy { it.artist.lowercase() }
    }
