/*
 * Draws one chat message row in a lazy list: the bubble, then an optional weather card, an
 * optional conversation interaction and one button per navigation action, stacked in a column.
 * Asset previews and memory selections are reported by writing into the two shared state holders
 * passed in.
 */
package com.obtenor.android

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ChatPageItemContent(
    private val items: List<ChatMessage>,
    private val model: AvatarViewModel,
    private val tokens: AppThemeTokens,
    private val selectedChatAssetDelegate: MutableState<ChatAssetBrief?>,
    private val memorySelectionMessageDelegate: MutableState<ChatMessage?>
) {

    @Composable
    fun invoke(items: LazyItemScope, index: Int) {
        // The constructor's list is read through this.items because the parameter named items
        // shadows it; index must lie within that list.
        val message = this.items[index]
        Column {
        // The unkeyed remember calls keep the first callbacks built for this item across
        // recompositions.
        MessageBubble(
            message = message,
            model = model,
            tokens = tokens,
            onPreviewAsset = remember {
                { asset: ChatAssetBrief -> selectedChatAssetDelegate.value = asset }
            },
            onSelectMemoryMessage = remember { ChatPageMemorySelectHandler(memorySelectionMessageDelegate) }
        )
        message.weatherCard?.let { WeatherForecastCardContent(it, tokens) }
        message.conversationInteraction?.let { ConversationInteractionMessage(it, model.conversationInteractions, tokens) }
        // A reply's navigation links, each opening its destination for the signed-in user.
        message.navigationActions.forEach { target ->
            CompactSecondaryButton(uiText(target.chinese, target.english), tokens, { model.openConversationDestination(target) })
        }
        }
    }
}
