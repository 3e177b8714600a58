package com.obtenor.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * SoftInputField bound to a draft state: typing writes straight into state.
 */
@Composable
fun InputField(
    state: MutableState<String>,
    label: String,
    tokens: AppThemeTokens,
) {
    SoftInputField(state.value, { state.value = it }, label, tokens)
}
