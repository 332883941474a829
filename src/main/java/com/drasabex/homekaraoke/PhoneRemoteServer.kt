/*
 * Runs a small token-gated HTTP server on the device so a phone can poll player state and send
 * enqueue, search, version, control and queue requests. start opens the socket, fixes the pairing
 * token and hands each connection from a daemon accept thread to a bounded pool. There handle
 * reads one request, checks the token and routes by path. Actions go through the settable
 * callbacks, whose string result becomes the reply message, while stateJson is returned unchanged
 * for state polls. Callbacks and stateJson are volatile because other threads set them and request
 * threads read them.
 */
package com.drasabex.homekaraoke

import android.content.Context
import java.net.URI
import java.nio.charset.StandardCharsets
import java.util.UUID
import org.json.JSONObject

class PhoneRemoteServer(
    private val context: Context? = null,
) {
    /**
     * Invoked only for POST enqueue requests; a null result yields a 409 reply with the fallback
     * message.
     */
    @Volatile
    var onEnqueue: ((code: String?) -> String?)? = null

    @Volatile
    var onSearch: ((query: String?) -> Unit)? = null

    @Volatile
    var onSelectVersion: ((videoId: String?) -> String?)? = null

    @Volatile
    var onCommand: ((command: RemoteCommand?) -> String?)? = null

    @Volatile
    var onQueueMutation: ((mutation: RemoteQueueMutation?) -> String?)? = null

    /**
     * Served verbatim on /api/state until replaced; it is not parsed or validated here.
     */
    @Volatile
    var stateJson = "{\"current\":null,\"queue\":[],\"catalog\":[],\"favorites\":[],\"searchQuery\":\"\",\"searching\":false,\"searchNotice\":\"\",\"searchResults\":[],\"searchMode\":\"normal\",\"playingVersion\":\"none\",\"hasOriginalVersion\":false,\"access\":false,\"backgroundControl\":false,\"playback\":\"等待播放\"}"

    @Volatile
    private var serverSocket: java.net.ServerSocket? = null
    private var serverThread: Thread? = null
    private var requestExecutor: java.util.concurrent.ThreadPoolExecutor? = null
    /**
     * Kept after stop, so a later start reuses the same token without reading preferences again.
     */
    private var token: String = ""

    fun start(): Boolean {
        // Already running counts as success; a failure opening the socket or building the pool
        // makes start return false.
        if (serverSocket != null) return true
        return runCatching {
            val socket = openPhoneRemoteSocket()
            // Four workers and a queue of 16: with all four busy and 16 waiting, the next
            // connection is rejected and closed in serve.
            val executor = java.util.concurrent.ThreadPoolExecutor(
                4,
                4,
                0L,
                java.util.concurrent.TimeUnit.MILLISECONDS,
                java.util.concurrent.ArrayBlockingQueue(16),
                java.util.concurrent.ThreadFactory { runnable ->
                    Thread(runnable, "phone-remote-request").apply { isDaemon = true }
                },
            )
            token = pairingToken()
            serverSocket = socket
            requestExecutor = executor
            serverThread = kotlin.concurrent.thread(isDaemon = true, name = "phone-remote-server") {
                serve(socket, executor)
            }
        }.isSuccess
    }

    fun stop() {
        // Closing the socket makes the blocked accept throw, which ends the serve loop.
        serverSocket?.close()
        serverSocket = null
        requestExecutor?.shutdownNow()
        requestExecutor = null
        serverThread?.interrupt()
        serverThread = null
    }

    val port: Int
        get() = serverSocket?.localPort ?: 0

    fun url(): String? {
        val ip = findLocalIpv4() ?: return null
        val port = this.port
        // Null when there is no IPv4 address, the server is stopped (port 0) or no token exists
        // yet.
        return if (port == 0 || token.isBlank()) null else "http://$ip:$port/?token=$token"
    }

    private fun serve(socket: java.net.ServerSocket, executor: java.util.concurrent.ThreadPoolExecutor) {
        try {
            while (!socket.isClosed) {
                val client = socket.accept()
                try {
                    executor.execute {
                        try {
                            client.use(::handle)
                        } catch (_: Exception) {
                            client.close()
                        }
                    }
                } catch (_: java.util.concurrent.RejectedExecutionException) {
                    client.close()
                }
            }
        } catch (_: Exception) {
        }
    }

    private fun pairingToken(): String {
        // Returns the cached token first.
        if (token.isNotBlank()) return token
        val preferences = context?.getSharedPreferences(PHONE_REMOTE_PREFERENCES, Context.MODE_PRIVATE)
        val saved = preferences
            ?.getString(PHONE_REMOTE_TOKEN_KEY, null)
            ?.takeIf { Regex("[A-Za-z0-9]{16}").matches(it) }
        if (saved != null) return saved
        // A UUID string has 32 hex digits once its four dashes are removed, and the first 16 are
        // kept, which satisfies the pattern above.
        val generated = UUID.randomUUID()
            .toString()
            .replace("-", "")
            .take(16)
        // Without a context nothing is saved, so the token lasts only as long as this instance.
        preferences?.edit()?.putString(PHONE_REMOTE_TOKEN_KEY, generated)?.apply()
        return generated
    }

    private fun handle(client: java.net.Socket) {
        // Reads block at most 5 seconds, so a silent client holds a worker for a bounded time.
        client.soTimeout = 5000
        val reader = client.getInputStream().bufferedReader(StandardCharsets.UTF_8)
        // Only the request line is used and the body is never read, so every parameter travels in
        // the query string.
        val requestLine = reader.readLine().orEmpty()
        // Skip the request headers up to the blank line.
        while (true) {
            val line = reader.readLine() ?: break
            if (line.isEmpty()) break
        }
        // For "GET /api/state?token=abc HTTP/1.1", target is "/api/state?token=abc" and method is
        // "GET".
        val target = requestLine.split(' ').getOrNull(1).orEmpty()
        val method = requestLine.substringBefore(' ')
        val uri = runCatching { URI("http://localhost$target") }.getOrNull()
        val query = runCatching { parseRemoteQuery(uri?.rawQuery) }.getOrDefault(emptyMap())
        // A missing token parameter or an unparsable target both get 401 before any routing.
        if (uri == null || query["token"] != token) {
            writeResponse(client, 401, "text/plain; charset=utf-8", "未授權")
            return
        }

        when (uri.path) {
            REMOTE_PAGE -> writeResponse(client, 200, "text/html; charset=utf-8", remotePageHtml(token))
            "/api/state" -> writeResponse(client, 200, "application/json; charset=utf-8", stateJson)
            "/api/enqueue" -> {
                val code = query["videoId"] ?: query["code"]
                // Only POST triggers enqueue; other methods fall through to 409.
                val result = if (method == "POST") code?.let { onEnqueue?.invoke(it) } else null
                val status = if (result != null) 200 else 409
                writeResponse(
                    client,
                    status,
                    "application/json; charset=utf-8",
                    JSONObject().put("message", result ?: "歌曲尚未有固定影片，請在電視搜尋伴唱後加入").toString(),
                )
            }

            REMOTE_SEARCH -> {
                val search = parseRemoteSearchQuery(target, token)
                if (search == null) {
                    writeResponse(client, 400, "application/json; charset=utf-8", "{\"ok\":false}")
                } else {
                    // Replies ok even when no search callback is set.
                    onSearch?.invoke(search)
                    writeResponse(client, 200, "application/json; charset=utf-8", "{\"ok\":true}")
                }
            }

            REMOTE_VERSION -> {
                val videoId = parseRemoteVersionSelection(method, target, token)
                val result = videoId?.let { onSelectVersion?.invoke(it) }
                val status = if (result != null) 200 else 409
                writeResponse(
                    client,
                    status,
                    "application/json; charset=utf-8",
                    JSONObject().put("message", result ?: "選片結果已過期，請重新搜尋伴唱或原唱").toString(),
                )
            }

            "/api/control" -> {
                val command = parseRemoteCommand(method, target, token)
                val result = command?.let { onCommand?.invoke(it) }
                val status = if (result != null) 200 else 409
                writeResponse(
                    client,
                    status,
                    "application/json; charset=utf-8",
                    JSONObject().put("message", result ?: "此指令目前無法執行，請確認播放器與通知存取權").toString(),
                )
            }

            "/api/queue" -> {
                val mutation = parseRemoteQueueMutation(method, target, token)
                val result = mutation?.let { onQueueMutation?.invoke(it) }
                val status = if (result != null) 200 else 409
                writeResponse(
                    client,
                    status,
                    "application/json; charset=utf-8",
                    JSONObject().put("message", result ?: "佇列沒有這首歌，請重新整理").toString(),
                )
            }

            else -> writeResponse(client, 404, "text/plain; charset=utf-8", "找不到頁面")
        }
    }

    private fun writeResponse(client: java.net.Socket, status: Int, type: String, body: String) {
        // Content-Length must count UTF-8 bytes, since the non-ASCII messages take more bytes than
        // characters.
        val bytes = body.toByteArray(StandardCharsets.UTF_8)
        val writer = client.getOutputStream().writer(StandardCharsets.UTF_8)
        writer.write("HTTP/1.1 $status ${if (status == 200) "OK" else "Error"}\r\n")
        writer.write("Content-Type: $type\r\n")
        writer.write("Content-Length: ${bytes.size}\r\n")
        writer.write("Cache-Control: no-store\r\nReferrer-Policy: no-referrer\r\nX-Content-Type-Options: nosniff\r\n")
        writer.write("Connection: close\r\n\r\n")
        // Headers are flushed through the writer before the body bytes go straight to the stream;
        // otherwise buffered header text could land after the body.
        writer.flush()
        client.getOutputStream().write(bytes)
        client.getOutputStream().flush()
    }
}
