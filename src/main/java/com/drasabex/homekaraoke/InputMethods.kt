package com.drasabex.homekaraoke

import android.content.Context
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager

internal fun chineseInputMethodNotice(context: Context): String? {
  val imm = context.getSystemService(InputMethodManager::class.java) ?: return null
  val enabled = imm.enabledInputMethodList
  if (enabled.isEmpty()) {
    return "盒子沒有任何輸入法，請到設定安裝注音輸入法"
  }
  var knowsZh = false
  val others = mutableListOf<String>()
  for (info in enabled) {
    others += info.loadLabel(context.packageManager).toString()
    for (subtype in imm.getEnabledInputMethodSubtypeList(info, true)) {
      // Any reported subtype proves languages are known; when no method reports subtypes, the
      // language is unknown and no notice is shown. A subtype that declares only a locale has an
      // empty language tag, so its locale is read instead.
      knowsZh = true
      if (subtype.languageTag.ifEmpty { subtype.locale }.startsWith("zh", ignoreCase = true)) return null
    }
  }
  return if (knowsZh) {
    "目前的輸入法沒有中文（${others.joinToString("、")}），請按「切換輸入法」或到設定安裝注音"
  } else {
    null
  }
}

internal fun showInputMethodPicker(context: Context) {
  context.getSystemService(InputMethodManager::class.java)?.showInputMethodPicker()
}
