/*
 * Fetches a release manifest and a ranking catalog over HTTPS, checks both, and stores the catalog
 * as the current ranking snapshot. syncRankingContent drives the flow: readHttps downloads the
 * manifest, parseContentReleaseManifest validates it, and the catalog is downloaded only when its
 * version or digest differs from the snapshot. The catalog bytes must match the manifest's SHA-256
 * from sha256Hex before parseContentCatalog reads them, and only then is the snapshot saved.
 * encodeContentCatalog writes the same JSON shape that parseContentCatalog reads.
 */
package com.drasabex.homekaraoke

import android.content.Context
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Both the manifest and the catalog must declare exactly this schemaVersion, or parsing fails.
 */
internal const val CONTENT_SCHEMA_VERSION = 1

/**
 * Returns Incompatible when the app is too old (minAppVersionCode 5 with appVersionCode 4),
 * Unchanged when version and digest match, and Applied after saving; every thrown error becomes
 * Failed.
 */
internal suspend fun syncRankingContent(
    context: Context,
    manifestUrl: String,
    currentSnapshot: RankingSnapshot?,
    appVersionCode: Int,
): ContentSyncResult = withContext(Dispatchers.IO) {
    // Network errors, JSON errors and failed require checks all end up in the getOrElse branch
    // below, which uses the exception message.
    runCatching {
        val manifest = parseContentReleaseManifest(readHttps(manifestUrl).toString(Charsets.UTF_8))
        if (manifest.minAppVersionCode > appVersionCode) {
            return@runCatching ContentSyncResult.Incompatible(manifest.minAppVersionCode, manifest.appUpdateRelease())
        }
        // A null snapshot fails the first comparison, so the second line can read currentSnapshot
        // without a null check.
        if (currentSnapshot?.contentVersion == manifest.contentVersion &&
            currentSnapshot.catalogSha256.equals(manifest.catalogSha256, ignoreCase = true)
        ) {
            return@runCatching ContentSyncResult.Unchanged(currentSnapshot, manifest.appUpdateRelease())
        }
        // The catalog is downloaded only when the content differs, so an unchanged release costs a
        // single manifest request.
        val catalogBytes = readHttps(manifest.catalogUrl)
        val catalogDigest = sha256Hex(catalogBytes)
        // The digest is checked before parsing, so bytes that fail the check never reach the
        // parser or storage.
        require(catalogDigest.equals(manifest.catalogSha256, ignoreCase = true)) { "Catalog SHA-256 驗證失敗" }
        // The stored digest is the one computed here, and updatedAt is taken from the device
        // clock.
        val snapshot = RankingSnapshot(
            parseContentCatalog(catalogBytes.toString(Charsets.UTF_8), manifest),
            System.currentTimeMillis(),
            manifest.contentVersion,
            catalogDigest,
        )
        // Saving happens only after every check has passed, so a failure at any earlier step never
        // calls saveRankingSnapshot.
        saveRankingSnapshot(
            context,
            snapshot.rankings,
            snapshot.updatedAt,
            snapshot.contentVersion,
            snapshot.catalogSha256,
        )
        ContentSyncResult.Applied(snapshot, manifest.appUpdateRelease())
    }.getOrElse { error ->
        ContentSyncResult.Failed(error.message ?: "內容同步失敗")
    }
}

/**
 * Missing integer fields default to -1 so they fail the range checks. Blank optional strings
 * become null, and a latestAppVersionCode below 1 becomes null.
 */
internal fun parseContentReleaseManifest(raw: String): ContentReleaseManifest =
    JSONObject(raw).run {
        ContentReleaseManifest(
            schemaVersion = optInt("schemaVersion", -1),
            contentVersion = optString("contentVersion").trim(),
            minAppVersionCode = optInt("minAppVersionCode", -1),
            catalogUrl = optString("catalogUrl").trim(),
            catalogSha256 = optString("catalogSha256").trim().lowercase(Locale.ROOT),
            rollbackContentVersion = optString("rollbackContentVersion").trim().ifEmpty { null },
            latestAppVersionCode = optInt("latestAppVersionCode", -1).takeIf { it >= 1 },
            latestAppVersionName = optString("latestAppVersionName").trim().ifEmpty { null },
            apkUrl = optString("apkUrl").trim().ifEmpty { null },
            apkSha256 = optString("apkSha256").trim().lowercase(Locale.ROOT).ifEmpty { null },
            releaseNotes = optString("releaseNotes").trim().ifEmpty { null },
        ).also { manifest ->
            require(manifest.schemaVersion == CONTENT_SCHEMA_VERSION) { "不支援的內容格式版本" }
            require(manifest.contentVersion.isNotBlank()) { "內容版本不可為空白" }
            require(manifest.minAppVersionCode >= 1) { "最低 App 版號無效" }
            require(manifest.catalogUrl.startsWith("https://")) { "Catalog 必須使用 HTTPS" }
            // The hash was lowercased during parsing, so uppercase hex in the manifest still
            // passes this check.
            require(manifest.catalogSha256.matches(Regex("[0-9a-f]{64}"))) { "Catalog SHA-256 無效" }
            // The APK fields are required only when a latest app version is announced.
            if (manifest.latestAppVersionCode != null) {
                require(manifest.latestAppVersionName?.isNotBlank() == true) { "APK 版本名稱不可為空白" }
                require(manifest.apkUrl?.startsWith("https://") == true) { "APK 必須使用 HTTPS" }
                require(manifest.apkSha256?.matches(Regex("[0-9a-f]{64}")) == true) { "APK SHA-256 無效" }
            }
        }
    }

/**
 * Every category must be present with 1 to 100 songs. Ranks must run 1..n in array order, so the
 * third item needs rank 3.
 */
internal fun parseContentCatalog(
    raw: String,
    manifest: ContentReleaseManifest,
): Map<RankingCategory, List<RankingSong>> {
    val root = JSONObject(raw)
    require(root.optInt("schemaVersion", -1) == CONTENT_SCHEMA_VERSION) { "Catalog 格式版本不符" }
    require(root.optString("contentVersion") == manifest.contentVersion) { "Catalog 內容版本不符" }
    val rankingsJson = root.optJSONObject("rankings") ?: error("Catalog 缺少 rankings")
    val rankings = linkedMapOf<RankingCategory, List<RankingSong>>()
    // This set lives outside the category loop, so song codes must be unique across all
    // categories.
    val songCodes = mutableSetOf<String>()
    RankingCategory.entries.forEach { category ->
        val items = rankingsJson.optJSONArray(category.name) ?: error("Catalog 缺少 ${category.name}")
        require(items.length() in 1..100) { "${category.name} 必須有 1 到 100 首歌曲" }
        val songs = List(items.length()) { index ->
            val item = items.optJSONObject(index) ?: error("${category.name} 第 ${index + 1} 首格式無效")
            val rank = item.optInt("rank", -1)
            val title = item.optString("title").trim()
            val artist = item.optString("artist").trim()
            // A text value of "null" counts as missing, like an empty field, which matches
            // encodeContentCatalog writing JSONObject.NULL for absent values.
            val videoIdText = item.optString("videoId").trim().takeUnless { it.isEmpty() || it == "null" }
            // The fallback key joins the category name and rank with a hyphen.
            val videoId = videoIdText ?: fixedVideoIds["${category.name}-$rank"]
            val codeInput = item.optString("songCode").trim().takeUnless { it.isEmpty() || it == "null" }
            val songCode = if (codeInput != null) {
                normalizeSongCode(codeInput) ?: error("${category.name} 第 ${index + 1} 首編號格式無效")
            } else {
                fixedSongCode(category, rank)
            }
            require(rank == index + 1) { "${category.name} 排名必須連續" }
            require(title.isNotBlank()) { "${category.name} 歌名不可為空白" }
            require(artist.isNotBlank()) { "${category.name} 歌手不可為空白" }
            // The first digit of the code must equal the category's codePrefix.
            require(songCode.first().digitToInt() == category.codePrefix) { "${category.name} 編號分類不符" }
            require(songCodes.add(songCode)) { "歌曲編號重複：$songCode" }
            RankingSong(category, rank, title, artist, videoId, songCode)
        }
        // Songs without a video id are compared by lower-cased title and artist.
        require(songs.map { song -> song.videoId ?: "${song.title.lowercase(Locale.ROOT)}\u0000${song.artist.lowercase(Locale.ROOT)}" }.toSet().size == songs.size) {
            "${category.name} 有重複歌曲"
        }
        rankings[category] = songs
    }
    return rankings
}

/**
 * getValue throws if any category is missing from rankings. The output is indented with two
 * spaces.
 */
internal fun encodeContentCatalog(
    rankings: Map<RankingCategory, List<RankingSong>>,
    contentVersion: String,
    publishedAt: String,
): String = JSONObject().apply {
    put("schemaVersion", CONTENT_SCHEMA_VERSION)
    put("contentVersion", contentVersion)
    put("publishedAt", publishedAt)
    put("rankings", JSONObject().apply {
        RankingCategory.entries.forEach { category ->
            put(category.name, JSONArray().apply {
                rankings.getValue(category).forEach { song ->
                    put(JSONObject().apply {
                        put("rank", song.rank)
                        put("title", song.title)
                        put("artist", song.artist)
                        put("videoId", song.videoId ?: JSONObject.NULL)
                        put("songCode", song.songCode ?: JSONObject.NULL)
                    })
                }
            })
        }
    })
}.toString(2)

/**
 * Each byte becomes two lowercase hex digits, giving the 64-character form the manifest check
 * expects.
 */
internal fun sha256Hex(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256")
    .digest(bytes).joinToString("") { "%02x".format(it) }

/**
 * Downloads one URL with a GET request and returns the whole body. The connection is disconnected
 * in every case.
 */
internal fun readHttps(url: String): ByteArray {
    val connection = URL(url).openConnection() as? HttpURLConnection ?: error("內容端點無效")
    return try {
        // The scheme is checked before any request is sent. Reading responseCode below is what
        // actually makes the request.
        require(connection.url.protocol.equals("https", ignoreCase = true)) { "內容端點必須使用 HTTPS" }
        connection.connectTimeout = 4_000
        connection.readTimeout = 6_000
        connection.requestMethod = "GET"
        connection.setRequestProperty("Accept", "application/json")
        connection.useCaches = false
        // Any status outside 2xx is raised as an error that carries the status code.
        require(connection.responseCode in 200..299) { "內容端點回應 ${connection.responseCode}" }
        val output = ByteArrayOutputStream()
        connection.inputStream.use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            var total = 0
            while (true) {
                val read = input.read(buffer).takeIf { it >= 0 } ?: break
                total += read
                // The limit is 2,097,152 bytes and is checked before each write, so a read that
                // brings the total to 2,097,153 throws.
                require(total <= 2 * 1024 * 1024) { "內容檔案過大" }
                output.write(buffer, 0, read)
            }
        }
        output.toByteArray()
    } finally {
        connection.disconnect()
    }
}
