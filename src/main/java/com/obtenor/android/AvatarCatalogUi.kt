/*
 * Shows the avatar products from the controller's snapshot as a grid, along with a progress bar,
 * any status message and a few account actions, and routes a chosen product through a confirmation
 * dialog to the controller. The AvatarCatalogOrder arranges the products using the controller's
 * recently used list, and the grid shows six of them until the user expands it. Tapping a tile
 * opens the dialog only while controller.fresh is true. The confirm button sends the product's id,
 * cost, version and offerRevision to controller.choose. Separate buttons resend
 * controller.pendingAssetId, refresh the catalog, open the photo picker or choose the default
 * appearance.
 */
package com.obtenor.android

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The disabled flag only marks the tiles as busy; the refresh, photo, default and pending-save
 * buttons and the dialog ignore it and look only at controller.busy and controller.fresh.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun AvatarCatalogChoices(
    controller: AvatarCommerceController,
    tokens: AppThemeTokens,
    onPhoto: () -> Unit,
    disabled: Boolean = false,
    compact: Boolean = false,
) {
    val snapshot = controller.snapshot
    // The ordering object persists across recompositions and is replaced only when the controller
    // or its catalogOwnerKey changes. arrange is called again on every recomposition with the
    // current recentlyUsed list. A null snapshot gives an empty product list.
    val ordering = remember(controller, controller.catalogOwnerKey) { AvatarCatalogOrder() }
    val products = snapshot?.let { ordering.arrange(it, controller.recentlyUsed) }.orEmpty()
    // This flag has no key, so the expanded state survives snapshot updates.
    val expanded = remember { mutableStateOf(false) }
    // Because this is keyed on the snapshot, a new snapshot clears any open dialog, so the cost
    // and ownership shown in the dialog come from the snapshot it was opened with.
    val confirmation = remember(snapshot) { mutableStateOf<AvatarProductUi?>(null) }

    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        if (controller.busy) {
            LinearProgressIndicator(
                Modifier.fillMaxWidth(),
                color = tokens.inverse,
                trackColor = tokens.soft,
            )
        }
        controller.message?.let {
            Text(
                it,
                color = tokens.muted,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // This button shows only while an asset is pending and resends that asset id without a
        // cost or version.
        controller.pendingAssetId?.let {
            OutlinedButton(
                onClick = { controller.choose(it) },
                enabled = !controller.busy,
                modifier = Modifier.heightIn(min = 48.dp),
                shape = CircleShape,
            ) {
                Text(uiText("继续保存形象", "Save appearance"))
            }
        }

        snapshot?.let { visibleSnapshot ->
            if (visibleSnapshot.products.isEmpty() && controller.fresh) {
                Text(
                    uiText(
                        "当前服务未返回可选形象，请刷新或确认账号的头像权限。",
                        "No appearances returned. Refresh or check this account's avatar access.",
                    ),
                    color = tokens.muted,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            Text(
                if (visibleSnapshot.free && visibleSnapshot.canClaim) {
                    uiText("有首免标记的形象可免费领取一款 · 永久有效", "Claim one eligible appearance free · Permanent")
                } else {
                    uiText("已拥有的形象可随时切换", "Switch between appearances you own")
                },
                color = tokens.muted,
                style = MaterialTheme.typography.bodyMedium,
            )
            // This notice shows only when redemption is closed and at least one product is neither
            // active nor owned and has a positive cost.
            if (!visibleSnapshot.canRedeem &&
                visibleSnapshot.products.any { it.id != visibleSnapshot.activeId && !visibleSnapshot.owned.contains(it.id) && visibleSnapshot.cost(it) > 0 }
            ) {
                Text(
                    uiText("暂未开放积分兑换", "Points redemption unavailable"),
                    color = tokens.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                // For example, when compact is false, a width of 400dp gives 3 columns, 720dp
                // gives 4 and 320dp gives 2. When compact is true, the grid always uses 3 columns.
                val columns = when {
                    compact -> 3
                    maxWidth >= 720.dp -> 4
                    maxWidth >= 360.dp -> 3
                    else -> 2
                }
                // The list is cut to six only when it has more than six items and the grid is
                // collapsed. With 7 products, the collapsed grid shows 6.
                val visibleItems = if (expanded.value || products.size <= 6) products else products.take(6)
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    visibleItems.chunked(columns).forEach { row ->
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            // The primary action ignores the tile's own product and only resends
                            // controller.pendingAssetId, if there is one. Tile clicks set the
                            // confirmation only while the controller is fresh.
                            row.forEach { product ->
                                AvatarProductTile(
                                    product = product,
                                    cost = visibleSnapshot.cost(product),
                                    active = product.id == visibleSnapshot.activeId,
                                    owned = visibleSnapshot.owned.contains(product.id),
                                    busy = disabled || controller.busy,
                                    modifier = Modifier.weight(1f),
                                    primaryAction = {
                                        controller.pendingAssetId?.let { controller.choose(it) }
                                    },
                                    secondaryAction = null,
                                    onClick = {
                                        if (controller.fresh) confirmation.value = product
                                    },
                                    tokens = tokens,
                                )
                            }
                            // Spacers pad a short last row so its tiles keep the same width as the
                            // full rows. For example, 7 items in 3 columns leave a final row of 1
                            // tile and 2 spacers.
                            repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
                        }
                    }
                }
            }
            // The toggle appears only when there are more than six products, which matches the
            // cutoff applied to the grid.
            if (products.size > 6) {
                TextButton(
                    onClick = { expanded.value = !expanded.value },
                    shape = CircleShape,
                ) {
                    Text(
                        if (expanded.value) uiText("收起", "Show less") else uiText("全部形象", "All appearances"),
                        color = tokens.text,
                    )
                }
            }
        }

        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.Top,
            maxItemsInEachRow = Int.MAX_VALUE,
        ) {
            TextButton(onClick = { controller.refresh() }, enabled = !controller.busy, shape = CircleShape) {
                Text(uiText("刷新", "Refresh"), color = tokens.text)
            }
            TextButton(
                onClick = onPhoto,
                enabled = !controller.busy,
                shape = CircleShape,
            ) { Text(uiText("从相册选择", "Choose from photos"), color = tokens.text) }
            // This button chooses the fixed id directly, with no confirmation step, and is enabled
            // only while fresh and not busy.
            TextButton(
                onClick = { controller.choose("AV-0000") },
                enabled = controller.fresh && !controller.busy,
                shape = CircleShape,
            ) { Text(uiText("默认形象", "Default appearance"), color = tokens.text) }
        }
    }

    // The dialog needs both a pending confirmation and a snapshot. If the snapshot becomes null,
    // the dialog is no longer drawn.
    confirmation.value?.let { product ->
        snapshot?.let { visibleSnapshot ->
            val cost = visibleSnapshot.cost(product)
            // The confirm button clears the confirmation before calling choose, so the dialog
            // closes even if the request fails. It is enabled only while the controller is fresh
            // and not busy and unavailable(product) returns null.
            AlertDialog(
                onDismissRequest = { confirmation.value = null },
                confirmButton = {
                    Button(
                        onClick = {
                            confirmation.value = null
                            controller.choose(product.id, cost, product.version, product.offerRevision)
                        },
                        enabled = controller.fresh &&
                            !controller.busy &&
                            visibleSnapshot.unavailable(product) == null,
                        modifier = Modifier.heightIn(min = 48.dp),
                        shape = CircleShape,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = tokens.inverse,
                            contentColor = tokens.inverseText,
                        ),
                    ) {
                        // Ownership takes precedence over cost. For example, an owned product with
                        // a cost of 50 is labelled Use, an unowned product with cost 0 is labelled
                        // Claim free, and any other product shows its redeem cost.
                        Text(
                            when {
                                visibleSnapshot.owned.contains(product.id) -> uiText("使用", "Use")
                                cost == 0 -> uiText("免费领取", "Claim free")
                                else -> uiText("确认兑换 $cost", "Redeem $cost")
                            },
                        )
                    }
                },
                dismissButton = {
                    TextButton(
                        onClick = { confirmation.value = null },
                        shape = CircleShape,
                    ) {
                        Text(uiText("取消", "Cancel"), color = tokens.text)
                    }
                },
                title = { Text(product.title) },
                text = {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The preview path comes from the controller's previews map. A product
                        // without an entry passes null to AvatarCatalogImage.
                        AvatarCatalogImage(
                            path = controller.previews[product.id],
                            title = product.title,
                            modifier = Modifier
                                .size(96.dp)
                                .align(Alignment.CenterHorizontally),
                        )
                        // The body text uses the same owned, free and paid order as the confirm
                        // button label, so both always describe the same action.
                        Text(
                            if (visibleSnapshot.owned.contains(product.id)) uiText("使用这个伙伴形象？", "Use this appearance?")
                            else if (cost == 0) uiText("本次免费领取", "Free first claim")
                            else uiText("本次扣除 $cost 积分", "Costs $cost points"),
                        )
                        Text(uiText("永久有效", "Permanent"), color = tokens.muted)
                    }
                },
                shape = ContinuousRoundedCornerShape(24.dp),
                containerColor = tokens.surface,
                titleContentColor = tokens.text,
                textContentColor = tokens.text,
            )
        }
    }
}
