/*
 * Builds a TV settings screen for installing the KTV helper player, opening two system permission
 * pages and switching the audio channel. Values from PlaybackMonitor and the overlay permission
 * are copied into Compose state on entry and refreshed by a one-second polling loop while the
 * screen is shown. Downloads go through installSmartTube, which shares the screen's downloading
 * flag as a MutableState, so the install button label, its enabled state and the duplicate-start
 * guard all read one value. Every button writes its outcome into permissionMessage, shown on the
 * last line.
 */
package com.drasabex.homekaraoke

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun PlaybackSettingsScreen(autoInstall: Boolean = false) {
    val context = LocalContext.current
    // These values are only starting values; the polling loop below keeps them current.
    var connected by remember { mutableStateOf(PlaybackMonitor.connected) }
    var backgroundControl by remember { mutableStateOf(Settings.canDrawOverlays(context)) }
    var permissionFocused by remember { mutableStateOf(false) }
    var installFocused by remember { mutableStateOf(false) }
    var permissionMessage by remember { mutableStateOf("") }
    // The MutableState object itself is kept so installSmartTube can read and write it; the
    // delegated var on the next line reads the same state for the button label and enabled flag.
    val downloadingState = remember { mutableStateOf(false) }
    var downloading by downloadingState
    var progress by remember { mutableIntStateOf(0) }
    var channelMode by remember { mutableStateOf(PlaybackMonitor.channelMode) }
    // The download coroutine runs in this scope, so it is tied to this screen's time in
    // composition rather than to one click.
    val focusScope = rememberCoroutineScope()
    val installFocus = remember { FocusRequester() }

    // Keyed on Unit, so it runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // 預設把焦點放在安裝按鈕，用 OK 就能開始。
        installFocus.requestFocus()
        // autoInstall 且尚未安裝 SmartTube 時自動開始下載。
        if (autoInstall && findSmartTubePackage(context) == null) {
            // The lambdas write into this screen's state, letting installSmartTube report text and
            // percent without holding Compose state of its own.
            installSmartTube(focusScope, downloadingState, context, { permissionMessage = it }, { progress = it })
        }
    }

    LaunchedEffect(Unit) {
        // The loop ends only when the effect is cancelled as the screen leaves composition.
        // Unchanged values cause no recomposition. Changes made in system settings or by the
        // player show up within about one second.
        while (true) {
            connected = PlaybackMonitor.connected
            backgroundControl = Settings.canDrawOverlays(context)
            channelMode = PlaybackMonitor.channelMode
            delay(1_000)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("播放設定", color = Color.White, fontSize = 30.sp)
        Text(
            text = if (connected) "播放控制：已連線" else "播放控制：尚未開啟通知存取權",
            color = Color(0xFFF0C84B),
            fontSize = 22.sp,
        )
        Text(
            "佇列使用 SmartTube，逐首播放並在結束時回到點唱機；YouTube 官方 App 僅支援單曲播放。",
            color = Color.White, fontSize = 20.sp,
        )
        // This is evaluated during composition, not in the polling loop. It is refreshed only when
        // this screen recomposes.
        val stReady = findSmartTubePackage(context) != null
        Text(
            (if (stReady) "已找到 SmartTube" else "尚未找到 SmartTube") +
                "。開啟以下權限，手機才能暫停／繼續，並讀取歌曲結束狀態。程式不讀取通知內文。",
            color = Color.LightGray, fontSize = 19.sp,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // 主要動作：下載 KTV 播放輔助版（基於 SmartTube，與官方版並存）。
            Text(
                text = if (downloading) "下載中 $progress%" else "安裝 KTV 播放輔助版",
                modifier = Modifier
                    .focusRequester(installFocus)
                    .onFocusChanged { installFocused = it.isFocused }
                    .border(3.dp, if (installFocused) Color.White else Color.Transparent)
                    .background(Color(0xFFF0C84B))
                    .clickable(enabled = !downloading) {
                        // Clicks are ignored while downloading because clickable is disabled then.
                        // installSmartTube also checks the flag, since the autoInstall path has no
                        // button.
                        installSmartTube(focusScope, downloadingState, context, { permissionMessage = it }, { progress = it })
                    }
                    .padding(18.dp),
                color = Color.Black,
                fontSize = 22.sp,
            )
            // 已下好安裝包就露出來，讓使用者不用重下就能繼續/重新安裝。
            if (smartTubeInstallerFile(context).exists()) {
                Text(
                    "繼續安裝",
                    modifier = Modifier
                        .background(Color(0xFF344658))
                        .clickable { permissionMessage = offerSmartTubeInstall(context) }
                        .padding(18.dp),
                    color = Color.White,
                    fontSize = 22.sp,
                )
            }
        }
        // Focus is shown by swapping the background to white, not by a border like the install and
        // channel buttons.
        Text(
            "開啟播放控制權限",
            modifier = Modifier
                .onFocusChanged { permissionFocused = it.isFocused }
                .background(if (permissionFocused) Color.White else Color(0xFFF0C84B))
                .clickable {
                    // runCatching turns a failed startActivity, for example on a box with no
                    // notification-access settings screen, into the fallback message instead of a
                    // crash.
                    permissionMessage = if (runCatching {
                            context.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
                        }.isSuccess) {
                        "請選「家庭點唱機播放控制」並允許，再返回點唱機"
                    } else {
                        "此盒子沒有提供通知存取權設定，請洽維護者"
                    }
                }
                .padding(18.dp),
            color = Color.Black,
            fontSize = 22.sp,
        )
        Text(
            if (backgroundControl) "背景切歌：已允許" else "允許背景切歌",
            modifier = Modifier
                .background(Color(0xFFF0C84B))
                .clickable {
                    permissionMessage = if (runCatching {
                            context.startActivity(
                                Intent(
                                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:${context.packageName}"),
                                ),
                            )
                        }.isSuccess) {
                        "請允許「顯示在其他應用程式上層」；用來讓播放中的手機切歌生效，沒有常駐浮窗"
                    } else {
                        "此盒子無法開啟背景切歌設定，請洽維護者"
                    }
                }
                .padding(18.dp),
            color = Color.Black,
            fontSize = 22.sp,
        )
        Text(
            "KTV 播放輔助版可從手機切換立體聲、左聲道或右聲道，所選聲道會送到兩邊喇叭。僅適用左右分軌影片，一般混音歌曲無法靠切聲道消除人聲。",
            color = Color.LightGray,
            fontSize = 19.sp,
        )
        // channelMode is a nullable index: 0 is stereo, 1 is left and 2 is right. For example, 1
        // maps to "左聲道 → 雙喇叭". Null means no helper-player report yet.
        val channelLabel = channelMode?.let {
            listOf("立體聲", "左聲道 → 雙喇叭", "右聲道 → 雙喇叭")[it]
        } ?: "尚未使用 KTV 播放輔助版播放"
        Text("播放器回報：$channelLabel", color = Color(0xFFF0C84B), fontSize = 19.sp)
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The list position becomes the channel index sent to setChannel, so this order must
            // match the labels at the report line above.
            listOf("立體聲", "只取左聲道", "只取右聲道").forEachIndexed { index, label ->
                var channelFocused by remember { mutableStateOf(false) }
                Text(
                    label,
                    modifier = Modifier
                        .onFocusChanged { channelFocused = it.isFocused }
                        .border(3.dp, if (channelFocused) Color.White else Color.Transparent)
                        .background(Color(0xFFF0C84B))
                        .clickable {
                            // true only means the request was sent. The report label changes once
                            // the poll reads a new channelMode from PlaybackMonitor.
                            permissionMessage = if (PlaybackMonitor.setChannel(index)) {
                                "已送出聲道切換，等待播放器回報"
                            } else {
                                "請先播放 KTV 輔助版歌曲"
                            }
                        }
                        .padding(16.dp),
                    color = Color.Black,
                    fontSize = 20.sp,
                )
            }
        }
        Text(
            "廣告：官方 YouTube 的廣告仍由 YouTube 控制。點唱機會優先啟動 SmartTube，佇列不會默默改用官方 YouTube。",
            color = Color.LightGray,
            fontSize = 19.sp,
        )
        Text(permissionMessage, color = Color(0xFFF0C84B), fontSize = 18.sp)
    }
}

/** 一次完成「下載 → 成功才安裝」；失敗或未驗證絕不安裝。 */
private fun installSmartTube(
    scope: CoroutineScope,
    downloading: MutableState<Boolean>,
    context: Context,
    setMessage: (String) -> Unit,
    setProgress: (Int) -> Unit,
) {
    // The check and the set happen before the coroutine is launched, so a second call made while a
    // download runs returns at once and does not start a parallel download.
    if (downloading.value) return
    downloading.value = true
    scope.launch {
        setMessage("正在下載獨立 KTV 播放輔助版（基於 SmartTube 修改，與官方版並存）…")
        try {
            // The lambda forwards each progress value to the screen, where it appears as "下載中 N%".
            // If downloadSmartTube throws, the install offer on the next line is skipped.
            downloadSmartTube(context) { setProgress(it) }
            // 只有下載並驗證通過才會走到這裡安裝。
            setMessage(offerSmartTubeInstall(context))
        } catch (e: Exception) {
            // Any exception from download or verification ends here. The user sees one generic
            // retry message, and no install is offered.
            setMessage("下載或驗證失敗，請確認網路後重新下載。未驗證的檔案不會安裝。")
        } finally {
            // Runs on success and on failure alike, re-enabling the install button and letting the
            // guard accept a new attempt.
            downloading.value = false
        }
    }
}
