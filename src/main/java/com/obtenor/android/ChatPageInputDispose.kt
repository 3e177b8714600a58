/*
 * When the effect is disposed, clears the model's chat input focus, sticker sheet flag and open
 * remember message.
 */
package com.obtenor.android

import androidx.compose.runtime.DisposableEffectResult

class ChatPageInputDispose(
    private val model: AvatarViewModel
) : DisposableEffectResult {

    override fun dispose() {
        model.chatInputFocused = false
        model.chatStickerSheetOpen = false
        model.openRememberMessageId = null
    }
}
