/*
 * Picks the toggle button text from the shared verifying flag and the current setting. An ongoing
 * verification wins over the setting, and otherwise the label offers to flip the current state.
 */
package com.obtenor.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

/** [PrivacyLockScreen] 开关按钮文案。 */
@Composable
internal fun RowScope.PrivacyLockScreenToggleLabel(enabled: Boolean, verifying: MutableState<Boolean>) {
    val v = verifying.value
    Text(
        when {
            v -> "正在验证…"
            enabled -> "关闭隐私锁"
            else -> "开启隐私锁"
        },
        fontWeight = FontWeight.Bold,
    )
}
