/*
 * Shows a modal bottom sheet for choosing a companion appearance, with the point balance above the
 * catalog choices. The controller feeds both the optional balance line and AvatarCatalogChoices,
 * which also gets onPhoto. Dismissing the sheet calls onDismiss.
 */
package com.obtenor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AvatarShopSheet(
    controller: AvatarCommerceController,
    tokens: AppThemeTokens,
    onDismiss: () -> Unit,
    onPhoto: () -> Unit,
) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = tokens.surface,
        shape = ContinuousRoundedCornerShape(24.dp),
    ) {
        // The sheet is capped at 680dp and scrolls inside that cap. Padding comes after
        // verticalScroll, so it scrolls with the content instead of staying fixed.
        Column(
            modifier = Modifier.fillMaxWidth().heightIn(max = 680.dp).verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            Text(uiText("伙伴形象", "Companion appearance"), style = MaterialTheme.typography.titleLarge, color = tokens.text)
            // While snapshot is null the balance line is left out and only the title and catalog
            // show.
            controller.snapshot?.let {
                Text(uiText("可用积分 ${it.balance}", "${it.balance} points available"), color = tokens.muted)
            }
            AvatarCatalogChoices(controller, tokens, onPhoto)
        }
    }
}
