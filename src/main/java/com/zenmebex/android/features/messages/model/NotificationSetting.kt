/*
 * Notification toggle whose enabled flag lives in Compose state, so composables reading isEnabled
 * recompose when it is set.
 */
package com.zenmebex.android.features.messages.model

import androidx.annotation.StringRes
import androidx.compose.runtime.mutableStateOf

class NotificationSetting(val key: String, @StringRes val label: Int, isEnabled: Boolean) {

  private val enabledState = mutableStateOf(isEnabled)

  var isEnabled: Boolean
    get() = enabledState.value
    set(value) {
      enabledState.value = value
    }

}
