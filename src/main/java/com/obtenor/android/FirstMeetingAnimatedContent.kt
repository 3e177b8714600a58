/*
 * Renders one step of a three-step first-meeting flow: a welcome step, an avatar-choice step and a
 * naming step, all inside one scrolling column. The `invoke` method takes the step number and
 * branches on it to pick the avatar size, heading, body text and controls. The two `MutableState`
 * drafts are read and written directly by the name fields and the suggestion row. The `busy` flag
 * disables every input and shows a saving indicator. Any non-blank `error` is shown below
 * everything else.
 */
package com.obtenor.android

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Divider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Every value except the two drafts is fixed when an instance is built. A new `busy`, `error` or
 * `validUserName` therefore needs a new instance, while draft edits are picked up through their
 * `MutableState`.
 */
private class FirstMeetingAnimatedContent(
    private val contentScroll: ScrollState,
    private val tokens: AppThemeTokens,
    private val avatarChoices: (@Composable () -> Unit)?,
    private val busy: Boolean,
    private val onChooseAvatar: () -> Unit,
    private val nameDraft: MutableState<String>,
    private val error: String?,
    private val avatarPath: String?,
    private val userNameDraft: MutableState<String>,
    private val validUserName: String?
) {
    /**
     * Step 0 is the welcome, step 1 is the avatar and step 2 is naming. The headings and body text
     * send any step above 1 to the naming text, but the name fields appear only when the step is
     * exactly 2.
     */
    @Composable
    fun invoke(animatedContentScope: AnimatedContentScope, step: Int) {
            // Scroll is applied before padding, so the padding scrolls with the content. This
            // keeps the long naming step reachable on short screens.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(contentScroll)
                    .padding(horizontal = 28.dp)
                    .padding(top = 24.dp, bottom = 20.dp),
                verticalArrangement = Arrangement.spacedBy(22.dp)
            ) {
                // The intro card appears on the welcome step only, above the avatar.
                if (step == 0) Surface(
                    shape = ContinuousRoundedCornerShape(14.dp),
                    color = tokens.soft.copy(alpha = .8f)
                ) { FirstMeetingScreenText(tokens) }
                // Only the welcome step gives the avatar full width and extra vertical space. On
                // the other steps the box wraps the avatar tightly.
                Box(modifier = if (step == 0) Modifier.fillMaxWidth().padding(top = 28.dp, bottom = 10.dp) else Modifier, contentAlignment = Alignment.Center) {
                    // On the welcome step the avatar gets a null path, size 142 and a true flag.
                    // On later steps it shows the chosen `avatarPath` at size 96, so a picked
                    // avatar appears only from step 1 on.
                    FirstMeetingAvatar(if (step == 0) null else avatarPath, if (step == 0) 142 else 96, step == 0)
                }
                // Marking this text as a heading lets screen readers jump to it after each step
                // change.
                Text(
                    when (step) {
                        0 -> uiText("欢迎来到\n伴忆AIBANIVIA", "Welcome to\n伴忆AIBANIVIA")
                        1 -> uiText("你希望小伴是什么模样？", "Who would you like your companion to be?")
                        else -> uiText("我们该怎么称呼彼此？", "What should we call each other?")
                    },
                    modifier = Modifier.semantics { heading() },
                    color = tokens.text,
                    fontSize = 29.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 37.sp
                )
                Text(
                    when (step) {
                        0 -> uiText(
                            "你的个人AI助手，从一次认识开始。选一个喜欢的角色，再为彼此设置熟悉的称呼。",
                            "Your personal AI assistant. Choose a character you like, then give each other a familiar name."
                        )
                        1 -> uiText(
                            "选一个喜欢的形象，也可以先保留现在的我。领取和兑换前会显示具体说明。",
                            "Choose a face you like, or keep the current one. Review the details before claiming or redeeming."
                        )
                        else -> uiText(
                            "填上你的称呼，再给小伴起个名字。也可以稍后修改。",
                            "Choose your name and your companion's. You can edit them later."
                        )
                    },
                    color = tokens.muted,
                    fontSize = 16.sp,
                    lineHeight = 24.sp
                )
                // The caller can supply its own avatar picker. Without one, a single action button
                // calls `onChooseAvatar`, and the button is disabled while saving.
                if (step == 1) if (avatarChoices != null) avatarChoices() else FirstMeetingAction(uiText("选择头像", "Choose avatar"), tokens, !busy, onChooseAvatar)
                if (step == 2) {
                    Column(
                        modifier = Modifier.fillMaxWidth().clip(ContinuousRoundedCornerShape(24.dp)).background(tokens.surface).padding(horizontal = 18.dp, vertical = 10.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // A null `validUserName` marks this field as in error. An empty or
                        // rejected user name is flagged right away.
                        FirstMeetingNameField(
                            value = userNameDraft.value,
                            onValueChange = { userNameDraft.value = it },
                            tokens = tokens,
                            label = uiText("你的称呼", "Your name"),
                            enabled = !busy,
                            isError = validUserName == null
                        )
                        Divider(color = tokens.line)
                        // The companion name is never flagged as in error here.
                        FirstMeetingNameField(
                            value = nameDraft.value,
                            onValueChange = { nameDraft.value = it },
                            tokens = tokens,
                            label = uiText("小伴的称呼", "Companion name"),
                            enabled = !busy,
                            isError = false
                        )
                    }
                    // Picking a suggestion overwrites `nameDraft`, so the field above shows the
                    // chosen name on the next recomposition.
                    CompanionNameSuggestionRow(
                        value = nameDraft.value,
                        enabled = !busy,
                        tokens = tokens,
                        onPick = { selected -> nameDraft.value = selected }
                    )
                    Text(uiText("你的称呼用于准备聊天介绍，发送前仍可修改。", "Your name prepares an introduction that you can edit before sending."), color = tokens.muted, style = MaterialTheme.typography.bodySmall)
                }
                // The polite live region announces the saving text without interrupting speech
                // that is already in progress.
                if (busy) Column(modifier = Modifier.fillMaxWidth().semantics { liveRegion = LiveRegionMode.Polite }, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = tokens.inverse, trackColor = tokens.soft)
                    Text(uiText("正在保存…", "Saving..."), color = tokens.muted)
                }
                // `isNullOrBlank` lets Kotlin smart-cast `error` to a non-null `String` here. A
                // blank message such as " " is not shown.
                if (!error.isNullOrBlank()) Text(error, modifier = Modifier.fillMaxWidth().semantics { liveRegion = LiveRegionMode.Polite }, color = tokens.muted)
            }
    }
}
