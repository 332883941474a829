/*
 * Shows a TV screen that checks a release manifest for a newer app build and opens an installer
 * for it. The local check() runs once when the screen appears and again from the check button. The
 * result it stores decides the status line, the release notes and whether an install button
 * exists. Pressing install starts the activity built by appUpdateInstallIntent, and a failure to
 * start it is kept in installError. The openingInstaller flag blocks repeat presses until the
 * screen resumes or the launch fails.
 */
package com.drasabex.homekaraoke

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.tv.material3.Button
import androidx.tv.material3.Text
import kotlinx.coroutines.launch

@Composable
fun AppUpdateScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val checkFocusRequester = remember { FocusRequester() }
    val installFocusRequester = remember { FocusRequester() }
    var checking by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<ManualAppUpdateResult?>(null) }
    var installError by remember { mutableStateOf<String?>(null) }
    var openingInstaller by remember { mutableStateOf(false) }

    // Clears any earlier install error and marks the check as running. The finally block resets
    // checking even if checkForAppUpdate throws, so the check button enables again. In that case
    // result keeps its previous value.
    suspend fun check() {
        checking = true
        installError = null
        try {
            result = checkForAppUpdate(RELEASE_MANIFEST_URL, 22)
        } finally {
            checking = false
        }
    }

    // Coming back from the installer, opened or cancelled, lets the install be started again.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        openingInstaller = false
    }

    // With Unit as the key, the first check runs once when the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        check()
    }

    // Once a check finishes, move focus to the install button if an update exists, otherwise to the check button.
    LaunchedEffect(checking, result) {
        if (!checking && result != null) {
            // Waits one frame so the button holding the chosen requester is composed and attached
            // before focus is requested. runCatching absorbs the exception requestFocus throws
            // when its requester is not attached to any node.
            withFrameNanos {}
            runCatching {
                when (result) {
                    is ManualAppUpdateResult.Available -> installFocusRequester
                    else -> checkFocusRequester
                }.requestFocus()
            }
        }
    }

    // This is non-null only for an Available result; the status text, the notes and the install
    // button all depend on it.
    val release = (result as? ManualAppUpdateResult.Available)?.release

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "點唱機更新",
            color = Color.White,
            fontSize = 30.sp,
        )
        Text(
            text = "目前安裝版本：1.4.16",
            color = Color.White,
            fontSize = 23.sp,
        )
        Text(
            text = when {
                // Branch order matters: a running check hides every result message, and an opening
                // installer hides the release text. For example, pressing check while an update is
                // shown switches the line to the checking message until the new result arrives.
                checking -> "正在連線檢查更新…"
                openingInstaller -> "正在開啟下載與安裝…"
                release != null -> "正式發布版本：${release.versionName}，有新版本可安裝"
                // Explicit casts are needed because result is a delegated var, which Kotlin cannot
                // smart-cast.
                result is ManualAppUpdateResult.Current -> "正式發布版本：${(result as ManualAppUpdateResult.Current).publishedVersionName}，目前沒有可安裝的較新版本"
                result is ManualAppUpdateResult.Failed -> "檢查失敗：${(result as ManualAppUpdateResult.Failed).reason}。請確認網路後重新檢查。"
                else -> "按「檢查更新」取得最新發布資訊"
            },
            color = Color(0xFFF0C84B),
            fontSize = 22.sp,
        )
        // Notes appear only for an available release whose notes are not blank.
        release?.releaseNotes
            ?.takeIf { it.isNotBlank() }
            ?.let {
                Text(
                    text = "更新內容：$it",
                    color = Color.LightGray,
                    fontSize = 20.sp,
                )
            }

        Row(
            horizontalArrangement = Arrangement.spacedBy(18.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Button(
                onClick = {
                    scope.launch { check() }
                },
                modifier = Modifier.focusRequester(checkFocusRequester),
                enabled = !checking,
            ) {
                Text(
                    text = if (checking) "檢查中…" else "檢查更新",
                    fontSize = 21.sp,
                )
            }
            // The install button is removed while a check runs, so an install cannot start from a
            // result that is being replaced.
            if (release != null && !checking) {
                Button(
                    onClick = {
                        installError = null
                        openingInstaller = true
                        runCatching {
                            context.startActivity(appUpdateInstallIntent(context, release))
                        }.onFailure { error ->
                            openingInstaller = false
                            // Falls back to a generic retry hint when the exception carries no
                            // message.
                            installError = "無法開啟下載與安裝畫面：${error.message ?: "請重新檢查後再試。"}"
                        }
                    },
                    modifier = Modifier.focusRequester(installFocusRequester),
                    enabled = !openingInstaller,
                ) {
                    Text(
                        text = if (openingInstaller) "正在開啟…" else "下載並安裝 ${release.versionName}",
                        fontSize = 21.sp,
                    )
                }
            }
        }
        // This error is cleared both when a new check starts and when another install attempt
        // begins.
        installError?.let {
            Text(
                text = it,
                color = Color(0xFFFFB3B3),
                fontSize = 20.sp,
            )
        }
        Text(
            text = "沒有跳出通知，也能在這裡手動檢查。下載完成後會驗證檔案，再開啟 Android 安裝確認；歌單和設定會保留。",
            color = Color.LightGray,
            fontSize = 20.sp,
        )
        Text(
            text = "系統安裝畫面出現後，請用遙控器選擇「安裝」。",
            color = Color.LightGray,
            fontSize = 18.sp,
        )
    }
}
