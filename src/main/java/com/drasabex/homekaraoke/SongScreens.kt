/*
 * Holds the shared building blocks and the simpler screens of the TV interface. KaraokeColumn
 * gives each screen a title and a scrollable, focus-grouped column that takes remote focus when it
 * first appears; KaraokeButton, SongLine and KaraokeTextField fix the common styling. Screens only
 * draw what they are passed and report choices through callbacks, so every state change happens in
 * the caller. Ranking entries are converted with rankingSongAsPlaylistSong before being played,
 * queued or favourited, and entries with no fixed video offer only search or removal.
 */
package com.drasabex.homekaraoke

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.Text

@Composable
internal fun KaraokeColumn(title: String, content: @Composable ColumnScope.() -> Unit) {
    // The remote's focus starts on the screen's first button.
    val focus = remember { FocusRequester() }
    // LaunchedEffect(Unit) runs once per entry into composition. runCatching absorbs the
    // IllegalStateException that requestFocus throws when the requester is not attached or nothing
    // can take focus.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    // The requester sits on the focus group around all content, so the request lands inside the
    // column; verticalScroll lets screens with long lists scroll.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .focusRequester(focus)
            .focusGroup()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(title, color = Color.White, fontSize = 30.sp)
        // content runs after the title, so a screen that returns early from it, as
        // SongDetailScreen does, still shows its title.
        content()
    }
}

@Composable
internal fun KaraokeButton(label: String, onClick: () -> Unit) {
    Button(onClick = onClick) {
        Text(label, fontSize = 20.sp)
    }
}

@Composable
internal fun SongLine(text: String) {
    Text(text, color = Color.White, fontSize = 21.sp)
}

@Composable
internal fun KaraokeTextField(state: androidx.compose.foundation.text.input.TextFieldState, keyboardType: KeyboardType) {
    // This is a state-based field: the text lives in the caller's TextFieldState, which buttons
    // read with text.toString() when clicked, so no onValueChange is needed.
    BasicTextField(
        state = state,
        modifier = Modifier
            .width(480.dp)
            .border(2.dp, Color(0xFFF0C84B))
            .padding(12.dp),
        textStyle = TextStyle(color = Color.White, fontSize = 24.sp),
        cursorBrush = SolidColor(Color.White),
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
    )
}

@Composable
internal fun QuickPicksScreen(onPick: (QuickPick) -> Unit) {
    KaraokeColumn("快速點歌") {
        // Draws one button per entry of quickPicks, in list order.
        quickPicks.forEach { pick ->
            KaraokeButton("${pick.title} － ${pick.artist}") { onPick(pick) }
        }
    }
}

@Composable
internal fun RankingsScreen(onCategory: (RankingCategory) -> Unit) {
    KaraokeColumn("排行榜") {
        RankingCategory.entries.forEach { category ->
            KaraokeButton(category.label) { onCategory(category) }
        }
    }
}

@Composable
internal fun RankingDetailScreen(category: RankingCategory, songs: List<RankingSong>, onOpen: (RankingSong) -> Unit) {
    KaraokeColumn("${category.label}排行榜") {
        // rank is printed as stored, not taken from list position, and a null songCode shows a
        // dash.
        songs.forEach { song ->
            KaraokeButton("${song.rank}. ${song.title} － ${song.artist}　歌號 ${song.songCode ?: "—"}") { onOpen(song) }
        }
    }
}

@Composable
internal fun SongDetailScreen(
    song: RankingSong?,
    isFavourite: (Song) -> Boolean,
    onPlay: (Song) -> Unit,
    onEnqueue: (Song) -> Unit,
    onToggleFavourite: (Song) -> Unit,
    onSearch: (RankingSong) -> Unit,
) {
    KaraokeColumn(song?.title ?: "尚未選擇歌曲") {
        // With no song selected, only the fallback title is drawn.
        if (song == null) return@KaraokeColumn
        // The song is converted once, so play, enqueue, favourite and isFavourite all see the same
        // Song.
        val asSong = rankingSongAsPlaylistSong(song)
        SongLine("歌手：${song.artist}")
        SongLine("分類：${song.category.label}　歌號：${song.songCode ?: "—"}")
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // A song without a fixed video is searched for instead of played or queued as it is.
            if (isSyntheticRankingSong(asSong)) {
                KaraokeButton("搜尋伴唱影片") { onSearch(song) }
            } else {
                KaraokeButton("立即播放") { onPlay(asSong) }
                KaraokeButton("加入佇列") { onEnqueue(asSong) }
            }
            // The favourite button shows in both branches, so a song without a video can still be
            // kept; PlaylistScreen then offers it only removal.
            KaraokeButton(if (isFavourite(asSong)) "從我的歌單移除" else "加入我的歌單") { onToggleFavourite(asSong) }
        }
    }
}

@Composable
internal fun NumberInputScreen(
    catalog: Map<RankingCategory, List<RankingSong>>,
    onOpen: (RankingSong) -> Unit,
    showStatus: (String) -> Unit,
) {
    val codeState = rememberTextFieldState()
    KaraokeColumn("輸入歌號") {
        SongLine("請輸入 4 位數歌號，例如 1001")
        KaraokeTextField(codeState, KeyboardType.Number)
        KaraokeButton("點歌") {
            val code = codeState.text.toString()
            val song = findRankingSongByCode(catalog, code)
            // The lookup runs first, but its result is used only after the blank and format checks
            // pass. For example, abc gets the format message even though song is also null.
            when {
                code.isBlank() -> showStatus("請先輸入歌號")
                normalizeSongCode(code) == null -> showStatus("歌號格式不對，請輸入 4 位數字")
                song == null -> showStatus("找不到歌號 ${code.trim()}")
                else -> onOpen(song)
            }
        }
    }
}

@Composable
internal fun NumberCatalogScreen(catalog: Map<RankingCategory, List<RankingSong>>, onOpen: (RankingSong) -> Unit) {
    KaraokeColumn("歌號目錄") {
        // Categories follow the map's own iteration order, each header followed by its songs.
        catalog.forEach { (category, songs) ->
            Text(category.label, color = Color(0xFFF0C84B), fontSize = 24.sp)
            songs.forEach { song ->
                KaraokeButton("${song.songCode}　${song.title} － ${song.artist}") { onOpen(song) }
            }
        }
    }
}

@Composable
internal fun HistoryScreen(history: List<Song>, onPlay: (Song) -> Unit) {
    KaraokeColumn("播放紀錄") {
        // An empty history shows one line, and the loop below draws nothing.
        if (history.isEmpty()) SongLine("還沒有播放過歌曲")
        history.forEach { song ->
            KaraokeButton("${song.title} － ${song.artist}") { onPlay(song) }
        }
    }
}

@Composable
internal fun PlaylistScreen(
    playlist: List<Song>,
    onPlay: (Song) -> Unit,
    onEnqueue: (Song) -> Unit,
    onRemove: (Song) -> Unit,
) {
    // This is plain remember, not rememberSaveable, so the chosen order returns to RECENT whenever
    // the screen leaves composition.
    var sort by remember { mutableStateOf(PlaylistSort.RECENT) }
    KaraokeColumn("我的歌單") {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            PlaylistSort.entries.forEach { option ->
                val label = when (option) {
                    PlaylistSort.RECENT -> "依加入順序"
                    PlaylistSort.TITLE -> "依歌名"
                    PlaylistSort.ARTIST -> "依歌手"
                }
                // The active order is marked with a check. Tapping sets sort, and the list below
                // re-sorts on recomposition.
                KaraokeButton(if (option == sort) "✓ $label" else label) { sort = option }
            }
        }
        if (playlist.isEmpty()) SongLine("還沒有收藏歌曲")
        // Actions receive the Song, not a position, so sorting never changes which entry onRemove
        // or onPlay acts on.
        sortPlaylist(playlist, sort).forEach { song ->
            SongLine("${song.title} － ${song.artist}")
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Synthetic ranking songs have no fixed video, so only removal is offered.
                if (!isSyntheticRankingSong(song)) {
                    KaraokeButton("播放") { onPlay(song) }
                    KaraokeButton("加入佇列") { onEnqueue(song) }
                }
                KaraokeButton("移除") { onRemove(song) }
            }
        }
    }
}

@Composable
internal fun QueueScreen(
    queue: List<Song>,
    awaitingResume: String?,
    onMove: (Song, Int) -> Unit,
    onRemove: (Song) -> Unit,
    onPlay: (Song) -> Unit,
    onPlayNext: () -> Unit,
) {
    KaraokeColumn("播放佇列") {
        // Play-next appears only when something is queued.
        if (queue.isEmpty()) SongLine("佇列是空的") else KaraokeButton("播放下一首", onPlayNext)
        queue.forEachIndexed { index, song ->
            val mark = if (song.videoId == awaitingResume) "（中斷，等待續播）" else ""
            SongLine("${index + 1}. ${song.title} － ${song.artist}$mark")
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                KaraokeButton("播放") { onPlay(song) }
                // onMove gets a step of -1 or +1; what happens at the ends of the queue is left to
                // onMove.
                KaraokeButton("上移") { onMove(song, -1) }
                KaraokeButton("下移") { onMove(song, 1) }
                KaraokeButton("移除") { onRemove(song) }
            }
        }
    }
}

@Composable
internal fun PhoneRemoteScreen(url: String, onRefresh: () -> Unit) {
    // Refreshes once each time the screen is opened.
    LaunchedEffect(Unit) { onRefresh() }
    KaraokeColumn("手機遙控") {
        // Only text starting with http gets a QR code; any other text is shown as a plain line.
        if (url.startsWith("http")) {
            // remember(url) rebuilds the bitmap only when the url changes, not on every
            // recomposition.
            val qr = remember(url) { createRemoteQrBitmap(url).asImageBitmap() }
            Image(bitmap = qr, contentDescription = "手機遙控 QR 碼", modifier = Modifier.size(320.dp))
            SongLine("手機連上同一個 Wi-Fi 後掃描 QR 碼，或開啟：")
        }
        SongLine(url)
        KaraokeButton("重新整理", onRefresh)
    }
}
