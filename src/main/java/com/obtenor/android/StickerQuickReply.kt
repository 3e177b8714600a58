package com.obtenor.android

/**
 * The companion's local answer to a sticker, naming the sticker in the display language.
 */
fun stickerQuickReply(sticker: BaniviSticker): String =
    uiText("收到你的「${sticker.zhName}」啦！", "Got your ${sticker.enName}!")
