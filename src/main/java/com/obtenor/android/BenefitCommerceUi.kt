/*
 * Shows a modal bottom sheet that lists benefit products from the controller's snapshot, with a
 * points balance, refresh and retry actions, and a status line. The controller's state drives the
 * screen. LOADING and REDEEMING count as busy and disable the buttons, RETRY_REQUIRED adds a retry
 * button, and BenefitStatus turns each state into a message. Tapping a product only stores a local
 * selection. A confirmation dialog then rechecks the current snapshot and state through
 * benefitUnavailable before Confirm passes the product to controller.redeem. benefitTerms formats
 * the price, quantity, validity and period limit shown in that dialog.
 */
package com.obtenor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * ModalBottomSheet needs the Material 3 experimental opt-in. onDismiss runs both from the sheet's
 * own dismiss request and from the close button.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun BenefitCommerceSheet(
    controller: BenefitCommerceController,
    tokens: AppThemeTokens,
    onDismiss: () -> Unit,
) {
    val snapshot = controller.snapshot
    val state = controller.state
    // The pending selection is dropped whenever the controller, snapshot or state changes.
    var selected by remember(controller, snapshot, state) { mutableStateOf<BenefitProduct?>(null) }
    // Only LOADING and REDEEMING are busy. Error, refresh-required and retry-required states leave
    // the refresh and retry buttons enabled.
    val busy = state == BenefitCommerceState.LOADING ||
        state == BenefitCommerceState.REDEEMING

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        shape = ContinuousRoundedCornerShape(24.dp),
        containerColor = tokens.surface,
    ) {
        Column(Modifier.fillMaxWidth().padding(24.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(uiText("积分商城", "Benefits"), color = tokens.text, style = MaterialTheme.typography.headlineMedium)
                    Text(
                        uiText("商品信息来自服务端；最终积分与名额以服务端确认为准，口令不写入请求记录。", "Data comes from the server. Final points and limits are server-confirmed; codes stay out of requests and logs."),
                        color = tokens.muted,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // Only the close icon is gated by busy. The sheet's onDismissRequest above still
                // calls onDismiss while a request is running.
                IconButton(onClick = onDismiss, enabled = !busy) {
                    Icon(Icons.Rounded.Close, BenefitCommerceText.close, tint = tokens.muted)
                }
            }
            Spacer(Modifier.height(14.dp))
            // With no snapshot, for example before any refresh has finished, the balance shows as
            // 0.
            ProfilePill(uiText("积分 ${snapshot?.balance ?: 0}", "Points ${snapshot?.balance ?: 0}"), tokens)
            Spacer(Modifier.height(12.dp))

            // isNullOrBlank is true for a null snapshot, so this text appears only when a snapshot
            // exists and white has non-whitespace content.
            if (!snapshot?.white.isNullOrBlank()) {
                Text(
                    text = snapshot?.white.orEmpty(),
                    color = tokens.muted,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(10.dp))
            }

            // A null snapshot and an empty product list both show the empty state. Each branch
            // offers its own refresh button.
            if (snapshot == null || snapshot.products.isEmpty()) {
                EmptyState(BenefitCommerceText.noProducts, tokens)
                BenefitAction(
                    label = BenefitCommerceText.refresh,
                    onClick = controller::refresh,
                    enabled = !busy,
                    tokens = tokens,
                )
            } else {
                // The list is capped at 384 dp and scrolls on its own, so a long catalogue keeps
                // the refresh and status rows below it.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 384.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // A row tap only records the selection. Nothing is redeemed until Confirm is
                    // pressed in the dialog.
                    snapshot.products.forEach { product ->
                        BenefitProductRow(product, tokens) { selected = product }
                    }
                }
                Spacer(Modifier.height(12.dp))
                BenefitAction(
                    label = BenefitCommerceText.refresh,
                    onClick = controller::refresh,
                    enabled = !busy,
                    tokens = tokens,
                )
            }

            // An unconfirmed redemption blocks new ones until the original request is resent.
            if (state == BenefitCommerceState.RETRY_REQUIRED) {
                BenefitAction(uiText("重试", "Retry"), controller::retry, enabled = !busy, tokens = tokens)
            }
            BenefitStatus(controller, tokens)
            Spacer(Modifier.height(18.dp))
        }
    }

    // The dialog reads controller.snapshot and controller.state afresh instead of using the values
    // captured above. The chosen product must still equal an entry in the current list, so a
    // product whose fields changed on refresh leaves Confirm disabled.
    selected?.let { product ->
        val currentSnapshot = controller.snapshot
        val canConfirm = currentSnapshot != null &&
            currentSnapshot.products.any { it == product } &&
            benefitUnavailable(product, currentSnapshot, controller.state) == null

        // Confirm clears the selection before calling redeem, so the dialog closes as the request
        // starts. Cancel and taps outside only clear the selection. The terms text is still shown
        // when Confirm is disabled.
        AlertDialog(
            onDismissRequest = { selected = null },
            confirmButton = {
                BenefitAction(
                    label = uiText("确认兑换", "Confirm"),
                    onClick = {
                        selected = null
                        controller.redeem(product)
                    },
                    enabled = canConfirm,
                    tokens = tokens,
                )
            },
            dismissButton = {
                TextButton(onClick = { selected = null }) {
                    Text(uiText("取消", "Cancel"), color = tokens.text)
                }
            },
            title = {
                Text(uiText("确认兑换", "Confirm redemption"))
            },
            text = {
                Text(
                    buildString {
                        appendLine(uiText(product.titleZh, product.titleEn))
                        appendLine(benefitTerms(product))
                        append(
                            uiText(
                                "确认后将提交兑换，最终以服务端结果为准。",
                                "Confirm to submit. The server determines the final result.",
                            ),
                        )
                    },
                )
            },
            shape = ContinuousRoundedCornerShape(24.dp),
            containerColor = tokens.surface,
            titleContentColor = tokens.text,
            textContentColor = tokens.text,
        )
    }
}

/**
 * This pill-shaped button uses the inverse theme colours and keeps a minimum height of 48 dp. The
 * sheet uses it for refresh, retry and confirm.
 */
@Composable
internal fun BenefitAction(
    label: String,
    onClick: () -> Unit,
    enabled: Boolean,
    tokens: AppThemeTokens,
) {
    Button(
        onClick = onClick,
        modifier = Modifier.heightIn(min = 48.dp),
        enabled = enabled,
        shape = CircleShape,
        colors = ButtonDefaults.buttonColors(containerColor = tokens.inverse, contentColor = tokens.inverseText),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
    ) {
        Text(label)
    }
}

/**
 * Builds the two-line terms text. Only the period values "week" and "month" are translated; any
 * other value is printed as it is. For example, pricePoints 100, quantity 1, validityDays 30,
 * period "month", periodLimit 2 and remainingPurchases 1 give "100 points · Quantity 1 · Valid 30
 * days" and then "Limit 2 per month, 1 remaining". The Chinese text puts the period before the
 * limit.
 */
private fun benefitTerms(product: BenefitProduct) = uiText(
    "${product.pricePoints} 积分 · 数量 ${product.quantity} · 有效 ${product.validityDays} 天\n" +
        "${if (product.period == "week") "每周" else if (product.period == "month") "每月" else product.period}" +
        "限购 ${product.periodLimit}，剩余 ${product.remainingPurchases} 次",
    "${product.pricePoints} points · Quantity ${product.quantity} · Valid ${product.validityDays} days\n" +
        "Limit ${product.periodLimit} " +
        "${if (product.period == "week") "per week" else if (product.period == "month") "per month" else product.period}" +
        ", ${product.remainingPurchases} remaining",
)

/**
 * Returns the first blocking reason, or null when the product may be confirmed. The checks run in
 * this order: state, redemption switch, product flag, remaining purchases, then balance. For
 * example, with READY, both flags true, 1 purchase remaining, balance 80 and price 100, the result
 * is the insufficient-points text. With a balance of exactly 100 it is null, because the
 * comparison is strictly less-than.
 */
private fun benefitUnavailable(
    product: BenefitProduct,
    snapshot: BenefitSnapshot,
    state: BenefitCommerceState,
): String? = when {
    // Any state other than READY blocks first. This covers RETRY_REQUIRED, so no new product can
    // be confirmed until the earlier request is settled.
    state != BenefitCommerceState.READY ->
        uiText("请先处理当前状态并刷新", "Resolve the current status and refresh")
    !snapshot.redemptionEnabled ->
        uiText("兑换暂未开放", "Redemption unavailable")
    !product.available ->
        uiText("商品暂不可兑换", "Product unavailable")
    // A remaining count of zero or below blocks, even when the balance is enough.
    product.remainingPurchases <= 0 ->
        uiText("已达周期限购", "Purchase limit reached")
    snapshot.balance < product.pricePoints ->
        uiText("积分不足", "Insufficient points")
    else -> null
}

@Composable
internal fun BenefitStatus(
    controller: BenefitCommerceController,
    tokens: AppThemeTokens,
) {
    // This when is used as an expression and has no else branch. Every BenefitCommerceState value
    // therefore needs a branch here, or the code will not compile.
    val text = when (controller.state) {
        BenefitCommerceState.IDLE ->
            uiText("请刷新以获取服务端数据。", "Refresh to load server data.")
        BenefitCommerceState.LOADING ->
            uiText("正在获取商城数据。", "Loading benefits.")
        // READY has no message, so text is null and no status line is drawn.
        BenefitCommerceState.READY -> null
        BenefitCommerceState.REDEEMING ->
            uiText("正在提交原请求，请等待结果。", "Submitting the request.")
        BenefitCommerceState.RETRY_REQUIRED ->
            uiText("上次兑换结果尚未确认。请重试原请求，确认前不能发起新兑换。", "The previous result is unconfirmed. Retry the original request before another redemption.")
        BenefitCommerceState.REFRESH_REQUIRED ->
            uiText("请刷新数据后重新确认商品。", "Refresh before confirming a product again.")
        // This message tells the user not to clear app data. The redemption and retry messages
        // here depend on locally stored request records.
        BenefitCommerceState.STORAGE_ERROR ->
            uiText("本地请求记录异常，暂不能兑换或重试。请联系支持处理，勿清除应用数据。", "Local request storage failed. Redemption and retry are unavailable; contact support and do not clear app data.")
        BenefitCommerceState.ERROR ->
            uiText("商城数据获取失败，请刷新重试。", "Could not load benefits. Refresh to retry.")
    }
    text?.let {
        Text(it, color = tokens.muted, style = MaterialTheme.typography.bodyMedium)
    }
}
