package com.obtenor.android

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Small capsule button on the soft colour, quieter than the inverse primary buttons.
 */
@Composable
fun CompactSecondaryButton(
    label: String,
    tokens: AppThemeTokens,
    onClick: () -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) {
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = 40.dp),
        enabled = enabled,
        shape = CircleShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = tokens.soft,
            contentColor = tokens.text,
        ),
    ) {
        Text(label, style = compactControlText())
    }
}
