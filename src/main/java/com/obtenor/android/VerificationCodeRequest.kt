package com.obtenor.android

/** zh-CN: 验证码申请结果。 */
internal data class VerificationCodeRequest(
  val value: String,
  val resendAfterSeconds: Int,
)
