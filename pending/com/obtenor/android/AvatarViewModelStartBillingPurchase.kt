package com.obtenor.android

import java.util.UUID

/**
 * Runs one purchase attempt. The finally block clears the busy flag even when order creation
 * throws or the coroutine is cancelled, but only for the current account generation.
 */
internal suspend fun AvatarViewModel.startBillingPurchase(
    account: AccountIdentity,
    productId: String,
    generation: Long,
) {
    try {
        runCatching {
            // Fresh id per attempt: "android_" followed by the 32 hex digits of a random UUID with
            // its dashes removed.
            val clientOrderId = "android_${UUID.randomUUID().toString().replace("-", "")}"
            val result = runtimeClient.createBillingOrder(
                baseUrl = runtimeBaseUrl,
                account = account,
                productId = productId,
                clientOrderId = clientOrderId,
            )
            handleBillingResult(result, account, generation)
        }.onFailure { error ->
            if (generation == accountDataGeneration) {
                billingStatus = billingErrorMessage(
                    error,
                    uiText("订单创建失败。", "Could not create the order."),
                )
            }
        }
    } finally {
        finishBillingPurchase(generation)
    }
}

private fun AvatarViewModel.handleBillingResult(
    result: BillingOrderResult,
    account: AccountIdentity,
    generation: Long,
) {
    if (generation != accountDataGeneration || account.userId != accountUserId) {
        return
    }
    // A missing order throws here and is reported through onFailure as an order-creation failure.
    val order = (result.order ?: error("billing_order_missing"))
        .also { currentBillingOrder = it }
    // Persisted before branching, so an order whose payment launch is refused below can still be
    // reconciled later.
    persistPendingBillingOrder(order.orderId, account.userId)
    val payParameters = result.payParameters
    when {
        order.status == "paid" -> {
            clearPendingBillingOrder()
            billingStatus = uiText(
                "支付已确认，会员权益正在刷新。",
                "Payment is verified. Refreshing membership.",
            )
        }
        result.dryRun -> billingStatus = uiText(
            "测试订单已创建。Dry-run 不会在客户端授予 Pro。",
            "A dry-run order was created. Dry-run never grants Pro on the client.",
        )
        payParameters != null -> {
            // The launch is refused unless a configured app id matches the server's.
            val expectedAppId = ""
            check(expectedAppId.isNotBlank() && payParameters.appId == expectedAppId) {
                "wechat_app_id_mismatch"
            }
            check(
                payParameters.partnerId.isNotBlank() &&
                    payParameters.prepayId.isNotBlank() &&
                    payParameters.nonceStr.isNotBlank() &&
                    payParameters.timestamp.isNotBlank() &&
                    payParameters.sign.isNotBlank(),
            ) { "wechat_pay_parameters_incomplete" }
            wechatPayLaunchRequest = payParameters
            billingStatus = uiText(
                "订单已创建，正在打开微信支付。",
                "Order created. Opening WeChat Pay.",
            )
        }
        else -> billingStatus = uiText(
            "订单已存在，正在等待服务端核对。",
            "The order already exists and is awaiting server reconciliation.",
        )
    }
}

private fun AvatarViewModel.finishBillingPurchase(generation: Long) {
    if (generation != accountDataGeneration) {
        return
    }
    isBillingBusy = false
    when {
        currentBillingOrder?.status == "paid" -> refreshBilling()
        // Reconciles only when no WeChat Pay launch is waiting. A paid order refreshes billing
        // instead.
        wechatPayLaunchRequest == null && pendingBillingOrderId() != null -> {
            reconcilePendingBillingOrder()
        }
    }
}
