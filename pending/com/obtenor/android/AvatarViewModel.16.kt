package com.obtenor.android

import android.app.Application
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// This file holds one section of the AvatarViewModel class: the billing code that restores purchases,
// reconciles a pending order, stores the pending order in preferences and maps billing errors to text.
// prefs and runtimeClient are assigned in another section. The members used here but declared in
// other sections are:
//   val runtimeBaseUrl: String
//   val accountAccessToken: String
//   val accountUserId: String
//   var currentBillingOrder: BillingOrder?
//   var billingStatus: String
//   var isBillingBusy: Boolean
//   val isMinorProtectionActive: Boolean
//   val isGuestMode: Boolean
//   fun refreshBilling(force: Boolean = false)
//   fun currentAccount(): AccountIdentity
class AvatarViewModel(application: Application) : AndroidViewModel(application) {
    private val prefs: SharedPreferences
    private val runtimeClient: RuntimeClient
    /**
     * Records that reconcilePendingBillingOrder was skipped because another billing call held
     * isBillingBusy. This section only ever sets it to true.
     */
    private var billingReconcileRequested = false
    /**
     * The coroutines capture this counter before they start and compare it after each network
     * call. A different value means the account data changed while the request was pending, so
     * late results, errors and the busy-flag reset are dropped.
     */
    private var accountDataGeneration = 0L

    /**
     * Asks the server to restore purchases for the signed-in account and reports whether a paid
     * Pro entitlement came back. Minors, guests and sessions without an access token never reach
     * the network.
     */
    fun restoreBillingPurchases() {
        if (isMinorProtectionActive) return
        if (isGuestMode || accountAccessToken.isBlank()) {
            billingStatus = uiText("请先登录账号再恢复会员状态。", "Sign in before restoring membership.")
            return
        }
        // A second request while any billing call is running is ignored silently, so these billing
        // paths never overlap.
        if (isBillingBusy) return
        val generation = accountDataGeneration
        val identity = currentAccount()
        isBillingBusy = true
        billingStatus = uiText("正在从服务端恢复购买记录。", "Restoring purchases from the server.")
        viewModelScope.launch {
            try {
                val result = runtimeClient.restoreBillingPurchases(runtimeBaseUrl, identity)
                // Returning here still runs the finally block. It drops the result when the
                // generation moved or a different user is now signed in.
                if (generation != accountDataGeneration || identity.userId != accountUserId) return@launch
                // Any plan other than "pro", including a null entitlement, gives the "checked,
                // nothing active" message rather than an error.
                billingStatus = if (result.entitlement?.plan == "pro") {
                    uiText("会员状态已恢复。", "Membership restored.")
                } else {
                    uiText("购买记录已核对，当前没有有效的付费 Pro 权益。", "Purchases were checked. No active paid Pro entitlement was found.")
                }
            } catch (error: Throwable) {
                // Unlike the success path, the catch and finally blocks check only the generation,
                // not the user id.
                if (generation == accountDataGeneration) {
                    billingStatus = billingErrorMessage(error, uiText("恢复购买失败。", "Could not restore purchases."))
                }
            } finally {
                // If the generation moved, this coroutine leaves isBillingBusy unchanged and does
                // not call refreshBilling.
                if (generation == accountDataGeneration) {
                    isBillingBusy = false
                    refreshBilling()
                }
            }
        }
    }

    /**
     * Polls the server for the outcome of one order. The id stored in preferences takes priority
     * over the in-memory currentBillingOrder, and the method does nothing when neither exists.
     */
    private fun reconcilePendingBillingOrder() {
        if (isMinorProtectionActive) return
        val orderId = pendingBillingOrderId() ?: currentBillingOrder?.orderId ?: return
        if (isGuestMode || accountAccessToken.isBlank()) return
        if (isBillingBusy) {
            billingReconcileRequested = true
            return
        }
        // A pending order saved under another user is cleared rather than reconciled. A null owner
        // passes the check.
        val persistedOwner = prefs.getString("billing_pending_order_owner", null)
        if (persistedOwner != null && persistedOwner != accountUserId) {
            clearPendingBillingOrder()
            return
        }
        val generation = accountDataGeneration
        val identity = currentAccount()
        isBillingBusy = true
        viewModelScope.launch {
            try {
                // Delays of 1.5 s, 3 s and 6 s follow attempts 0, 1 and 2. Attempt 3 has no entry,
                // so the loop ends without a final wait, about 10.5 s of waiting in total.
                val backoff = listOf(1500L, 3000L, 6000L)
                var lastError: Throwable? = null
                // Up to four attempts, waiting between them while the order is still unresolved.
                for (attempt in 0..3) {
                    // A failed call becomes a null result so the loop keeps trying. Only the most
                    // recent error is kept.
                    val result = try {
                        runtimeClient.reconcileBillingOrder(runtimeBaseUrl, identity, orderId)
                    } catch (error: Throwable) {
                        lastError = error
                        null
                    }
                    if (generation != accountDataGeneration || identity.userId != accountUserId) return@launch
                    val order = result?.order
                    // Any non-null order replaces currentBillingOrder, even one still pending, so
                    // later reads see the newest server copy.
                    if (order != null) currentBillingOrder = order
                    // Terminal statuses clear the stored pending order and stop polling. Any other
                    // status, or no order at all, falls through to the in-progress message.
                    when (order?.status) {
                        "paid" -> {
                            clearPendingBillingOrder()
                            billingStatus = uiText("支付成功，Pro 权益已由服务端确认。", "Payment succeeded and Pro was verified by the server.")
                            return@launch
                        }
                        "refunded" -> {
                            clearPendingBillingOrder()
                            billingStatus = uiText("该订单已退款，权益已重新计算。", "This order was refunded and entitlement was recalculated.")
                            return@launch
                        }
                        "closed", "failed", "conflict" -> {
                            clearPendingBillingOrder()
                            billingStatus = billingOrderStatusText(order)
                            return@launch
                        }
                    }
                    billingStatus = uiText("支付结果确认中，请稍后刷新。", "Payment confirmation is in progress. Refresh shortly.")
                    if (attempt < backoff.size) delay(backoff[attempt])
                }
                // After four unresolved attempts, the last error is raised only if no order is
                // known. With an order in memory, the in-progress message stays.
                lastError?.let { if (currentBillingOrder == null) throw it }
            } catch (error: Throwable) {
                if (generation == accountDataGeneration) {
                    billingStatus = billingErrorMessage(error, uiText("订单核对暂时失败。", "Order reconciliation is temporarily unavailable."))
                }
            } finally {
                if (generation == accountDataGeneration) {
                    isBillingBusy = false
                    refreshBilling()
                }
            }
        }
    }

    /**
     * Writes the id and its owner through one editor, so both keys are saved together. apply()
     * writes to disk asynchronously.
     */
    private fun persistPendingBillingOrder(orderId: String, owner: String) {
        prefs.edit()
            .putString("billing_pending_order_id", orderId)
            .putString("billing_pending_order_owner", owner)
            .apply()
    }

    /**
     * A blank stored id counts as absent, so reconcile falls back to currentBillingOrder.
     */
    private fun pendingBillingOrderId(): String? =
        prefs.getString("billing_pending_order_id", null)?.takeIf { it.isNotBlank() }

    private fun clearPendingBillingOrder() {
        prefs.edit()
            .remove("billing_pending_order_id")
            .remove("billing_pending_order_owner")
            .apply()
    }

    /**
     * Checks the exception message for known error codes and returns localized text. The first
     * matching branch wins, so branch order matters when a message contains several codes.
     */
    private fun billingErrorMessage(error: Throwable, fallback: String): String {
        val raw = error.message.orEmpty()
        return when {
            raw.contains("billing_disabled") -> uiText("会员购买暂未开放。", "Membership purchases are not open yet.")
            raw.contains("billing_account_not_allowlisted") -> uiText("当前账号尚未加入付费内测名单。", "This account is not allowlisted for billing tests.")
            raw.contains("wechat_pay_unconfigured") -> uiText("微信支付服务尚未配置完成。", "WeChat Pay is not configured yet.")
            raw.contains("APPID_MCHID_NOT_MATCH") -> uiText("当前微信支付 AppID 尚未与配置的商户号完成关联。", "This WeChat Pay AppID is not linked to the configured merchant account.")
            raw.contains("wechat_app_id_mismatch") -> uiText("支付 AppID 与当前安装包不一致，已阻止拉起支付。", "The payment AppID does not match this build. Payment was blocked.")
            // Any message containing access_token or HTTP 401 is treated as an expired session.
            raw.contains("access_token") || raw.contains("HTTP 401") -> uiText("登录状态已失效，请重新登录后再试。", "Your session expired. Sign in again.")
            raw.contains("wechat_not_installed") -> uiText("未检测到微信，请安装或更新微信后再试。", "WeChat is not installed. Install or update it and try again.")
            else -> "$fallback $raw".trim()
        }
    }

}
