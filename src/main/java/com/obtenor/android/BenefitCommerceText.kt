package com.obtenor.android

/**
 * Fixed labels of the benefit sheet.
 */
internal object BenefitCommerceText {
    val close: String get() = uiText("关闭", "Close")
    val noProducts: String get() = uiText("暂无可兑换的商品", "No benefits available")
    val refresh: String get() = uiText("刷新", "Refresh")
}
