package com.obtenor.android

/**
 * The heading of the chat history sheet.
 */
fun chatHistoryTitleText(): String = uiText("历史对话", "Chat history")
