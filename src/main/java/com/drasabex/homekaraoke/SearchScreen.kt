/*
 * Draws the search screen: a query field, text and voice search buttons, one status line and a row
 * of actions per result. Voice recognition runs through an activity-result launcher, which passes
 * the recognised phrases to onVoiceResults, or null when cancelled. pairMode decides the title and
 * the row actions. In a pair search each result offers only a choose button for onChooseVersion;
 * otherwise it offers play, enqueue and favourite.
 */
package com.drasabex.homekaraoke

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

@Composable
internal fun SearchScreen(
    queryState: TextFieldState,
    searchLoading: Boolean,
    lastSearchedQuery: String,
    searchResults: List<Song>,
    searchNotice: String,
    pairMode: String,
    onSearch: (String) -> Unit,
    onVoiceResults: (List<String>?) -> Unit,
    showStatus: (String) -> Unit,
    isFavourite: (Song) -> Boolean,
    onPlay: (Song) -> Unit,
    onEnqueue: (Song) -> Unit,
    onToggleFavourite: (Song) -> Unit,
    onChooseVersion: (Song) -> Unit,
) {
    val context = LocalContext.current
    // remember computes the notice once per entry into composition, so switching input method
    // while this screen stays shown does not clear it.
    val inputNotice = remember { chineseInputMethodNotice(context) }
    val voice = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val results = if (result.resultCode == Activity.RESULT_OK) {
            // A missing extra also yields null, which reaches onVoiceResults the same way as a
            // cancelled recognition.
            result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
        } else null
        onVoiceResults(results)
    }
    KaraokeColumn(
        when (pairMode) {
            "original-pair" -> "選擇原唱版本"
            "accompaniment-pair" -> "選擇伴唱版本"
            else -> "搜尋歌曲"
        },
    ) {
        inputNotice?.let {
            Text(it, color = Color(0xFFF0C84B), fontSize = 19.sp)
            KaraokeButton("切換輸入法") { showInputMethodPicker(context) }
        }
        KaraokeTextField(queryState, KeyboardType.Text)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            KaraokeButton("搜尋") { onSearch(queryState.text.toString()) }
            KaraokeButton("語音搜尋") {
                val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-TW")
                    .putExtra(RecognizerIntent.EXTRA_PROMPT, "請說歌名或歌手")
                // launch throws ActivityNotFoundException when no app handles speech recognition.
                // runCatching turns that into a status message instead of a crash.
                runCatching { voice.launch(intent) }.onFailure { showStatus("此盒子沒有語音辨識，請改用文字搜尋") }
            }
        }
        when {
            // The first match wins: loading beats the notice, which beats the results caption.
            // With all three empty, no line is shown.
            searchLoading -> SongLine("搜尋中…")
            searchNotice.isNotEmpty() -> SongLine(searchNotice)
            lastSearchedQuery.isNotEmpty() -> SongLine("「$lastSearchedQuery」的搜尋結果")
        }
        // While loading, earlier results stay hidden instead of showing under the loading line.
        if (searchLoading) return@KaraokeColumn
        searchResults.forEach { song ->
            SongLine("${song.title} － ${song.artist}")
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Both pair modes from searchMode count as pair searches here; only normal shows
                // the play, enqueue and favourite buttons.
                if (pairMode != "normal") {
                    KaraokeButton("選這支") { onChooseVersion(song) }
                } else {
                    KaraokeButton("播放") { onPlay(song) }
                    KaraokeButton("加入佇列") { onEnqueue(song) }
                    KaraokeButton(if (isFavourite(song)) "取消收藏" else "收藏") { onToggleFavourite(song) }
                }
            }
        }
    }
}
