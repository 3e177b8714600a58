package com.obtenor.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Labelled text field on the theme surface, filling the width it is given (modifier may narrow it,
 * e.g. with a weight). An empty placeholder shows none; minHeight lets a multi-line field start
 * taller; visualTransformation and keyboardOptions serve a masked field.
 */
@Composable
fun SoftInputField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    tokens: AppThemeTokens,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    singleLine: Boolean = true,
    minHeight: Dp = Dp.Unspecified,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = minHeight),
        label = { Text(label) },
        placeholder = if (placeholder.isEmpty()) null else { { Text(placeholder) } },
        visualTransformation = visualTransformation,
        keyboardOptions = keyboardOptions,
        singleLine = singleLine,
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
