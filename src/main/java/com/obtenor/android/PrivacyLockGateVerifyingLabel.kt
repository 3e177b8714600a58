/*
 * Chooses the unlock button text from the shared verifying flag; reading its value here makes the
 * label recompose whenever verification starts or ends.
 */
package com.obtenor.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

/** [PrivacyLockGate] 解锁按钮文案。 */
@Composable
internal fun RowScope.PrivacyLockGateVerifyingLabel(verifying: MutableState<Boolean>) {
    val v = verifying.value
    Text(
        if (v) "正在验证…" else "解锁",
        fontWeight = FontWeight.Bold,
    )
}
