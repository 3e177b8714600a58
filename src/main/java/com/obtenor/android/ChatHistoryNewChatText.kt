package com.obtenor.android

/**
 * The label of the history sheet's new-chat button.
 */
fun chatHistoryNewChatText(): String = uiText("新对话", "New chat")
