package com.obtenor.android

/**
 * The shared label of cancel buttons, in the current display language.
 */
fun cancelText(): String = uiText("取消", "Cancel")
