package com.obtenor.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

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
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        placeholder = if (placeholder.isEmpty()) null else { { Text(placeholder) } },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password),
        singleLine = true,
        shape = ContinuousRoundedCornerShape(16.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = tokens.text,
            unfocusedTextColor = tokens.text,
            focusedContainerColor = tokens.surface,
            unfocusedContainerColor = tokens.surface,
            focusedBorderColor = tokens.inverse,
            unfocusedBorderColor = tokens.line,
            cursorColor = tokens.inverse,
            focusedLabelColor = tokens.text,
            unfocusedLabelColor = tokens.muted,
            focusedPlaceholderColor = tokens.muted,
            unfocusedPlaceholderColor = tokens.muted,
        ),
    )
}
