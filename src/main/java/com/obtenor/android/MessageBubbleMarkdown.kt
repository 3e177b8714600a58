/*
 * Draws a chat message's text as Markdown in the inverse text colour, with a translucent white
 * background behind code.
 */
package com.obtenor.android

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class MessageBubbleMarkdown(
  private val message: ChatMessage,
  private val tokens: AppThemeTokens,
) {
  @Composable
  operator fun invoke() {
    MarkdownMessageText(
      markdown = message.text,
      tokens = tokens,
      contentColor = tokens.inverseText,
      codeBackground = Color.White.copy(alpha = 0.18f),
    )
  }
}
