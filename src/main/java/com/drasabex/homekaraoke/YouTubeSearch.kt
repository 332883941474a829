/*
 * Searches YouTube on the IO dispatcher, turns the reply into Songs and words search failures for
 * the screen. searchYouTube sends the URL-encoded query and the key from resources. A non-200
 * status becomes YouTubeSearchException with the HTTP code, the API's first error reason and its
 * message. youTubeSearchFailureMessage reads those fields to pick the text.
 */
package com.drasabex.homekaraoke

import android.content.Context
import android.text.Html
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

private const val YOUTUBE_SEARCH_URL = "https://www.googleapis.com/youtube/v3/search"

/**
 * YouTube Data API v3 search for videos; a non-200 answer throws YouTubeSearchException with the
 * API's reason.
 */
internal suspend fun searchYouTube(context: Context, query: String, maxResults: Int = 20): List<Song> =
    withContext(Dispatchers.IO) {
        val key = context.getString(R.string.youtube_api_key)
        val url = "$YOUTUBE_SEARCH_URL?part=snippet&type=video&maxResults=$maxResults" +
            "&q=${URLEncoder.encode(query, "UTF-8")}&key=${URLEncoder.encode(key, "UTF-8")}"
        // Connecting is capped at 8 s and reading at 10 s. A timeout throws an IOException that is
        // not a YouTubeSearchException, so the generic network message is shown.
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8_000
            readTimeout = 10_000
            setRequestProperty("Accept", "application/json")
        }
        try {
            val code = connection.responseCode
            if (code != HttpURLConnection.HTTP_OK) {
                // An unreadable or non-JSON error body gives null here. The reason is then empty
                // and the message is HTTP plus the code, for example HTTP 503.
                val error = runCatching {
                    JSONObject(connection.errorStream.bufferedReader().use { it.readText() }).getJSONObject("error")
                }.getOrNull()
                val reason = error?.optJSONArray("errors")?.optJSONObject(0)?.optString("reason").orEmpty()
                throw YouTubeSearchException(code, reason, error?.optString("message")?.ifBlank { null } ?: "HTTP $code")
            }
            val items = JSONObject(connection.inputStream.bufferedReader().use { it.readText() }).optJSONArray("items")
            // Without items the size is 0, so the lambda and items!! are never reached.
            List(items?.length() ?: 0) { items!!.getJSONObject(it) }.mapNotNull { item ->
                val videoId = item.optJSONObject("id")?.optString("videoId").orEmpty()
                val snippet = item.optJSONObject("snippet") ?: return@mapNotNull null
                if (videoId.isBlank()) return@mapNotNull null
                Song(videoId, unescapeHtml(snippet.optString("title")), unescapeHtml(snippet.optString("channelTitle")))
            }
        } finally {
            connection.disconnect()
        }
    }

private fun unescapeHtml(text: String): String = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY).toString()

/**
 * The screen's message for a failed search: quota or a refused key apart from other failures.
 */
internal fun youTubeSearchFailureMessage(error: Exception): String = when {
    error !is YouTubeSearchException -> "搜尋失敗，請確認網路後再試"
    error.reason == "quotaExceeded" || error.reason == "dailyLimitExceeded" -> "今日搜尋次數已用完，請明天再試或改用歌號點歌"
    // && binds tighter than ||. A 400 needs the reason keyInvalid, while any 403 not already
    // caught as quota counts as a refused key, showing HTTP 403 when the reason is blank.
    error.httpCode == 400 && error.reason == "keyInvalid" || error.httpCode == 403 -> "YouTube 搜尋金鑰無效或被拒絕（${error.reason.ifBlank { "HTTP ${error.httpCode}" }}），請洽維護者"
    else -> "搜尋失敗（HTTP ${error.httpCode}${if (error.reason.isBlank()) "" else "，${error.reason}"}）：${error.message}"
}
