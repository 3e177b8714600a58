/*
 * Renders the pending-reply bubble from two view-model fields. Both are re-read on each
 * recomposition, so the bubble grows as runtimeStreamPreview changes and the status line follows
 * runtimeStatusText.
 */
package com.obtenor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The companion's bubble while a reply is on its way: the streamed text so far, or "…" until the
 * first part arrives, with the server's latest status under it.
 */
@Composable
internal fun AssistantTypingIndicator(model: AvatarViewModel, tokens: AppThemeTokens) {
    // The column is full width with no horizontal alignment, so the bubble and status line stay at
    // the start edge.
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // The bubble is capped at 300 dp wide, so long streamed text wraps inside it.
        Surface(
            modifier = Modifier.widthIn(max = 300.dp),
            shape = ContinuousRoundedCornerShape(18.dp),
            color = tokens.assistantBubble,
        ) {
            Box(Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
                // Read inside the bubble, so the preview is read fresh each time the bubble
                // recomposes.
                val preview = model.runtimeStreamPreview
                // Blank text counts as nothing received yet. Once there is text, it is rendered as
                // Markdown, even while partial.
                if (preview.isNullOrBlank()) Text("…", color = tokens.muted) else MarkdownMessageText(preview, tokens)
            }
        }
        // The status line is drawn only when runtimeStatusText is non-null. An empty string still
        // adds an empty line.
        model.runtimeStatusText?.let { Text(it, color = tokens.muted, style = MaterialTheme.typography.labelSmall) }
    }
}
