/*
 * Renders a bordered card of chat starters whose visible strings are all chosen by isEnglish.
 * ChatStarterGuide builds a header row, a short muted note and three full-width buttons drawn by
 * the private StarterGuideButton. Two buttons pass a fixed prompt to onFillDraft and the third
 * calls onOpenMemory. The card keeps no state, so the caller decides what filling the draft means
 * and when to stop showing the card.
 */
package com.obtenor.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Card of starter prompts that fill the chat draft or open the memory screen.
 */
@Composable
fun ChatStarterGuide(
    companionName: String,
    tokens: AppThemeTokens,
    isEnglish: Boolean,
    onFillDraft: (String) -> Unit,
    onOpenMemory: () -> Unit,
    modifier: Modifier = Modifier,
    onDismiss: (() -> Unit)? = null
) {
    // ifBlank treats whitespace-only names like empty ones, so a name of "   " also gets the
    // per-language fallback and the title never ends in bare spaces.
    val name = companionName.ifBlank { if (isEnglish) "Banivia" else "小伴" }
    // Both elevations are zero, so the card stands out from the background only by its
    // tokens.panel fill and the 1dp tokens.border outline.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = ContinuousRoundedCornerShape(24.dp),
        color = tokens.panel,
        contentColor = tokens.text,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = BorderStroke(1.dp, tokens.border)
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // weight(1f) gives the title all width left over after the close button, so a long
                // name wraps rather than pushing the button off the row. The heading semantics
                // lets screen readers jump to this title.
                Text(
                    if (isEnglish) "Chat with $name" else "和${name}聊点什么？",
                    modifier = Modifier
                        .weight(1f)
                        .semantics(mergeDescendants = false) { heading() },
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold
                )
                // The close button exists only when the caller passes onDismiss; with the null
                // default the card offers no way to hide itself.
                if (onDismiss != null) {
                    IconButton(onClick = onDismiss) {
                        Icon(
                            Icons.Default.Close,
                            contentDescription = if (isEnglish) "Dismiss suggestions" else "收起聊天建议",
                            modifier = Modifier.size(20.dp),
                            tint = tokens.muted
                        )
                    }
                }
            }
            Text(
                if (isEnglish) "Keep using your free account. Check Account for your chat allowance." else "免费账户可持续使用，聊天额度见账户页。",
                style = MaterialTheme.typography.bodySmall,
                color = tokens.muted
            )
            // Label and inserted text differ. In English, tapping "Just chat" calls onFillDraft
            // with "Let's chat for a bit.", and this code sends nothing itself.
            StarterGuideButton(
                label = if (isEnglish) "Just chat" else "随便聊聊",
                tokens = tokens,
                onClick = { onFillDraft(if (isEnglish) "Let's chat for a bit." else "我们随便聊聊吧。") }
            )
            StarterGuideButton(
                label = if (isEnglish) "Organize my day" else "帮我整理今天的事",
                tokens = tokens,
                onClick = { onFillDraft(if (isEnglish) "Help me organize what I need to do today." else "帮我梳理一下今天要做的事。") }
            )
            // This button passes onOpenMemory straight through and puts no text into the draft.
            StarterGuideButton(
                label = if (isEnglish) "View my memories" else "看看我的记忆",
                tokens = tokens,
                onClick = onOpenMemory
            )
        }
    }
}

@Composable
private fun StarterGuideButton(
    label: String,
    tokens: AppThemeTokens,
    onClick: () -> Unit
) {
    // heightIn keeps each button at least 48dp tall for touch, while a label that wraps can still
    // make it taller.
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp),
        shape = ContinuousRoundedCornerShape(14.dp),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = tokens.text),
        border = BorderStroke(1.dp, tokens.border)
    ) {
        // Inside the button's row, weight(1f) makes the label fill the width, which pushes the
        // arrow to the trailing edge.
        Text(
            label,
            modifier = Modifier
                .weight(1f)
                .padding(vertical = 4.dp),
            style = MaterialTheme.typography.bodyMedium
        )
        // The arrow has a null contentDescription because the label already names the action, so
        // screen readers read only the text.
        Icon(
            Icons.Default.ArrowForward,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = tokens.muted
        )
    }
}
