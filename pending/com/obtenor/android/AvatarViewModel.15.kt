/*
 * Drives membership, billing-order and system-message state for the signed-in account. It fetches
 * from RuntimeClient inside viewModelScope and writes the results back to the view model's
 * properties. Each fetch snapshots accountDataGeneration before launching, and billing also
 * snapshots the user id, so a reply that arrives after the account data changed is dropped.
 * Payment results never grant anything locally; they only set status text and hand off to
 * reconcilePendingBillingOrder. The pending order's owner is kept in prefs, so
 * resumePendingBillingOrder can decide after a restart whether to reconcile or discard it.
 */
package com.obtenor.android

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class AvatarViewModel(application: Application) : AndroidViewModel(application) {
    private val prefs: SharedPreferences = application.getSharedPreferences("aibanivia", Context.MODE_PRIVATE)
    private val runtimeClient = RuntimeClient()
    /**
     * Counter compared against snapshots taken before each coroutine suspends; a mismatch
     * afterwards means account data was reset, so the result is discarded.
     */
    private var accountDataGeneration: Long = 0L
    /**
     * Set when a reconcile is wanted while a billing refresh is in flight; the refresh's finally
     * block consumes it, so the two never run at the same time.
     */
    private var billingReconcileRequested = false

    fun refreshBilling(showStatus: Boolean) {
        // Guests and signed-out users get a sign-in hint and cleared billing state instead of a
        // network call.
        if (isMinorProtectionActive) return
        if ((isGuestMode || accountAccessToken.isBlank())) {
            billingOverview = null
            currentBillingOrder = null
            billingStatus = uiText(
                "登录后可查看会员状态。",
                "Sign in to view membership status."
            )
            return
        }
        // Only one refresh runs at a time: a second call while busy is dropped, not queued.
        if (isBillingBusy) return
        val generation = accountDataGeneration
        val identity = currentAccount()
        isBillingBusy = true
        if (showStatus) billingStatus = uiText("正在刷新会员状态。", "Refreshing membership status.")
        viewModelScope.launch {
            try {
                val overview = runtimeClient.billingOverview(runtimeBaseUrl, identity)
                // Both checks are needed: the generation catches a reset, and the user id catches
                // a different account even when the generation is unchanged.
                if (generation != accountDataGeneration || identity.userId != accountUserId) return@launch
                billingOverview = overview
                profileEntitlement = overview.entitlement
                // Keep the current selection if still offered, else prefer the monthly Pro plan, else the first product.
                selectedBillingProductId = selectedBillingProductId
                    ?.takeIf { selected -> overview.products.any { it.productId == selected } }
                    ?: overview.products.firstOrNull { it.productId == "aibanivia_pro_monthly" }?.productId
                    ?: overview.products.firstOrNull()?.productId
                // Any plan other than pro or beta gets the notice that this build offers no
                // purchase.
                billingStatus = when (overview.entitlement.plan) {
                    "pro" -> uiText("Pro 会员权益已由服务端确认。", "Pro membership is verified by the server.")
                    "beta" -> uiText("当前使用内测权益，付费会员与内测授权相互独立。", "Beta access is active and remains separate from paid membership.")
                    else -> uiText("此构建渠道不提供微信购买入口。", "This build channel does not offer WeChat purchases.")
                }
            } catch (throwable: Throwable) {
                if (generation == accountDataGeneration && identity.userId == accountUserId) {
                    billingStatus = billingErrorMessage(
                        throwable,
                        uiText("会员状态读取失败。", "Could not load membership status.")
                    )
                }
            } finally {
                // The busy flag is released, and a deferred reconcile runs, only when the
                // generation still matches; a stale coroutine leaves both untouched.
                if (generation == accountDataGeneration) {
                    isBillingBusy = false
                    if (billingReconcileRequested) {
                        billingReconcileRequested = false
                        reconcilePendingBillingOrder()
                    }
                }
            }
        }
    }

    fun refreshSystemMessages() {
        // Guest mode clears the list; a blank token or a refresh already in flight only returns
        // and keeps the existing messages.
        if (isGuestMode || accountAccessToken.isBlank() || isRefreshingSystemMessages) {
            if (isGuestMode) {
                systemMessages = emptyList()
            }
            return
        }
        val generation = accountDataGeneration
        isRefreshingSystemMessages = true
        viewModelScope.launch {
            val result = runCatching {
                // currentAccount() is read inside the coroutine here, whereas refreshBilling
                // captures its identity before launching.
                runtimeClient.systemMessages(runtimeBaseUrl, currentAccount())
            }
            result.onSuccess { messages ->
                if (generation == accountDataGeneration) {
                    systemMessages = messages
                    systemMessagesStatus = null
                }
            }.onFailure { error ->
                if (generation == accountDataGeneration) {
                    // The throwable's own message wins; the localized fallback covers throwables
                    // that carry none.
                    systemMessagesStatus = error.message
                        ?: uiText("系统消息读取失败。", "Could not load system messages.")
                }
            }
            isRefreshingSystemMessages = false
        }
    }

    fun actOnSystemMessage(message: SystemMessageItem, action: String) {
        if (isGuestMode || accountAccessToken.isBlank()) return
        val generation = accountDataGeneration
        viewModelScope.launch {
            val result = runCatching {
                runtimeClient.actOnSystemMessage(
                    runtimeBaseUrl,
                    currentAccount(),
                    message.id,
                    action
                )
            }
            // The server's Boolean answer decides whether to reload; false, a failure or a changed
            // generation leaves the list as it is.
            if (result.isSuccess && result.getOrDefault(false) && generation == accountDataGeneration) {
                refreshSystemMessages()
            }
            result.onFailure { error ->
                systemMessagesStatus = error.message
                    ?: uiText("系统消息操作失败。", "Could not update this system message.")
            }
        }
    }

    fun selectBillingProduct(productId: String) {
        // Ids not offered in the current overview are ignored, and so is every id while no
        // overview is loaded.
        if (billingOverview?.products?.any { it.productId == productId } == true) {
            selectedBillingProductId = productId
        }
    }

    fun startBillingPurchase(productId: String) {
        if (isMinorProtectionActive) return
        if ((isGuestMode || accountAccessToken.isBlank())) {
            billingStatus = uiText("请先登录账号再购买会员。", "Sign in before purchasing membership.")
            return
        }
        // A signed-in user never gets an order from this method; it always ends with the notice
        // that this build has no payment entry.
        billingStatus = uiText(
            "此安装包不包含微信支付入口。",
            "This build does not include WeChat Pay."
        )
    }

    /**
     * Clears the launch request so it is not acted on again, and tells the user the server will
     * confirm the outcome.
     */
    fun markWechatPayLaunchHandled() {
        wechatPayLaunchRequest = null
        billingStatus = uiText(
            "请在微信完成支付，返回后将由服务端确认结果。",
            "Complete payment in WeChat. The server will verify it when you return."
        )
    }

    fun handleWechatPayLaunchFailure(error: Throwable) {
        wechatPayLaunchRequest = null
        billingStatus = billingErrorMessage(
            error,
            uiText("无法打开微信支付。", "Could not open WeChat Pay.")
        )
    }

    fun handleWechatPayResult(code: Int, message: String = "") {
        if (isMinorProtectionActive) return
        // Int.MIN_VALUE is treated as no result and ignored.
        if (code == Int.MIN_VALUE) return
        if (isGuestMode) return
        when (code) {
            0 -> {
                billingStatus = uiText(
                    "微信已返回，正在由服务端确认支付结果。",
                    "WeChat returned. The server is verifying payment."
                )
                // Code 0 only starts server reconciliation; membership comes from the server's
                // answer, not from this code.
                reconcilePendingBillingOrder()
            }

            -2 -> {
                // The cancel branch drops the persisted pending order and marks the in-memory copy
                // closed; a null order stays null.
                clearPendingBillingOrder()
                currentBillingOrder = currentBillingOrder?.copy(status = "closed")
                billingStatus = uiText(
                    "你已取消本次支付，未发放会员权益。",
                    "You cancelled this payment. No membership was granted."
                )
            }

            else -> {
                // Example: a message of "timeout" yields the status text plus " (timeout)", while
                // a blank message appends nothing.
                billingStatus = uiText(
                    "微信支付返回异常，正在核对订单。",
                    "WeChat reported an error. Checking the order."
                ) + message.takeIf { it.isNotBlank() }?.let { " ($it)" }.orEmpty()
                reconcilePendingBillingOrder()
            }
        }
    }

    fun resumePendingBillingOrder() {
        if (isMinorProtectionActive) return
        if ((isGuestMode || accountAccessToken.isBlank())) return
        // A stored owner that differs from the current user wipes the pending order, so another
        // account's order is never reconciled; a null owner falls through to the pending-id check.
        val ownerUserId = prefs.getString("billing_pending_order_owner", null)
        if (ownerUserId != null && ownerUserId != accountUserId) {
            clearPendingBillingOrder()
            currentBillingOrder = null
            return
        }
        if (pendingBillingOrderId() != null) reconcilePendingBillingOrder()
    }
}
