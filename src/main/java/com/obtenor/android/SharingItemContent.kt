/*
 * Draws one shared memory fact as a card: its title, its value, any revocation error for that
 * fact, an "Allowed" badge and a revoke action. All state arrives through parameters, and the
 * function reads each per-item value by `fact.id`. In selection mode a checkbox is drawn before
 * the title and the revoke button is hidden. Outside selection mode, pressing the button hands the
 * whole fact to `onRevoke`. The test tags carry the fact id so each element can be found per item.
 */
package com.obtenor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun SharingItemContent(
    fact: StableMemoryFact,
    tokens: AppThemeTokens,
    pendingRevocations: List<String>,
    selectedIds: Set<String>,
    selectionMode: Boolean,
    loading: Boolean,
    itemBusy: Boolean,
    revocationErrors: Map<String, String>,
    selectableIds: Set<String>,
    onToggleSelected: (String) -> Unit,
    onRevoke: (StableMemoryFact) -> Unit,
) {
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The checkbox only appears in selection mode, so the title row has one child fewer in
            // normal mode.
            if (selectionMode) {
                // With `onCheckedChange = null` the checkbox does not react to taps itself. It
                // only mirrors whether `selectedIds` holds this fact's id, and it looks disabled
                // while `itemBusy` is true.
                Checkbox(
                    checked = selectedIds.contains(fact.id),
                    onCheckedChange = null,
                    enabled = !itemBusy,
                    colors = CheckboxDefaults.colors(
                        checkedColor = tokens.inverse,
                        uncheckedColor = tokens.muted,
                        checkmarkColor = tokens.inverseText
                    )
                )
            }
            // `weight(1f)` lets the title take whatever width the checkbox leaves, so long titles
            // wrap instead of pushing the row wider.
            Text(
                fact.title,
                modifier = Modifier
                    .weight(1f)
                    .testTag("sharing-title-${fact.id}"),
                color = tokens.muted,
                fontSize = 14.sp,
                lineHeight = 21.sp,
                letterSpacing = 0.sp,
                fontWeight = FontWeight.Medium
            )
        }
        Text(
            fact.value,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("sharing-value-${fact.id}"),
            color = tokens.text,
            fontSize = 18.sp,
            lineHeight = 28.sp,
            letterSpacing = 0.sp,
            fontWeight = FontWeight.SemiBold
        )
        // The error line is drawn only when `revocationErrors` has an entry for this id. The
        // polite live region makes accessibility services read the message aloud when it appears
        // or changes, without interrupting current speech.
        revocationErrors[fact.id]?.let {
            Text(
                it,
                modifier = Modifier
                    .testTag("sharing-error-${fact.id}")
                    .semantics { liveRegion = LiveRegionMode.Polite },
                color = tokens.muted,
                fontSize = 13.sp,
                lineHeight = 20.sp,
                letterSpacing = 0.sp
            )
        }
        // `SpaceBetween` keeps the badge at the start of the row and the revoke button at the end.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Icon(
                    painterResource(R.drawable.ic_lucide_shield_check),
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = tokens.inverse
                )
                Text(
                    uiText("已授权", "Allowed"),
                    color = tokens.inverse,
                    fontSize = 12.sp,
                    lineHeight = 18.sp,
                    letterSpacing = 0.sp,
                    fontWeight = FontWeight.Medium
                )
            }
            // The button needs three conditions at once. For example, if the item is idle and not
            // loading but its id is missing from `selectableIds`, the button is still shown but
            // stays disabled.
            if (!selectionMode) TextButton(
                onClick = { onRevoke(fact) },
                modifier = Modifier.testTag("sharing-revoke-${fact.id}"),
                enabled = !itemBusy && !loading && selectableIds.contains(fact.id)
            ) {
                RevokeButtonText(tokens = tokens)
            }
        }
    }
}
