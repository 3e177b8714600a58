/*
 * Renders one step of a three-step naming onboarding inside an animated content scope, choosing
 * the artwork, heading, body text and controls from the step index. All state comes from the
 * caller. The two draft MutableStates receive typed or tapped names, and suggestionBatch pages the
 * name suggestions, so writes made here cause recomposition wherever the caller reads those
 * states. Step 0 is a welcome, step 1 hosts the caller's avatarChoices slot, and the naming form
 * appears on step 2. The busy flag disables every input, and an error, when present, is appended
 * at the bottom.
 */
package com.obtenor.android

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Divider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds the theme, flags and shared state so that Content can be called with only the step index.
 * It keeps no state of its own and reads every MutableState during composition, so the caller's
 * values always drive what is drawn.
 */
private class NamingOnboardingAnimatedContent(
    private val tokens: AppThemeTokens,
    private val avatarPath: String?,
    private val guest: Boolean,
    private val avatarChoices: @Composable () -> Unit,
    private val isEnglish: Boolean,
    private val error: String?,
    private val busy: Boolean,
    private val guestNameLocked: Boolean,
    private val userDraft: MutableState<String>,
    private val companionDraft: MutableState<String>,
    private val suggestionBatch: MutableState<Int>,
    private val accent: Color,
    private val buttonText: Color,
) {
    /**
     * For the heading and body text, any step other than 0 or 1 falls into the naming branch. The
     * naming form and the suggestions, however, are composed only when step is exactly 2.
     */
    @Composable
    fun AnimatedContentScope.Content(step: Int) {
        // The whole step scrolls vertically, so the form, the suggestion row and the error stay
        // reachable when they are taller than the screen.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 28.dp)
                .padding(top = 28.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(22.dp),
        ) {
            Surface(shape = ContinuousRoundedCornerShape(14.dp), color = tokens.soft.copy(alpha = 0.8f)) {
                NamingOnboardingSurfaceContent(tokens = tokens, isEnglish = isEnglish)
            }
            // Only step 0 shows the fixed brand image. Every later step shows the avatar from
            // avatarPath, which may be null and is passed through unchanged.
            if (step == 0) {
                Image(
                    painterResource(R.drawable.onboarding_brand_round),
                    onboardingText(isEnglish, "伴忆AIBANIVIA", "伴忆AIBANIVIA"),
                    Modifier
                        .padding(top = 28.dp, bottom = 10.dp)
                        .size(142.dp)
                        .align(Alignment.CenterHorizontally),
                )
            } else {
                CustomAvatarImage(avatarPath, Modifier.size(96.dp))
            }
            // Marking the title as a heading lets accessibility services jump to it as the start
            // of each step.
            Text(
                if (step == 0) onboardingText(isEnglish, "欢迎来到\n伴忆AIBANIVIA", "Welcome to\n伴忆AIBANIVIA")
                else if (step == 1) onboardingText(isEnglish, "你希望小伴是什么模样？", "Who would you like your companion to be?")
                else onboardingText(isEnglish, "我们该怎么称呼彼此？", "What should we call each other?"),
                Modifier.semantics { heading() },
                style = TextStyle(tokens.text, 29.sp, FontWeight.Bold, lineHeight = 37.sp),
            )
            Text(
                when (step) {
                    0 -> onboardingText(isEnglish, "你的个人AI助手，从一次认识开始。选一个喜欢的角色，再为彼此设置熟悉的称呼。", "Your personal AI assistant. Choose a character you like, then give each other a familiar name.")
                    // Guests and signed-in users get different body text on both the avatar step
                    // and the naming step, matching the guest restrictions applied to the fields
                    // below.
                    1 -> if (guest) onboardingText(isEnglish, "先和默认小伴认识一下，登录后可以选择喜欢的形象。", "Meet your companion. Sign in to choose a different avatar.")
                    else onboardingText(isEnglish, "选择已拥有的形象，或查看领取与积分兑换说明。也可以保留当前形象，稍后设置。", "Choose an owned avatar, or review a claim or points exchange. You can also keep your current face.")
                    else -> if (guest) onboardingText(isEnglish, "填上你的称呼，再给小伴起个名字。游客称呼仅保存在此设备，可设置一次。", "Choose your name and your companion's. Guests can set their name once on this device.")
                    else onboardingText(isEnglish, "填上你的称呼，再给小伴起个名字。开始聊天后会记住这两个称呼，也可以稍后修改。", "Choose your name and your companion's. Start chatting to remember them. You can edit them later.")
                },
                color = tokens.muted,
                fontSize = 16.sp,
                lineHeight = 24.sp,
            )
            // The avatar picker is supplied by the caller and is composed only on step 1.
            if (step == 1) avatarChoices()
            if (step == 2) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(ContinuousRoundedCornerShape(24.dp))
                        .background(tokens.surface)
                        .padding(horizontal = 20.dp, vertical = 18.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // The user name field is editable only when not busy and either not a guest or
                    // not yet locked. For example, a guest with guestNameLocked true sees the
                    // field disabled even when idle, while a signed-in user ignores the lock
                    // entirely.
                    NamingField(
                        label = onboardingText(isEnglish, "你的称呼", "Your name"),
                        value = userDraft.value,
                        enabled = !busy && (!guest || !guestNameLocked),
                        tokens = tokens,
                        onValueChange = { userDraft.value = it },
                    )
                    Divider(color = tokens.line)
                    // The companion name field is blocked only by busy, so guests can always
                    // rename the companion.
                    NamingField(
                        label = onboardingText(isEnglish, "小伴的称呼", "Companion name"),
                        value = companionDraft.value,
                        enabled = !busy,
                        tokens = tokens,
                        onValueChange = { companionDraft.value = it },
                    )
                }
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        onboardingText(isEnglish, "给小伴的名字灵感", "Name inspiration"),
                        Modifier.weight(1f),
                        color = tokens.muted,
                        fontSize = 13.sp,
                    )
                    // Each tap advances the suggestion page by one. The counter has no upper
                    // bound, because the modulo below wraps the index back into the list.
                    TextButton(
                        onClick = { suggestionBatch.value++ },
                        enabled = !busy,
                    ) { NamingOnboardingTextButtonContent(tokens = tokens, isEnglish = isEnglish) }
                }
                // The language flag picks the suggestion list, and the paging index is shared
                // between both lists.
                val names = if (isEnglish) englishNames else chineseNames
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each batch shows the next four names, wrapping around the list.
                    repeat(4) { offset ->
                        val suggestion = names[(suggestionBatch.value * 4 + offset) % names.size]
                        // Selection is an exact string comparison with the draft, so a name typed
                        // by hand that matches a suggestion also highlights it. Worked example:
                        // with suggestionBatch 2 and a list of 10 names, the indices are 8, 9, 0
                        // and 1.
                        val selected = companionDraft.value == suggestion
                        Box(
                            Modifier
                                .weight(1f)
                                .heightIn(min = 44.dp)
                                .clip(CircleShape)
                                .background(if (selected) accent else tokens.soft)
                                .clickable(enabled = !busy) { companionDraft.value = suggestion }
                                .semantics {
                                    // Exposes each suggestion chip as a selectable button, so
                                    // screen readers announce whether its name is the current
                                    // companion draft.
                                    this.role = Role.Button
                                    this.selected = selected
                                }
                                .padding(horizontal = 4.dp, vertical = 12.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                suggestion,
                                color = if (selected) buttonText else tokens.text,
                                fontSize = 15.sp,
                            )
                        }
                    }
                }
            }
            // The error is drawn last. Its polite live region makes screen readers announce a new
            // message without interrupting current speech.
            if (error != null) {
                Text(
                    error,
                    Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                    color = tokens.text,
                    fontSize = 14.sp,
                )
            }
        }
    }
}
