/*
 * Groups seven string values for a WeChat Pay request, with no parsing or validation.
 */
package com.obtenor.android

data class WechatPayParameters(
    val appId: String,
    val partnerId: String,
    val prepayId: String,
    val packageValue: String,
    val nonceStr: String,
    val timestamp: String,
    val sign: String
)
