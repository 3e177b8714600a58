/*
 * Builds a scrolling list, capped at 600dp tall, that stacks a header, an optional busy notice, a
 * summary, actions, an optional retry notice and an optional receipt. When a snapshot is present,
 * it then lists product rows and lot rows, each under headers and with an empty placeholder. Busy
 * and state flags are passed down to the header, the retry notice and the product rows. The same
 * selected holder goes to every product row, so all rows share one selection.
 */
package com.obtenor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun ColumnScope.BenefitCommerceSheetColumn(
    tokens: AppThemeTokens,
    controller: BenefitCommerceController,
    busy: Boolean,
    state: BenefitCommerceState,
    snapshot: BenefitSnapshot?,
    selected: MutableState<BenefitProduct?>
) {
    // There is no top padding, so the header item sits flush with the top while the sides and
    // bottom get 24dp.
    LazyColumn(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 600.dp),
        contentPadding = PaddingValues(
            start = 24.dp,
            end = 24.dp,
            bottom = 24.dp
        ),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            SheetHeader(
                tokens = tokens,
                controller = controller,
                busy = busy,
                state = state
            )
        }

        // The busy flag also goes to the header and the retry notice, so these change along with
        // this notice.
        if (busy) {
            item { BusyNotice(tokens) }
        }

        item { SheetSummary(snapshot = snapshot, tokens = tokens) }

        item { SheetActions(tokens = tokens, controller = controller) }

        if (state == BenefitCommerceState.RETRY_REQUIRED) {
            item {
                RetryNotice(
                    tokens = tokens,
                    controller = controller,
                    busy = busy
                )
            }
        }

        // The receipt is read from the controller and shown whenever it is non-null, whatever the
        // state.
        controller.receipt?.let { receipt ->
            item {
                ReceiptView(
                    receipt = receipt,
                    tokens = tokens
                )
            }
        }

        // Everything below appears only with a snapshot, while the summary above is still composed
        // with a null one.
        snapshot?.let { activeSnapshot ->
            item { SnapshotHeader(tokens = tokens) }

            item { ProductsHeader(tokens = tokens) }

            if (activeSnapshot.products.isEmpty()) {
                item { EmptyProducts(tokens = tokens) }
            }

            // LazyColumn keys must be unique across the whole list, so duplicate skus, or a sku
            // equal to a lot id, throw at layout.
            items(
                count = activeSnapshot.products.size,
                key = { index -> activeSnapshot.products[index].sku }
            ) { index ->
                ProductRow(
                    product = activeSnapshot.products[index],
                    snapshot = activeSnapshot,
                    state = state,
                    selected = selected,
                    tokens = tokens
                )
            }

            item { LotsHeader(tokens = tokens) }

            item { LotsTitle(tokens = tokens) }

            if (activeSnapshot.lots.isEmpty()) {
                item { EmptyLots(tokens = tokens) }
            }

            // With no lots this adds nothing, and the placeholder above is the only lots row.
            items(
                count = activeSnapshot.lots.size,
                key = { index -> activeSnapshot.lots[index].id }
            ) { index ->
                LotRow(
                    lot = activeSnapshot.lots[index],
                    tokens = tokens
                )
            }
        }
    }
}
