package com.obtenor.android

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation

/**
 * Full-width, single-line password field in the SoftInputField look: the text is masked and the
 * keyboard is the password keyboard.
 */
@Composable
fun SecretInputField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    tokens: AppThemeTokens,
    placeholder: String = "",
) {
    SoftInputField(
        value, onValueChange, label, tokens,
        placeholder = placeholder,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password),
    )
}
