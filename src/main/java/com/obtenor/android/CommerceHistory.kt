/*
 * Renders the commerce history and referral screens from state held by their controllers. Each
 * view is a LazyColumn whose rows depend on what the controller has loaded. In the history view,
 * selecting an entry sets `controller.selected`, which opens a receipt dialog fed by
 * `controller.receipt`. Closing that dialog goes back through `dismissReceipt`, and retrying goes
 * through `openReceipt`. The shared helpers build the heading with its refresh button, the
 * load-status line, and the entry title, status and validity texts. Every label passes a Chinese
 * and an English string to `uiText`.
 */
package com.obtenor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.time.Instant
import org.json.JSONObject

/**
 * Wraps the history view in a modal bottom sheet. `onDismiss` runs only on the sheet's dismiss
 * request, and `snapshot` and `products` are passed through unchanged.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun CommerceHistorySheet(
    controller: CommerceHistoryController,
    tokens: AppThemeTokens,
    onDismiss: () -> Unit,
    snapshot: AvatarShopSnapshot? = null,
    products: Map<String, String> = emptyMap()
) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        shape = ContinuousRoundedCornerShape(24.dp),
        containerColor = tokens.surface
    ) { CommerceHistoryView(controller, tokens, snapshot = snapshot, products = products) }
}

/**
 * Lists the intro and actions first, then, once history has loaded, the summary, filter and
 * filtered entries. It also shows a receipt dialog while an entry is selected.
 */
@Composable
internal fun CommerceHistoryView(
    controller: CommerceHistoryController,
    tokens: AppThemeTokens,
    modifier: Modifier = Modifier,
    snapshot: AvatarShopSnapshot? = null,
    products: Map<String, String> = emptyMap()
) {
    val history = controller.history.value
    // 0 shows every entry, 1 only avatar entries, any other value only non-avatar entries
    val filter = remember { mutableStateOf(0) }
    LazyColumn(
        modifier.fillMaxWidth().heightIn(max = 640.dp),
        contentPadding = PaddingValues(24.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp)
    ) {
        item { HistoryIntro(tokens, controller) }
        item { HistoryActions(controller, tokens) }
        if (history != null) {
            item { HistorySummary(history, tokens) }
            item { HistoryFilter(tokens, filter) }
            // The filter is applied on every composition. With filter 1, only entries whose
            // `avatar` is true are kept. With filter 2, the check `(2 == 1)` is false, so only
            // non-avatar entries are kept.
            val entries = history.entries.filter {
                filter.value == 0 || it.avatar == (filter.value == 1)
            }
            // When the filter leaves no entries, the summary and filter rows stay visible above a
            // single empty-state row.
            if (entries.isEmpty()) item { EmptyHistory(tokens) }
            // Keying rows by `id` requires ids to be unique within the list, because LazyColumn
            // rejects duplicate keys at runtime.
            items(entries, key = { it.id }) {
                HistoryEntryRow(it, tokens, history, controller, products, snapshot)
            }
        }
    }
    // The dialog is driven only by `controller.selected`. Both the Close button and an outside
    // dismiss call `dismissReceipt`, which is expected to clear it.
    val selected = controller.selected
    if (selected != null) {
        AlertDialog(
            onDismissRequest = { controller.dismissReceipt() },
            confirmButton = {
                CommerceHistoryAction(
                    uiText("关闭", "Close"),
                    { controller.dismissReceipt() }, true, tokens
                )
            },
            dismissButton = {
                if (controller.receipt.state == CommerceReadState.ERROR) {
                    // Retry is offered only in the ERROR state and reloads the receipt for the
                    // same selected entry.
                    CommerceHistoryAction(
                        uiText("重试", "Retry"),
                        { controller.openReceipt(selected) }, true, tokens
                    )
                }
            },
            title = {
                Text(
                    entryTitle(snapshot, selected),
                    style = MaterialTheme.typography.titleMedium
                )
            },
            text = {
                Column(
                    Modifier
                        .heightIn(max = 380.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // The status line comes first, and the receipt detail appears only once
                    // `receipt.value` is non-null.
                    CommerceReadStatus(controller.receipt.state, tokens)
                    controller.receipt.value?.let { detail ->
                        Text(
                            historyStatus(detail.status, detail.refundId != null),
                            color = tokens.text
                        )
                        // Shows the points charged for this receipt as formatted by
                        // `commerceCharge`.
                        Text(commerceCharge(detail.points))
                        Text(
                            uiText(
                                "领取 / 兑换时间\n${commerceBeijingTime(detail.createdAt)}（北京时间）",
                                "Acquired\n${commerceBeijingTime(detail.createdAt)} (Beijing time)"
                            )
                        )
                        // The entry is copied with the receipt's status, so the validity text
                        // follows the freshly loaded receipt rather than the list entry. `include
                        // = true` adds the usage breakdown. If history is null, `exportedAt` is
                        // null and the lot is never marked expired.
                        HistoryValidity(
                            selected.copy(status = detail.status),
                            history?.exportedAt, tokens, include = true
                        )
                        HistoryCredentials(detail, tokens)
                    }
                }
            },
            shape = ContinuousRoundedCornerShape(24.dp),
            containerColor = tokens.surface,
            titleContentColor = tokens.text,
            textContentColor = tokens.text
        )
    }
}

/**
 * The snapshot's product title is used only for avatar entries whose `productId` matches a
 * snapshot product. Every other entry falls back to a generic title chosen by kind.
 */
internal fun entryTitle(snapshot: AvatarShopSnapshot?, entry: CommerceHistoryEntry): String =
    snapshot?.products?.firstOrNull { entry.avatar && it.id == entry.productId }?.title
        ?: historyProductTitle(entry)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CommerceReferralSheet(
    controller: CommerceReferralController,
    tokens: AppThemeTokens,
    onDismiss: () -> Unit
) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        shape = ContinuousRoundedCornerShape(24.dp),
        containerColor = tokens.surface
    ) { CommerceReferralView(controller, tokens) }
}

/**
 * Shows the referral code, share controls and rewards once the referral has loaded. The intro and
 * actions rows are always present.
 */
@Composable
fun CommerceReferralView(
    controller: CommerceReferralController,
    tokens: AppThemeTokens,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val referral = controller.referral.value
    // Keying `remember` on `referral` resets the copied flag whenever a different referral value
    // arrives.
    val copied = remember(referral) { mutableStateOf(false) }
    LazyColumn(
        modifier.fillMaxWidth().heightIn(max = 640.dp),
        contentPadding = PaddingValues(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item { ReferralIntro(tokens, controller) }
        item { ReferralActions(controller, tokens) }
        if (referral != null) {
            item { ReferralNotice(tokens) }
            item { ReferralCodeCard(referral, tokens) }
            item { ReferralShareHint(referral, tokens) }
            // The share button receives the copied state so it can set the flag; the confirmation
            // row below appears only after that.
            item { ReferralShareButton(context, referral, copied, controller, tokens) }
            if (copied.value) item { ReferralCopied(tokens) }
            val rewards = referral.rewards
            // A referral without rewards shows a single placeholder row instead of the four reward
            // rows.
            if (rewards == null) {
                item { ReferralNoRewards(tokens) }
            } else {
                item { ReferralRewardSummary(rewards, tokens) }
                item { ReferralRewardDetail(rewards, tokens) }
                item { ReferralRewardProgress(rewards, tokens) }
                item { ReferralRewardFooter(rewards, tokens) }
            }
            item { ReferralRules(controller, context, tokens) }
            item { ReferralFootnote(tokens) }
            // The share error row sits at the end of the list and appears only while
            // `controller.shareFailed` is true.
            if (controller.shareFailed) item { ReferralShareError(tokens) }
        }
    }
}

/**
 * A title row with a Refresh button. The button is disabled while the user is signed out or a load
 * is in progress, so a second load cannot start during the first.
 */
@Composable
internal fun CommerceHistoryHeading(
    title: String,
    tokens: AppThemeTokens,
    state: CommerceReadState,
    onRefresh: () -> Unit
) = Row(
    Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.spacedBy(8.dp),
    verticalAlignment = Alignment.CenterVertically
) {
    Text(
        title,
        modifier = Modifier.weight(1f),
        color = tokens.text,
        style = MaterialTheme.typography.titleLarge
    )
    CommerceHistoryAction(
        uiText("刷新", "Refresh"),
        onRefresh,
        state != CommerceReadState.SIGNED_OUT && state != CommerceReadState.LOADING,
        tokens
    )
}

/**
 * A pill-shaped button in the inverse theme colours, at least 48dp tall.
 */
@Composable
internal fun CommerceHistoryAction(
    label: String,
    onClick: () -> Unit,
    enabled: Boolean,
    tokens: AppThemeTokens
) = Button(
    onClick,
    modifier = Modifier.heightIn(min = 48.dp),
    enabled = enabled,
    shape = CircleShape,
    colors = ButtonDefaults.buttonColors(
        containerColor = tokens.inverse,
        contentColor = tokens.inverseText
    ),
    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)
) { Text(label) }

/**
 * The progress bar appears only in LOADING. READY maps to null, so no status text is drawn in that
 * state.
 */
@Composable
internal fun CommerceReadStatus(state: CommerceReadState, tokens: AppThemeTokens) {
    if (state == CommerceReadState.LOADING) {
        LinearProgressIndicator(Modifier.fillMaxWidth(), color = tokens.inverse)
    }
    when (state) {
        CommerceReadState.IDLE -> uiText("尚未加载", "Not loaded")
        CommerceReadState.SIGNED_OUT -> uiText("请先登录", "Sign in first")
        CommerceReadState.LOADING -> uiText("正在读取服务端记录", "Loading server records")
        CommerceReadState.ERROR -> uiText(
            "读取失败或返回格式不兼容，请刷新重试。",
            "Loading failed or the response is incompatible. Refresh to retry."
        )
        CommerceReadState.READY -> null
    }?.let { Text(it, color = tokens.muted, style = MaterialTheme.typography.bodyMedium) }
}

/**
 * The title is chosen in order: avatar first, then the lot kind. A non-avatar entry with no lot,
 * or with an unlisted kind, gets the generic label.
 */
private fun historyProductTitle(entry: CommerceHistoryEntry) = when {
    entry.avatar -> uiText("同伴形象", "Companion appearance")
    entry.lot?.kind == "chat" -> uiText("文字对话补充额度", "Extra text replies")
    entry.lot?.kind == "card" -> uiText("兴趣卡片补充额度", "Extra interest cards")
    else -> uiText("补充权益", "Extra benefits")
}

/**
 * Unknown status strings map to "unrecognized", and a refund adds a suffix. For example,
 * ("revoked", true) gives "Revoked · Refund recorded".
 */
internal fun historyStatus(status: String, refunded: Boolean) =
    (when (status) {
        "active" -> uiText("已发放", "Issued")
        "revoked" -> uiText("已撤销", "Revoked")
        else -> uiText("状态待确认", "Status unrecognized")
    }) + if (refunded) uiText(" · 有退款记录", " · Refund recorded") else ""

/**
 * Avatar entries use `avatarValidity`, and entries without a lot show a pending message. Otherwise
 * the text gives the expiry plus the remaining count over the issued count.
 */
@Composable
internal fun HistoryValidity(
    entry: CommerceHistoryEntry,
    exportedAt: String?,
    tokens: AppThemeTokens,
    include: Boolean = false
) {
    val lot = entry.lot
    val text = when {
        entry.avatar -> avatarValidity(entry.status)
        lot == null -> uiText(
            "有效期与余量待更新",
            "Validity and allowance awaiting update"
        )
        else -> {
            // Expiry is judged against the history's export time, not the device clock. An
            // `expiresAt` equal to `exportedAt` counts as expired, because it is not after it.
            // `Instant.parse` throws if either string is not an ISO-8601 instant.
            val expired = exportedAt != null &&
                !Instant.parse(lot.expiresAt).isAfter(Instant.parse(exportedAt))
            uiText(
                "${if (expired) "已到期" else "有效至"} ${commerceBeijingTime(lot.expiresAt)}\n" +
                    "剩余 ${lot.remaining} / ${lot.issued}",
                "${if (expired) "Expired" else "Valid until"} ${commerceBeijingTime(lot.expiresAt)}\n" +
                    "Remaining ${lot.remaining} / ${lot.issued}"
            ) + if (include) {
                // The reserved, consumed and expired counts are added only when `include` is set,
                // as the receipt dialog does.
                uiText(
                    "\n使用中 ${lot.reserved} · 已用 ${lot.consumed} · 已过期 ${lot.expired}",
                    "\nIn use ${lot.reserved} · Used ${lot.consumed} · Expired ${lot.expired}"
                )
            } else ""
        }
    }
    Text(text, color = tokens.muted, style = MaterialTheme.typography.bodySmall)
}

@Composable
private fun HistoryCredentials(
    detail: CommerceHistoryReceipt,
    tokens: AppThemeTokens
) {
    // Keying on `detail` collapses the panel again whenever a different receipt is loaded.
    var expanded by remember(detail) { mutableStateOf(false) }
    TextButton({ expanded = !expanded }, shape = CircleShape) {
        Text(
            if (expanded) uiText("收起技术凭据", "Hide technical details")
            else uiText("技术凭据", "Technical details"),
            color = tokens.muted
        )
    }
    if (expanded) {
        // `listOfNotNull` drops any absent asset, sku or refund line. The receipt id and status
        // lines are always present.
        Text(
            listOfNotNull(
                "receipt_id: ${detail.id}",
                detail.assetId?.let { "asset_id: $it" },
                detail.sku?.let { "sku: $it" },
                "status: ${detail.status}",
                detail.refundId?.let { "refund_id: $it" }
            ).joinToString("\n"),
            color = tokens.muted,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
