package com.obtenor.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The label of the guest's button that opens sign-in.
 */
@Composable
internal fun openAccountLabel() {
    Text(uiText("登录 / 注册", "Sign in / Register"))
}
