package com.obtenor.android

/**
 * True for an 11-digit mainland China mobile number such as 13800138000, after trimming.
 */
fun isMainlandMobileIdentifier(value: String): Boolean = value.trim().matches(Regex("^1[3-9]\\d{9}$"))
