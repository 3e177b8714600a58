/*
 * Draws one redemption record as a tappable rounded surface, and a tap hands the entry to
 * controller.openReceipt. The line under the title joins commerceCharge, commerceBeijingTime and
 * historyStatus with dots. HistoryValidity adds the validity line, judged against the history's
 * export time.
 */
package com.obtenor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * One record: product name (the benefit title by sku from products, else the receipt's title), charge, time, status and validity. Tapping it opens its receipt.
 */
@Composable
internal fun LazyItemScope.HistoryEntryRow(
    entry: CommerceHistoryEntry,
    tokens: AppThemeTokens,
    history: CommerceHistorySnapshot,
    controller: CommerceHistoryController,
    products: Map<String, String>,
    snapshot: AvatarShopSnapshot?,
) {
    // products maps a product id to its title. If the entry has no product id, or its id is not in
    // the map, entryTitle is used with the shop snapshot.
    val title = entry.productId?.let { products[it] } ?: entryTitle(snapshot, entry)
    Surface(
        onClick = { controller.openReceipt(entry) },
        modifier = Modifier.fillMaxWidth(),
        shape = ContinuousRoundedCornerShape(18.dp),
        color = tokens.soft,
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, color = tokens.text, style = MaterialTheme.typography.titleSmall)
            // historyStatus gets the raw status together with whether the entry has a refund id.
            Text(
                "${commerceCharge(entry.points)} · ${commerceBeijingTime(entry.createdAt)} · ${historyStatus(entry.status, entry.refundId != null)}",
                color = tokens.muted,
                style = MaterialTheme.typography.bodySmall,
            )
            // Validity is judged against history.exportedAt, the time the whole history was
            // exported.
            HistoryValidity(entry, history.exportedAt, tokens)
        }
    }
}
