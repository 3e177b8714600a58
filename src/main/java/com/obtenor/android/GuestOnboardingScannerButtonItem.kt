/*
 * Draws a full-width button with a QR scanner icon and a label, and calls onOpenScanner when
 * pressed. Its container and content colors come from the theme's surface and text tokens, not
 * from Material defaults.
 */
package com.obtenor.android

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun LazyItemScope.GuestOnboardingScannerButtonItem(
    onOpenScanner: () -> Unit,
    tokens: AppThemeTokens
) {
    // The fixed 48 dp height and the 16 dp continuous rounded corners set the button's size and
    // outline.
    Button(
        onClick = onOpenScanner,
        modifier = Modifier.fillMaxWidth().height(48.dp),
        shape = ContinuousRoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = tokens.surface,
            contentColor = tokens.text
        )
    ) {
        // The null contentDescription marks the icon as decorative, since the text beside it
        // already labels the button for accessibility services.
        Icon(Icons.Rounded.QrCodeScanner, contentDescription = null)
        // This 8 dp gap keeps the icon and the label from touching.
        Spacer(Modifier.width(8.dp))
        Text(uiText("\u626b\u7801\u8fde\u63a5\u670d\u52a1\u7aef", "Scan pairing QR"))
    }
}
