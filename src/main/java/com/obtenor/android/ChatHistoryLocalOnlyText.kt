package com.obtenor.android

/**
 * The line under the history heading: the list is kept on this device.
 */
fun chatHistoryLocalOnlyText(): String = uiText("对话记录保存在本机。", "Chats are kept on this device.")
