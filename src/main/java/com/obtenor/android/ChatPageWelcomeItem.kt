/*
 * Renders the chat welcome guide as a lazy-list item. It passes the guide the custom avatar path,
 * the first-meeting user name and the sending flag from the chat state, and routes dismissal to
 * the model.
 */
package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ChatPageWelcomeItem(
    private val tokens: AppThemeTokens,
    private val model: AvatarViewModel,
    private val companionDisplayName: String,
    private val uiState: CompanionChatUiState,
    private val guideReplacement: MutableState<String>
) {

    @Composable
    fun LazyItemScope.Content() {
        val customAvatarPath = model.customAvatarPath
        val userName = model.firstMeetingUserName()
        val isSending = uiState.isSending
        // A chosen prompt fills the input only when it is blank; when text is already there, the
        // prompt goes into guideReplacement instead, so typed text is not overwritten.
        val onPrompt: (String) -> Unit = { prompt ->
            if (model.pendingInput.isBlank()) {
                model.pendingInput = prompt
            } else {
                guideReplacement.value = prompt
            }
        }
        ChatWelcomeGuide(
            tokens,
            customAvatarPath,
            companionDisplayName,
            userName,
            isSending,
            onPrompt,
            model::dismissChatWelcome
        )
    }
}
