package com.obtenor.android

/**
 * The preview shown for a chat session whose last message is a sticker.
 */
fun stickerPreviewText(): String = uiText("[表情]", "[Sticker]")
