package com.obtenor.android

import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Account form button, at least 48 dp tall. A highlighted button uses the inverse colours; the
 * other sits quietly on the surface colour.
 */
@Composable
fun ActionButton(
    label: String,
    highlighted: Boolean,
    tokens: AppThemeTokens,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = 48.dp),
        shape = ContinuousRoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (highlighted) tokens.inverse else tokens.surface,
            contentColor = if (highlighted) tokens.inverseText else tokens.text,
        ),
    ) {
        Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
