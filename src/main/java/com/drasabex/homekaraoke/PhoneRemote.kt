/*
 * Provides the pieces of a phone remote reached over HTTP on the local network. Each parse
 * function turns a request method and target into a command, a search text, a version choice or a
 * queue edit. Each one returns null unless the path matches (and, for the POST ones, the method
 * does too) and the query's token equals the expected pairing token. All of them decode the query
 * through parseRemoteQuery. remotePageHtml builds the page that sends those requests, with the
 * same token built into it. openPhoneRemoteSocket opens the listening socket, findLocalIpv4 picks
 * an address to reach it at, and createRemoteQrBitmap draws a QR image of a given string.
 */
package com.drasabex.homekaraoke

import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Collections

/**
 * This is the fixed port that openPhoneRemoteSocket tries first. If it cannot be bound, a free
 * port is taken instead, so this value is not always the port actually listening.
 */
private const val PHONE_REMOTE_PORT = 45429

internal const val PHONE_REMOTE_PREFERENCES = "phone_remote"

internal const val PHONE_REMOTE_TOKEN_KEY = "pairing_token"

internal const val REMOTE_PAGE = "/"

/**
 * parseRemoteSearchQuery compares this against the decoded URI path. The page's search form
 * fetches the same literal path, so the two must change together.
 */
internal const val REMOTE_SEARCH = "/api/search"

/**
 * parseRemoteVersionSelection checks this path. The page posts here with a videoId when a row in
 * its version-picker dialog is chosen.
 */
internal const val REMOTE_VERSION = "/api/version"

/**
 * These are ARGB ints with full alpha. The literal 0xFF000000 is larger than Int.MAX_VALUE, so
 * Kotlin types it as a Long. toInt() keeps the low 32 bits, giving the negative Int that setPixel
 * expects.
 */
private const val BitmapColorBlack = 0xFF000000.toInt()

/**
 * 0xFFFFFFFF likewise becomes -1 as an Int, which is opaque white in ARGB_8888.
 */
private const val BitmapColorWhite = 0xFFFFFFFF.toInt()

/**
 * Accepts only a POST to /api/control whose token equals expectedToken, then returns the
 * RemoteCommand entry whose wire equals the action parameter. A missing or unknown action gives
 * null, and so does any exception from a malformed target or percent escape. The page's
 * data-action values (pause, next, channel_left and so on) are what arrive as action. For example,
 * POST "/api/control?action=next&token=abc" with expectedToken "abc" yields the entry whose wire
 * is "next", while the same target sent as GET yields null.
 */
internal fun parseRemoteCommand(
    method: String,
    target: String,
    expectedToken: String,
): RemoteCommand? = runCatching {
    // The request target holds only the path and query, so a dummy scheme and host are prefixed to
    // make an absolute URI. A target that URI rejects, such as one containing a raw space, throws,
    // and runCatching turns that into null.
    val requestUri = URI("http://localhost$target")
    // rawQuery keeps the percent escapes, so decoding happens exactly once, inside
    // parseRemoteQuery. A target with no '?' gives a null rawQuery and an empty map, so the token
    // check then fails.
    val query = parseRemoteQuery(requestUri.rawQuery)
    // runCatching is inline, so this return leaves parseRemoteCommand directly with its value. An
    // exception thrown while building the URI or the map is still caught. A missing token reads as
    // null, which never equals the non-null expectedToken.
    return if (
        method == "POST" &&
        requestUri.path == "/api/control" &&
        query["token"] == expectedToken
    ) {
        // find returns the first entry whose wire matches. An absent action is null and matches no
        // entry.
        RemoteCommand.entries.find { it.wire == query["action"] }
    } else {
        null
    }
}.getOrNull()

/**
 * Encodes value as a QR code at size by size pixels and copies each matrix cell into one pixel.
 * With the default 480 that is 230,400 setPixel calls. A WriterException from encode, for example
 * when value is too long for a QR code, is not caught here and reaches the caller.
 */
internal fun createRemoteQrBitmap(value: String, size: Int = 480): Bitmap {
    // The writer scales the symbol, including its quiet-zone margin, into the requested width and
    // height. That lets the loops below index the matrix with the same bounds as the bitmap.
    val matrix = QRCodeWriter().encode(value, BarcodeFormat.QR_CODE, size, size)
    // ARGB_8888 stores the full 32-bit colors defined above, alpha included.
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    // matrix[x, y] is true for a dark module. Each cell becomes opaque black or opaque white, so
    // no pixel is left transparent.
    for (x in 0 until size) {
        for (y in 0 until size) {
            bitmap.setPixel(
                x,
                y,
                if (matrix[x, y]) BitmapColorBlack else BitmapColorWhite,
            )
        }
    }
    return bitmap
}

/**
 * Returns the trimmed q parameter for a request to the search path with a matching token,
 * otherwise null. There is no method check, which fits the page's search, since it is a plain
 * fetch and so a GET. For example, "/api/search?q=%20Jay%20Chou%20&token=abc" with expectedToken
 * "abc" gives "Jay Chou".
 */
internal fun parseRemoteSearchQuery(requestTarget: String, expectedToken: String): String? {
    // Only building the URI is wrapped here, so a malformed target returns null before the path is
    // looked at.
    val requestUri = runCatching { URI("http://localhost$requestTarget") }.getOrNull() ?: return null
    // URI.path is the decoded path, so it is compared against the plain constant.
    if (requestUri.path != REMOTE_SEARCH) return null
    val query = parseRemoteQuery(requestUri.rawQuery)
    // The token must equal expectedToken before any search text is read. A missing token is null
    // and fails the check.
    if (query["token"] != expectedToken) return null
    // A q of only spaces or plus signs decodes to whitespace, trims to nothing and returns null.
    // So does a missing q, so the caller never gets blank search text.
    return query["q"]?.trim()?.takeIf { it.isNotEmpty() }
}

/**
 * Accepts only a POST to the version path with a matching token. It returns the trimmed videoId
 * when it is 1 to 128 characters long, and null in every other case, including any exception while
 * parsing. The page sends this when a row in its version-picker dialog is tapped, passing that
 * row's videoId.
 */
internal fun parseRemoteVersionSelection(
    method: String,
    requestTarget: String,
    expectedToken: String,
): String? = runCatching {
    // Like the other parsers, this prefixes a dummy scheme and host to the path-and-query target.
    // A target URI rejects makes runCatching return null.
    val requestUri = URI("http://localhost$requestTarget")
    val query = parseRemoteQuery(requestUri.rawQuery)
    // All three checks must pass. Failing any one of them, even with a valid videoId present,
    // returns null.
    if (
        method != "POST" ||
        requestUri.path != REMOTE_VERSION ||
        query["token"] != expectedToken
    ) {
        // runCatching is inline, so this return exits the whole function with null.
        return null
    }
    // The id is trimmed before the length check. "  abc  " becomes "abc", while an empty value or
    // one longer than 128 characters after trimming becomes null.
    return query["videoId"]
        ?.trim()
        ?.takeIf { it.isNotEmpty() && it.length <= 128 }
}.getOrNull()

/**
 * Accepts only a POST to /api/queue with a matching token. Both videoId and action are required.
 * videoId is trimmed and must be 1 to 128 characters, and action must equal the wire of some
 * RemoteQueueAction entry. The page sends up, down or remove here from each queue row's buttons.
 * For example, POST "/api/queue?videoId=abc&action=remove&token=t" with expectedToken "t" gives a
 * mutation for "abc" with the entry whose wire is "remove". An unknown action gives null.
 */
internal fun parseRemoteQueueMutation(
    method: String,
    requestTarget: String,
    expectedToken: String,
): RemoteQueueMutation? = runCatching {
    // The URI is built the same way as in the other parsers. An exception anywhere in this block
    // makes the result null.
    val requestUri = URI("http://localhost$requestTarget")
    val query = parseRemoteQuery(requestUri.rawQuery)
    // The method, path and token are checked before any parameter is read, so a wrong token never
    // reveals whether the rest was well formed.
    if (
        method != "POST" ||
        requestUri.path != "/api/queue" ||
        query["token"] != expectedToken
    ) {
        return null
    }
    // The elvis return leaves the function as soon as the id is missing, blank or over 128
    // characters, so a RemoteQueueMutation is never built with such an id.
    val videoId = query["videoId"]
        ?.trim()
        ?.takeIf { it.isNotEmpty() && it.length <= 128 }
        ?: return null
    // An absent action is null, matches no wire value and returns null.
    val action = RemoteQueueAction.entries.find { it.wire == query["action"] } ?: return null
    return RemoteQueueMutation(videoId, action)
}.getOrNull()

/**
 * Splits a raw query on '&', drops blank pieces and pieces without a key, URL-decodes key and
 * value separately, and collects them into a map. For example, "token=abc&&flag&q=a+b%20c" gives
 * {token=abc, q=a b c}. The empty piece is skipped and "flag" has no '='. A null or empty query
 * gives an empty map.
 */
internal fun parseRemoteQuery(rawQuery: String?): Map<String, String> =
    (rawQuery ?: "").split('&')
        .asSequence()
        .filter(String::isNotBlank)
        .mapNotNull { pair ->
            val separator = pair.indexOf('=')
            // A separator at index 0 means an empty key, and -1 means there is no '='. Both pairs
            // are dropped. "q=" is kept and maps q to an empty string, because only the key must
            // be non-empty.
            if (separator <= 0) return@mapNotNull null
            // Each half is decoded after splitting, so an encoded %3D or %26 inside a value does
            // not split it. URLDecoder turns '+' into a space and throws IllegalArgumentException
            // on a bad escape such as "%zz". toMap keeps the last value for a repeated key, so
            // "token=a&token=b" gives token=b.
            URLDecoder.decode(pair.substring(0, separator), StandardCharsets.UTF_8.name()) to
                URLDecoder.decode(pair.substring(separator + 1), StandardCharsets.UTF_8.name())
        }
        .toMap()

/**
 * Builds the whole remote page as one string. The token is interpolated into a JS constant, and
 * request() appends it to every fetch, with an 8-second abort. The ${'$'} sequences emit a literal
 * dollar so the JS template literal survives Kotlin interpolation. The page polls /api/state every
 * 2 seconds and reads fields such as current, queue, playback, searchMode, searchResults and
 * channelMode, comparing playback against exact status strings. pendingTransition remembers a
 * next, previous or version switch for 10 seconds, then reports success when later state shows the
 * change, or a single warning after the deadline.
 */
internal fun remotePageHtml(token: String): String = """
    <!doctype html>
    <html lang="zh-Hant">
    <meta name="viewport" content="width=device-width, initial-scale=1">
    <title>家庭點唱機手機遙控</title>
    <style>
      :root { color-scheme: dark; font-family: system-ui, sans-serif; }
      body { margin: 0; padding: 16px; background: #0b1119; color: #f4f6f8; }
      main { max-width: 560px; margin: auto; }
      h1 { color: #f0c84b; font-size: 28px; }
      #sticky { position: sticky; top: 0; z-index: 2; padding: 8px 0; background: #0b1119; }
      #now { background: #1d2b3a; padding: 14px; border-radius: 12px; font-size: 18px; font-weight: 700; }
      .status-strip { display: flex; justify-content: space-between; gap: 8px; padding: 8px 4px; color: #d5c16b; }
      #connection.online { color: #80e0a7; }
      #connection.offline { color: #ff8080; font-weight: 700; }
      #status { margin: 0 0 8px; padding: 10px 12px; border-radius: 10px; min-height: 1.4em; background: #1d2b3a; color: #dce6ef; }
      #status[data-kind="pending"] { background: #433817; color: #ffe58a; }
      #status[data-kind="success"] { background: #163b2b; color: #9df0bd; }
      #status[data-kind="error"] { background: #4a2024; color: #ffb3b3; }
      form { display: flex; gap: 10px; }
      input { flex: 1; min-width: 0; padding: 15px; border-radius: 12px; border: 1px solid #526274; background: #131d28; color: inherit; font-size: 20px; }
      button { padding: 14px 18px; border: 0; border-radius: 12px; background: #f0c84b; color: #17130a; font-size: 18px; font-weight: 700; transition: transform .08s ease, filter .08s ease, opacity .08s ease; }
      button:active { transform: scale(.96); filter: brightness(.82); }
      button:disabled { opacity: .56; }
      button.is-pending { background: #d6b64f; }
      .remote-preferences { display: flex; align-items: center; flex-wrap: wrap; gap: 8px; margin: 4px 0 14px; color: #aeb8c3; font-size: 14px; }
      #haptics-toggle { padding: 9px 12px; background: #263647; color: #f4f6f8; font-size: 14px; }
      .controls { display: grid; grid-template-columns: repeat(3, 1fr); gap: 8px; margin: 16px 0; }
      .controls button { font-size: 16px; min-height: 52px; padding: 12px 4px; }
      .version-selector { margin: 16px 0; padding: 12px; border: 1px solid #405064; border-radius: 14px; background: #131d28; }
      .version-selector-title { margin: 0 0 8px; color: #dce6ef; font-size: 16px; font-weight: 700; }
      .version-options { display: grid; grid-template-columns: repeat(2, minmax(0, 1fr)); gap: 8px; }
      .version-options button { min-height: 56px; font-size: 17px; }
      .version-options button[aria-pressed="true"] { border: 2px solid #f0c84b; background: #263647; color: #ffe58a; }
      #version-state { margin: 8px 0 0; color: #aeb8c3; font-size: 14px; }
      .song { background: #1d2b3a; padding: 14px; border-radius: 12px; margin: 8px 0; }
      .song { display: flex; align-items: center; gap: 12px; }
      .song span { flex: 1; }
      .song small { display: block; margin-top: 4px; color: #aeb8c3; }
      .song button { font-size: 15px; }
      #filter { width: 100%; box-sizing: border-box; }
      .original-picker { position: fixed; inset: 12px; z-index: 20; max-width: 680px; margin: auto; padding: 16px; overflow-y: auto; background: #0b1119; border: 2px solid #f0c84b; border-radius: 16px; box-shadow: 0 0 0 100vmax #000b; }
      .original-picker[hidden] { display: none; }
      .original-picker-header { position: sticky; top: -16px; display: flex; align-items: center; justify-content: space-between; gap: 12px; padding: 12px 0; background: #0b1119; }
      .original-picker-header h2 { margin: 0; font-size: 23px; }
      .original-picker .song span { min-width: 0; overflow-wrap: anywhere; }
    </style>
    <main>
      <h1>家庭點唱機</h1>
      <header id="sticky">
        <div id="now">正在連線…</div>
        <div class="status-strip"><span id="next">下一首：尚無</span><span id="connection">連線中…</span></div>
        <div id="status" role="status" aria-live="polite" data-kind="info">正在連線到電視…</div>
      </header>
      <div class="controls">
        <button data-action="previous">上一首</button><button id="playback-toggle" data-action="pause">暫停</button><button data-action="next">下一首（佇列）</button>
        <button data-action="seek_back">倒退 10 秒</button><button data-action="replay">重唱</button><button data-action="seek_forward">快轉 10 秒</button>
        <button data-action="volume_down">音量 −</button><button id="accompaniment-reselect" data-action="instrumental">重新選伴唱</button><button data-action="volume_up">音量 ＋</button>
      </div>
      <section class="version-selector" role="group" aria-label="主唱與伴唱版本">
        <p class="version-selector-title">人聲版本</p>
        <div class="version-options">
          <button id="original-version" data-action="play_original" aria-pressed="false">主唱</button>
          <button id="accompaniment-version" data-action="play_accompaniment" aria-pressed="false">伴唱</button>
        </div>
        <p id="version-state">播放歌曲後可選擇主唱或伴唱</p>
      </section>
      <div class="remote-preferences"><button id="haptics-toggle" type="button" aria-pressed="true">震動回饋：開</button><span>按控制鍵時短震；打字震動由手機鍵盤設定控制</span></div>
      <p id="access"></p>
      <div class="controls"><button data-action="channel_stereo">立體聲</button><button data-action="channel_left">只取左聲道</button><button data-action="channel_right">只取右聲道</button></div>
      <p id="channel">聲道：等待播放器回報</p>
      <p>左右分軌的 KTV 影片可選伴奏那一邊，聲音會送到兩邊喇叭；一般混音影片無法靠切聲道消除人聲。</p>
      <p>在手機輸入歌名或歌手，送到電視搜尋。</p>
      <form id="form"><input id="q" autocomplete="off" placeholder="例如：周杰倫 晴天"><button>搜尋歌曲</button></form>
      <h2>手機搜尋結果</h2><div id="search-results"></div>
      <h2>我的收藏</h2><div id="favorites"></div>
      <h2>待播清單</h2><div id="queue"></div>
      <h2>歌曲編號目錄</h2>
      <input id="filter" placeholder="輸入歌名、歌手或編號，不用背號碼">
      <div id="catalog"></div>
      <section id="original-picker" class="original-picker" role="dialog" aria-modal="true" aria-labelledby="original-picker-title" hidden>
        <div class="original-picker-header"><h2 id="original-picker-title">選擇原唱影片</h2><button id="original-picker-close" type="button">關閉</button></div>
        <p id="version-picker-help">第一次請選一次原唱影片；選好後會記住，之後可直接切換。</p>
        <p id="original-picker-status" role="status" aria-live="polite"></p>
        <div id="original-picker-results"></div>
      </section>
    </main>
    <script>
      const token = "$token";
      const form = document.getElementById("form");
      const input = document.getElementById("q");
      const status = document.getElementById("status");
      let catalog = [];
      let currentVideoId = null;
      let currentPlayback = "";
      let playbackControlAvailable = false;
      let pendingTransition = null;
      const originalPicker = document.getElementById("original-picker");
      let originalPickerDismissed = false;
      let originalPickerResultsKey = "";
      document.getElementById("original-picker-close").addEventListener("click", () => {
        originalPickerDismissed = true;
        originalPicker.hidden = true;
        announce("已關閉選片視窗。按原唱或重新選伴唱可再開啟。", "info");
      });
      function announce(message, kind = "info") {
        status.textContent = message;
        status.dataset.kind = kind;
      }
      const hapticsToggle = document.getElementById("haptics-toggle");
      let hapticsEnabled = true;
      let hapticsAvailable = typeof navigator.vibrate === "function";
      function readHapticsPreference() {
        try {
          const match = document.cookie.match(/(?:^|;\s*)homeKaraokeHaptics=(on|off)(?:;|$)/);
          return match ? match[1] !== "off" : true;
        } catch (_) { return true; }
      }
      function saveHapticsPreference() {
        try { document.cookie = "homeKaraokeHaptics=" + (hapticsEnabled ? "on" : "off") + "; Max-Age=31536000; Path=/; SameSite=Lax"; } catch (_) {}
      }
      function updateHapticsToggle() {
        hapticsToggle.disabled = !hapticsAvailable;
        hapticsToggle.setAttribute("aria-pressed", String(hapticsAvailable && hapticsEnabled));
        hapticsToggle.textContent = hapticsAvailable ? "震動回饋：" + (hapticsEnabled ? "開" : "關") : "震動回饋：不支援";
      }
      hapticsEnabled = readHapticsPreference();
      updateHapticsToggle();
      hapticsToggle.addEventListener("click", () => {
        hapticsEnabled = !hapticsEnabled;
        saveHapticsPreference();
        updateHapticsToggle();
        announce(hapticsEnabled ? "已開啟按鍵震動回饋" : "已關閉按鍵震動回饋", "success");
      });
      document.addEventListener("click", (event) => {
        const button = event.target.closest("button");
        if (!button || button.disabled || button.id === "haptics-toggle" || !hapticsEnabled || !hapticsAvailable) return;
        try {
          if (!navigator.vibrate(10)) {
            hapticsAvailable = false;
            updateHapticsToggle();
          }
        } catch (_) {
          hapticsAvailable = false;
          updateHapticsToggle();
        }
      }, true);
      async function request(path, method = "GET") {
        const controller = new AbortController();
        const timeout = setTimeout(() => controller.abort(), 8000);
        let response;
        try {
          response = await fetch(path + (path.includes("?") ? "&" : "?") + "token=" + encodeURIComponent(token), {method, cache: "no-store", signal: controller.signal});
        } catch (error) {
          if (error.name === "AbortError") throw new Error("連線逾時，請確認手機和電視使用同一個 Wi-Fi");
          throw error;
        } finally { clearTimeout(timeout); }
        const data = await response.json();
        if (!response.ok) throw new Error(data.message || "電視未接受指令");
        return data;
      }
      async function command(button) {
        if (button.disabled) return;
        const action = button.dataset.action;
        if (action === "switch_version" || action === "play_original" || action === "play_accompaniment" || action === "instrumental") originalPickerDismissed = false;
        const originalLabel = button.textContent;
        const isVersionAction = action === "switch_version" || action === "play_original" || action === "play_accompaniment";
        const transition = action === "next" || action === "previous" || isVersionAction
          ? {action, from: currentVideoId, targetVersion: action === "play_original" ? "original" : action === "play_accompaniment" ? "accompaniment" : null, until: Date.now() + 10000}
          : null;
        if (transition) pendingTransition = transition;
        announce("正在送出「" + originalLabel + "」…", "pending");
        button.disabled = true;
        button.classList.add("is-pending");
        button.setAttribute("aria-busy", "true");
        button.textContent = "處理中…";
        try {
          const result = await request("/api/control?action=" + action, "POST");
          if (transition) {
            if (pendingTransition === transition) {
              announce(action === "next" ? "電視已收到指令，正在切到佇列下一首…" :
                action === "previous" ? "電視已收到指令，正在切到上一首…" :
                action === "play_original" ? "電視已收到指令，正在切到主唱版…" :
                action === "play_accompaniment" ? "電視已收到指令，正在切到伴唱版…" : "電視已收到指令，正在切換版本…", "pending");
            }
          } else announce(result.message || "電視已收到指令", "success");
          await refresh();
        } catch (error) {
          if (pendingTransition === transition) pendingTransition = null;
          announce(error.message || "指令沒有送達，請重試", "error");
        } finally {
          button.disabled = button.id === "playback-toggle" ? !playbackControlAvailable : false;
          button.classList.remove("is-pending");
          button.removeAttribute("aria-busy");
          button.textContent = button.id === "playback-toggle"
            ? (currentPlayback === "已暫停" ? "繼續播放" : "暫停")
            : originalLabel;
        }
      }
      document.querySelectorAll("[data-action]").forEach(button => button.addEventListener("click", () => command(button)));
      function renderSongs(parent, songs, limit = 60, selectOriginalVersion = false, selectAccompanimentVersion = false) {
        const selectingVersion = selectOriginalVersion || selectAccompanimentVersion;
        parent.replaceChildren();
        songs.slice(0, limit).forEach(song => {
          const row = document.createElement("div"); row.className = "song";
          const text = document.createElement("span"); text.textContent = (song.code ? song.code + " · " : "") + song.title;
          const sub = document.createElement("small"); sub.textContent = song.artist + (song.category ? " · " + song.category : ""); text.append(sub);
          const add = document.createElement("button"); add.textContent = selectAccompanimentVersion ? "改用這支伴唱" : selectOriginalVersion ? "播放這支原唱" : "加入佇列";
          if (song.videoId && song.videoId.startsWith("ranking:")) add.disabled = true;
          add.addEventListener("click", async () => {
            if (add.disabled) return;
            const originalLabel = add.textContent;
            const selectionTransition = selectingVersion ? {action: "switch_version", from: currentVideoId, targetVideoId: song.videoId, until: Date.now() + 10000} : null;
            if (selectionTransition) pendingTransition = selectionTransition;
            add.disabled = true;
            add.classList.add("is-pending");
            add.setAttribute("aria-busy", "true");
            add.textContent = selectingVersion ? "切換中…" : "加入中…";
            announce(selectingVersion ? "正在切換到「" + song.title + "」…" : "正在加入「" + song.title + "」…", "pending");
            const key = song.code ? "code=" + encodeURIComponent(song.code) : "videoId=" + encodeURIComponent(song.videoId);
            try {
              const result = selectingVersion
                ? await request("/api/version?videoId=" + encodeURIComponent(song.videoId), "POST")
                : await request("/api/enqueue?" + key, "POST");
              announce(result.message, selectingVersion ? "pending" : "success"); await refresh();
            }
            catch(error) {
              if (pendingTransition === selectionTransition) pendingTransition = null;
              announce(error.message, "error");
            }
            finally {
              add.disabled = false;
              add.classList.remove("is-pending");
              add.removeAttribute("aria-busy");
              add.textContent = originalLabel;
            }
          });
          row.append(text, add); parent.append(row);
        });
      }
      function showCatalog() {
        const q = document.getElementById("filter").value.trim().toLowerCase();
        const matches = catalog.filter(song => (song.code + song.title + song.artist).toLowerCase().includes(q));
        renderSongs(document.getElementById("catalog"), matches, matches.length);
      }
      document.getElementById("filter").addEventListener("input", showCatalog);
      function updateOriginalPicker(data) {
        const accompaniment = data.searchMode === "accompaniment-pair";
        if (data.searchMode !== "original-pair" && !accompaniment) {
          originalPicker.hidden = true;
          originalPickerResultsKey = "";
          return;
        }
        const wasHidden = originalPicker.hidden;
        originalPicker.hidden = originalPickerDismissed;
        const versionLabel = accompaniment ? "伴唱" : "原唱";
        document.getElementById("original-picker-title").textContent = "選擇" + versionLabel + "影片";
        document.getElementById("version-picker-help").textContent = accompaniment
          ? "可重選不限次數。選好後會記住這首歌的新伴唱，原唱配對會保留。"
          : "第一次請選一次原唱影片；選好後會記住，之後可直接切換。";
        if (wasHidden && !originalPicker.hidden) document.getElementById("original-picker-close").focus();
        document.getElementById("original-picker-status").textContent = data.searching
          ? "正在搜尋" + versionLabel + "影片…"
          : (data.searchNotice || (data.searchResults.length ? "找到 " + data.searchResults.length + " 支候選，請選擇" + versionLabel + "影片。" : "找不到" + versionLabel + "影片，請關閉後再試一次。"));
        const resultsKey = data.searchMode + data.searchQuery + JSON.stringify(data.searchResults);
        if (resultsKey !== originalPickerResultsKey) {
          renderSongs(document.getElementById("original-picker-results"), data.searchResults, 20, !accompaniment, accompaniment);
          originalPickerResultsKey = resultsKey;
        }
      }
      async function refresh() {
        let data;
        try {
          data = await request("/api/state");
        } catch (_) {
          const connection = document.getElementById("connection");
          connection.textContent = "連線中斷";
          connection.className = "offline";
          document.getElementById("access").textContent = "連不到電視，請確認 Wi-Fi，並重新掃描電視 QR Code。";
          announce("連線中斷：確認手機與盒子在同一個 Wi-Fi，再重新掃描電視 QR Code。", "error");
          return;
        }
        try {
          const connection = document.getElementById("connection");
          const wasOffline = connection.className === "offline";
          connection.textContent = "電視已連線";
          connection.className = "online";
          if (wasOffline) announce("已重新連線到電視", "success");
          else if (status.dataset.kind === "info") announce("已連線到電視，可以開始操作", "success");
          document.getElementById("channel").textContent = data.channelMode == null ? "聲道控制需要 KTV 播放輔助版" : "目前聲道：" + ["立體聲", "左聲道 → 雙喇叭", "右聲道 → 雙喇叭"][data.channelMode];
          document.querySelectorAll('[data-action^="channel_"]').forEach(button => button.disabled = data.channelMode == null || button.getAttribute("aria-busy") === "true");
          const playingVersion = data.playingVersion || "accompaniment";
          const originalVersion = document.getElementById("original-version");
          const accompanimentVersion = document.getElementById("accompaniment-version");
          const originalSelected = playingVersion === "original";
          const accompanimentSelected = playingVersion === "accompaniment";
          originalVersion.setAttribute("aria-pressed", String(originalSelected));
          accompanimentVersion.setAttribute("aria-pressed", String(accompanimentSelected));
          originalVersion.disabled = !data.current || originalSelected || (data.searching && data.searchMode === "original-pair") || originalVersion.getAttribute("aria-busy") === "true";
          accompanimentVersion.disabled = !data.current || accompanimentSelected || accompanimentVersion.getAttribute("aria-busy") === "true";
          document.getElementById("version-state").textContent = !data.current ? "播放歌曲後可選擇主唱或伴唱" :
            originalSelected ? "目前播放：主唱版；按「伴唱」才切換" :
            data.hasOriginalVersion ? "目前播放：伴唱版；按「主唱」才切換" : "目前播放：伴唱版；按「主唱」可搜尋配對";
          const accompanimentReselect = document.getElementById("accompaniment-reselect");
          accompanimentReselect.disabled = !data.current || accompanimentReselect.getAttribute("aria-busy") === "true";
          document.getElementById("now").textContent = data.current ? "正在播放：" + data.current.title + "（" + data.playback + "）" : "還沒播放歌曲";
          document.getElementById("next").textContent = "下一首：" + (data.queue.length ? data.queue[0].title : "尚無");
          const toggle = document.getElementById("playback-toggle");
          currentPlayback = data.playback || "";
          toggle.dataset.action = currentPlayback === "已暫停" ? "play" : "pause";
          toggle.textContent = currentPlayback === "已暫停" ? "繼續播放" : "暫停";
          playbackControlAvailable = !!data.current && !!data.access;
          toggle.disabled = !playbackControlAvailable || toggle.getAttribute("aria-busy") === "true";
          const nextVideoId = data.current && data.current.videoId ? data.current.videoId : null;
          if (pendingTransition) {
            if ((pendingTransition.action === "switch_version" || pendingTransition.action === "play_original") && !pendingTransition.targetVideoId && data.searchMode === "original-pair") {
              pendingTransition = null;
              announce(data.searching ? "正在搜尋原唱版本，找到後請在下方選擇影片。" :
                (data.searchNotice || "請在下方選擇原唱影片，配對後即可切換。"), data.searching ? "pending" : "info");
            } else if (nextVideoId && nextVideoId !== pendingTransition.from &&
              (!pendingTransition.targetVideoId || nextVideoId === pendingTransition.targetVideoId) &&
              (!pendingTransition.targetVersion || data.playingVersion === pendingTransition.targetVersion) &&
              (data.playback === "播放中" || data.playback === "已暫停")) {
              announce("已切換到「" + data.current.title + "」的" + (data.playingVersion === "original" ? "主唱版" : "伴唱版"), "success");
              pendingTransition = null;
            } else if (Date.now() > pendingTransition.until && !pendingTransition.warned) {
              const timedOutAction = pendingTransition.action;
              const videoChanged = nextVideoId && nextVideoId !== pendingTransition.from;
              pendingTransition.warned = true;
              announce(videoChanged ? "切換指令已送出，但播放器尚未開始播放。請稍候；仍未開始可重試或改選原唱影片。" :
                ["switch_version", "play_original", "play_accompaniment"].includes(timedOutAction) ? "電視已收到版本切換指令，但播放器尚未回報主唱／伴唱版本變更。請確認播放狀態後再試。" :
                "電視已收到切歌指令，但播放器尚未回報曲目變更。請確認播放狀態後再試。", "error");
            }
          }
          currentVideoId = nextVideoId;
          document.getElementById("access").textContent = !data.access ? "請在電視「播放設定」開啟通知存取權，才能使用暫停及自動連播" :
            (!data.backgroundControl ? "請到電視「播放設定」允許背景切歌，手機下一首才能生效" : "播放控制已連線");
          const queue = document.getElementById("queue"); queue.replaceChildren();
          data.queue.forEach((song, index) => {
            const row = document.createElement("div"); row.className = "song";
            const label = document.createElement("span"); label.textContent = (index + 1) + ". " + song.title;
            const up = document.createElement("button"); up.textContent = "↑"; up.disabled = index === 0;
            const down = document.createElement("button"); down.textContent = "↓"; down.disabled = index === data.queue.length - 1;
            const remove = document.createElement("button"); remove.textContent = "移除";
            async function editQueue(button, action) {
              if (button.disabled) return;
              const originalLabel = button.textContent;
              button.disabled = true;
              button.classList.add("is-pending");
              button.setAttribute("aria-busy", "true");
              button.textContent = "處理中…";
              announce("正在更新待播清單…", "pending");
              try { const result = await request("/api/queue?videoId=" + encodeURIComponent(song.videoId) + "&action=" + action, "POST"); announce(result.message, "success"); await refresh(); }
              catch(error) { announce(error.message, "error"); }
              finally {
                button.disabled = false;
                button.classList.remove("is-pending");
                button.removeAttribute("aria-busy");
                button.textContent = originalLabel;
              }
            }
            up.addEventListener("click", () => editQueue(up, "up")); down.addEventListener("click", () => editQueue(down, "down"));
            remove.addEventListener("click", () => editQueue(remove, "remove")); row.append(label, up, down, remove); queue.append(row);
          });
          if (!data.queue.length) queue.textContent = "沒有待播歌曲，從下方目錄加入。";
          const searchHeader = document.getElementById("search-results");
          updateOriginalPicker(data);
          if (data.searching) searchHeader.textContent = "正在搜尋「" + data.searchQuery + "」…";
          else if (data.searchNotice) searchHeader.textContent = data.searchNotice;
          else if (data.searchMode === "original-pair" || data.searchMode === "accompaniment-pair") searchHeader.textContent = "請在選片視窗選擇影片；按原唱或重新選伴唱可再開啟。";
          else if (data.searchResults.length) renderSongs(searchHeader, data.searchResults, 20, data.searchMode === "original-pair");
          else searchHeader.textContent = "輸入歌名或歌手，搜尋結果會顯示在手機。";
          const favorites = document.getElementById("favorites");
          if (data.favorites.length) renderSongs(favorites, data.favorites, 50);
          else favorites.textContent = "電視「我的歌單」還沒有收藏歌曲。";
          catalog = data.catalog;
          if (!document.getElementById("catalog").children.length) showCatalog();
        } catch (_) {
          announce("已連線，但遙控畫面更新失敗，請重新整理此頁。", "error");
        }
      }
      form.addEventListener("submit", async (event) => {
        event.preventDefault();
        const q = input.value.trim();
        if (!q) { announce("請先輸入歌名或歌手", "error"); return; }
        announce("正在送出搜尋…", "pending");
        try {
          const response = await fetch(`/api/search?q=${'$'}{encodeURIComponent(q)}&token=${'$'}{encodeURIComponent(token)}`);
          if (!response.ok) throw new Error("點唱機沒有接受這次搜尋");
          announce("已送到電視搜尋，結果會顯示在手機", "success");
        } catch (_) {
          announce("搜尋沒有送達：請確認手機和盒子在同一個 Wi-Fi", "error");
        }
      });
      refresh();
      setInterval(refresh, 2000);
    </script>
    </html>
""".trimIndent()

/**
 * reuseAddress has to be set before bind, which is why the socket is created unbound first. It
 * lets a restart rebind the fixed port while an old connection is still in TIME_WAIT. If the port
 * still cannot be bound, that socket is closed and ServerSocket(0) takes any free port, so the
 * address given to the phone has to come from the socket's actual port, not the constant. Binding
 * an address that names only a port listens on every interface.
 */
internal fun openPhoneRemoteSocket(): ServerSocket = ServerSocket().let { socket ->
    runCatching { socket.apply { reuseAddress = true; bind(InetSocketAddress(PHONE_REMOTE_PORT)) } }
        .getOrElse { socket.close(); ServerSocket(0) }
}

/**
 * Returns the first IPv4 address of the first interface that is up and not loopback, following the
 * order in which the system enumerates interfaces. If several interfaces qualify, the earliest one
 * wins. The result is null when nothing qualifies or when enumeration throws.
 */
internal fun findLocalIpv4(): String? = runCatching {
    // Collections.list turns each Enumeration into a list so the sequence operators can be used.
    // The extra check excluding addresses that start with "127." also drops any loopback-range
    // address sitting on an interface that is not flagged as loopback.
    Collections.list(NetworkInterface.getNetworkInterfaces())
        .asSequence()
        .filter { it.isUp && !it.isLoopback }
        .flatMap { Collections.list(it.inetAddresses).asSequence() }
        .filterIsInstance<Inet4Address>()
        .mapNotNull { it.hostAddress }
        .firstOrNull { !it.startsWith("127.") }
}.getOrNull()
