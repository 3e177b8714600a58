package com.obtenor.android

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/**
 * One chat message with its time: the user's text on the inverse colour at the end, the
 * companion's markdown on the assistant colour at the start, a sticker as its picture, a system
 * note centred and muted. Holding a text bubble offers [onSelectMemoryMessage]. Messages carry no
 * assets, so [onPreviewAsset] is not called.
 */
@Composable
internal fun MessageBubble(
    message: ChatMessage,
    model: AvatarViewModel,
    tokens: AppThemeTokens,
    onPreviewAsset: (ChatAssetBrief) -> Unit,
    onSelectMemoryMessage: (ChatMessage) -> Unit,
) {
    val alignment = when (message.role) {
        "user", "sticker" -> Alignment.End
        "system" -> Alignment.CenterHorizontally
        else -> Alignment.Start
    }
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalAlignment = alignment,
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        when (message.role) {
            "sticker" -> {
                val sticker = baniviStickers.firstOrNull { stickerPayload(it.key) == message.text }
                if (sticker != null) {
                    Image(painterResource(sticker.resId), uiText(sticker.zhName, sticker.enName), Modifier.size(96.dp))
                } else {
                    Text(stickerPreviewText(), color = tokens.muted)
                }
            }
            "system" -> Text(message.text, color = tokens.muted, style = MaterialTheme.typography.bodySmall)
            else -> {
                val user = message.role == "user"
                Surface(
                    modifier = Modifier.widthIn(max = 300.dp).pointerInput(message.id) { awaitMessageRememberGesture(model, message) },
                    shape = ContinuousRoundedCornerShape(18.dp),
                    color = if (user) tokens.inverse else tokens.assistantBubble,
                ) {
                    Box(Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
                        if (user) MessageBubbleMarkdown(message, tokens)() else MarkdownMessageText(message.text, tokens)
                    }
                }
            }
        }
        Text(message.timeLabel, color = tokens.muted, style = MaterialTheme.typography.labelSmall)
        // A held bubble offers to make a memory draft from its text.
        if (model.openRememberMessageId == message.id) {
            CompactSecondaryButton(uiText("记住这段", "Remember this"), tokens, { onSelectMemoryMessage(message) })
        }
    }
}
