package com.obtenor.android

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private class MessageBubbleMarkdown(
  private val message: ChatMessage,
  private val tokens: AppThemeTokens,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    MarkdownMessageText(
      markdown = message.text,
      tokens = tokens,
      contentColor = tokens.inverseText,
      codeBackground = Color.White.copy(alpha = 0.18f),
    )
  }
}
