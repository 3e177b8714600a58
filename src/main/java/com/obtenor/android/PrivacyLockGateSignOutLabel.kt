/*
 * Shows the sign-out text as semi-bold in the accent colour the caller passes, inside the button
 * row the gate supplies.
 */
package com.obtenor.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

/** [PrivacyLockGate] 的「退出登录」按钮文案，使用强调色。 */
@Composable
internal fun RowScope.PrivacyLockGateSignOutLabel(accent: Color) {
    Text(
        "退出登录",
        color = accent,
        fontWeight = FontWeight.SemiBold,
    )
}
