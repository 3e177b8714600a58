package com.obtenor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Builds a fresh list on every call, so each recomposition of the guide recreates the prompts. An
 * id only names its entry; the label is what the button shows and the message is what gets sent.
 */
internal fun chatWelcomePrompts(): List<ChatWelcomePrompt> = listOf(
    ChatWelcomePrompt(
        id = "interests",
        label = uiText("聊聊兴趣", "My interests"),
        message = uiText(
            "我想告诉你我的兴趣，你可以帮我整理成记忆草稿吗？先问问我喜欢什么吧。",
            "I'd like to share my interests and prepare a memory draft. Ask me what I enjoy."
        )
    ),
    ChatWelcomePrompt(
        id = "goal",
        label = uiText("试一个小目标", "A small goal"),
        message = uiText(
            "我想设一个小目标：今晚早点休息。先帮我确定合适的休息时间和简单的下一步吧。",
            "I'd like to rest earlier tonight. Help me choose a bedtime and a simple next step."
        )
    ),
    ChatWelcomePrompt(
        id = "companion-name",
        label = uiText("给伙伴起名", "Name my companion"),
        message = uiText(
            "我想给你起个新名字，应该怎么设置？",
            "I'd like to give you a new name. How can I set it?"
        )
    ),
    ChatWelcomePrompt(
        id = "user-name",
        label = uiText("介绍一下自己", "Introduce myself"),
        message = uiText(
            "我们先认识一下吧，请问问我希望你怎么称呼我。",
            "Let's get acquainted. Ask me what I'd like you to call me."
        )
    )
)

/**
 * FlowRow is experimental, which is why this opt-in is required.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ChatWelcomeGuide(
    tokens: AppThemeTokens,
    avatarPath: String?,
    companionName: String,
    userName: String,
    busy: Boolean,
    onPrompt: (String) -> Unit,
    onDismiss: () -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = ContinuousRoundedCornerShape(24.dp),
        color = tokens.surface
    ) {
        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                AvatarCatalogImage(avatarPath, companionName, Modifier.size(48.dp))
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        text = uiText("初次见面", "Our first hello"),
                        color = tokens.muted,
                        style = MaterialTheme.typography.labelMedium
                    )
                    Text(
                        text = uiText("你好，我们先认识一下？", "Hi, let's get acquainted"),
                        color = tokens.text,
                        style = MaterialTheme.typography.titleMedium
                    )
                }
            }
            Text(
                text = uiText(
                    buildString {
                        // The greeting prefix appears only for a non-blank userName, so a
                        // whitespace-only name is treated as missing. The Chinese text uses a
                        // full-width comma and the English one uses ", ".
                        if (userName.isNotBlank()) append("$userName，")
                        append("我是$companionName。可以陪你聊聊日常、整理在意的事，也能一起试着推进一个小目标。")
                    },
                    buildString {
                        if (userName.isNotBlank()) append("$userName, ")
                        append("I'm $companionName. We can talk about your day, organize what matters, or take a small step toward a goal.")
                    }
                ),
                color = tokens.text,
                style = MaterialTheme.typography.bodyMedium
            )
            // This uses the same blank test as the greeting. The follow-up asks what to call the
            // user only when no name was shown above.
            Text(
                text = if (userName.isBlank()) uiText(
                    "你希望我怎么称呼你？也可以从你的兴趣开始。",
                    "What should I call you? We can also start with your interests."
                ) else uiText(
                    "今天想从什么聊起？你的兴趣，或是一件在意的小事。",
                    "What would you like to start with today? Your interests, or something on your mind."
                ),
                color = tokens.muted,
                style = MaterialTheme.typography.bodyMedium
            )
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Tapping a button sends its full message, not its label. While busy is true every
                // prompt is disabled, so a second prompt can't be sent mid-reply.
                chatWelcomePrompts().forEach { prompt ->
                    OutlinedButton(
                        onClick = { onPrompt(prompt.message) },
                        enabled = !busy,
                        modifier = Modifier.heightIn(min = 48.dp),
                        shape = CircleShape,
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = tokens.text)
                    ) { Text(prompt.label) }
                }
            }
            // Dismissing is never gated by busy, so the guide can always be closed.
            TextButton(
                onClick = onDismiss,
                modifier = Modifier
                    .align(Alignment.End)
                    .heightIn(min = 48.dp),
                shape = CircleShape,
                colors = ButtonDefaults.textButtonColors(contentColor = tokens.text)
            ) { Text(uiText("开始聊天", "Start chatting")) }
        }
    }
}
