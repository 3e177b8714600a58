/*
 * Runs a three-page first-run flow in Jetpack Compose: page 0 shows the avatar and the avatar
 * choices the caller supplies, page 1 edits two names, and page 2 previews a default companion.
 * The current page, both names and the suggestion counter live in saveable state keyed by
 * identityKey, so they survive recreation but start over when the identity changes. The footer
 * button moves forward, and on the last page it passes the trimmed names to onFinish. The top-bar
 * back button and system back step backward, and skip leaves through onSkipAll. Helper functions
 * supply the preset grid, a length-capped name field, the gradient button, the painted background
 * and the name lists.
 */
package com.obtenor.android

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Reports only through onFinish and onSkipAll, and renders avatarChoices unchanged inside the
 * page-0 card. While busy is true it disables the back button, skip, both name fields, the
 * suggestion button and the footer button, and it stops intercepting system back.
 */
@Composable
fun NamingOnboarding(
    identityKey: String,
    initialPage: Int,
    preferredName: String,
    companionName: String,
    avatarPath: String?,
    avatarChoices: @Composable () -> Unit,
    guest: Boolean,
    guestNameLocked: Boolean,
    busy: Boolean,
    error: String?,
    tokens: AppThemeTokens,
    isEnglish: Boolean,
    onFinish: (String, String) -> Unit,
    onSkipAll: () -> Unit,
) {
    // Only the last page can be resumed directly; anything else starts from the beginning.
    var step by rememberSaveable(identityKey) {
        // The value is read only when this state is first created for the current identityKey, so
        // a later change to initialPage has no effect. For example, initialPage 1 gives step 0.
        mutableStateOf(if (initialPage == 2) 2 else 0)
    }
    // Seeded from preferredName only when first created for this identityKey; a different
    // preferredName passed later does not replace the text shown unless identityKey changes too.
    var userName by rememberSaveable(identityKey) { mutableStateOf(preferredName) }
    // Same seeding rule as userName, using companionName.
    var partnerName by rememberSaveable(identityKey) { mutableStateOf(companionName) }
    // Counts taps on the suggestion button. 0 means none yet, which hides the counter label on
    // page 1, and nothing resets it while the identity stays the same.
    var suggestionIndex by rememberSaveable(identityKey) { mutableStateOf(0) }
    val focusManager = LocalFocusManager.current
    // Light themes pull tokens.inverse 14% of the way toward black, and dark themes use inverse as
    // is. The accent colors the progress bar, the page-2 badge and gradient, and the footer
    // button.
    val accent = if (tokens.isDark) tokens.inverse else lerp(tokens.inverse, Color.Black, .14f)
    // Text drawn on the accent: the theme's inverse text color in dark mode, plain white in light
    // mode.
    val accentText = if (tokens.isDark) tokens.inverseText else Color.White
    // Disabled while busy, so system back falls through to whatever handler lies below instead of
    // changing pages mid-save; on page 0 back means leaving the whole flow.
    BackHandler(enabled = !busy) {
        // Focus is cleared before the page changes so the soft keyboard closes rather than staying
        // up over the next page.
        focusManager.clearFocus()
        if (step > 0) step -= 1 else onSkipAll()
    }
    // The Surface paints the base color. The Column draws its gradient before the safe-drawing and
    // IME insets are applied, so the background fills the screen edge to edge while the content is
    // pushed above the keyboard.
    Surface(Modifier.fillMaxSize(), color = tokens.background) {
        Column(
            Modifier
                .fillMaxSize()
                .onboardingBackground(tokens)
                .safeDrawingPadding()
                .imePadding(),
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Page 0 has no earlier page, so a 48dp spacer takes the back button's place at
                // the start of the row.
                if (step > 0) {
                    IconButton(
                        onClick = {
                            focusManager.clearFocus()
                            step -= 1
                        },
                        enabled = !busy,
                    ) {
                        NamingOnboardingBackIcon(tokens, isEnglish)
                    }
                } else {
                    Spacer(Modifier.size(48.dp))
                }
                Spacer(Modifier.weight(1f))
                // Skip is offered on every page and calls onSkipAll directly, so onFinish is not
                // called and names typed so far are not reported.
                TextButton(onClick = onSkipAll, enabled = !busy) {
                    NamingOnboardingSkipLabel(tokens, isEnglish)
                }
            }
            // Progress is (step + 1) / 3, which gives one third on page 0, two thirds on page 1
            // and a full bar on page 2.
            LinearProgressIndicator(
                progress = (step + 1) / 3f,
                modifier = Modifier
                    .padding(horizontal = 28.dp)
                    .fillMaxWidth()
                    .height(4.dp)
                    .clip(CircleShape),
                color = accent,
                trackColor = tokens.soft,
            )
            // Keyed on step. The content lambda branches on targetPage rather than step, so during
            // the 240 ms fade-in and 140 ms fade-out the outgoing page keeps drawing its own
            // content.
            AnimatedContent(
                targetState = step,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                transitionSpec = {
                    fadeIn(tween(240)) togetherWith fadeOut(tween(140))
                },
                label = "firstMeetingPage",
            ) { targetPage ->
                when (targetPage) {
                    // Page 0 shows the avatar preview, a title and hint that depend on guest, the
                    // caller's avatar choices and any error message.
                    0 -> Column(
                        Modifier
                            .fillMaxSize()
                            .padding(horizontal = 24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(18.dp, Alignment.CenterVertically),
                    ) {
                        Box(
                            Modifier
                                .size(128.dp)
                                .clip(CircleShape)
                                .background(tokens.surface.copy(alpha = .60f))
                                .border(
                                    BorderStroke(1.dp, tokens.inverse.copy(alpha = .16f)),
                                    CircleShape,
                                )
                                .padding(6.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            // A blank or whitespace-only path is treated as no avatar, and the
                            // placeholder icon is shown instead of trying to load it.
                            val path = avatarPath?.takeIf { it.isNotBlank() }
                            if (path != null) {
                                AvatarImage(
                                    avatarPath = path,
                                    size = 116.dp,
                                    contentDescription = namingText(isEnglish, "已选择头像", "Selected avatar"),
                                )
                            } else {
                                Icon(
                                    Icons.Filled.Image,
                                    contentDescription = null,
                                    tint = tokens.inverse.copy(alpha = .65f),
                                    modifier = Modifier.size(52.dp),
                                )
                            }
                        }
                        Column(
                            Modifier.fillMaxWidth(),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Guests are asked to pick an avatar; for everyone else the wording
                            // says a cloud avatar is being restored.
                            Text(
                                text = if (guest) {
                                    namingText(isEnglish, "先给我一个头像", "Choose my avatar")
                                } else {
                                    namingText(isEnglish, "正在读取头像…", "Loading your avatar…")
                                },
                                color = tokens.text,
                                fontSize = 24.sp,
                                fontWeight = FontWeight.SemiBold,
                                lineHeight = 32.sp,
                            )
                            Text(
                                text = if (guest) {
                                    namingText(isEnglish, "你可以从相册选择喜欢的图片，也可以先使用内置头像。", "Choose from Photos or start with a built-in avatar.")
                                } else {
                                    namingText(isEnglish, "通行令牌验证后，正在同步你的云端头像。", "Your verified cloud avatar is being restored.")
                                },
                                color = tokens.muted,
                                fontSize = 14.sp,
                                lineHeight = 21.sp,
                            )
                        }
                        // The caller's avatarChoices are placed in this translucent card. The
                        // screen reacts to a choice only when the caller passes a new avatarPath
                        // on recomposition.
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(24.dp))
                                .background(tokens.surface.copy(alpha = .56f))
                                .border(
                                    BorderStroke(1.dp, tokens.inverse.copy(alpha = .12f)),
                                    RoundedCornerShape(24.dp),
                                )
                                .padding(10.dp),
                        ) {
                            avatarChoices()
                        }
                        // The error is trimmed and hidden when empty or blank. It appears only on
                        // page 0, so an error set while another page is visible stays unseen until
                        // the user comes back here.
                        error?.trim()?.takeIf { it.isNotBlank() }?.let { message ->
                            Text(
                                text = message,
                                color = tokens.error,
                                fontSize = 13.sp,
                                lineHeight = 19.sp,
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                    }
                    // Page 1 shows two name fields and a button that fills in suggested names.
                    1 -> Column(
                        Modifier
                            .fillMaxSize()
                            .padding(horizontal = 24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(20.dp, Alignment.CenterVertically),
                    ) {
                        // This gate depends only on busy. The lock is applied separately to the
                        // first field and inside the suggestion handler, so a locked user can
                        // still edit the partner name and draw new suggestions.
                        val enabled = !busy
                        // With the lists below, Chinese gives 24 / 2 = 12 pairs and English gives
                        // 16 / 2 = 8; the division floors, so an odd-length list would never offer
                        // its last name.
                        val suggestionNames = if (isEnglish) englishNames else chineseNames
                        // Suggestions are consecutive pairs taken from the name list.
                        val suggestionPoolSize = suggestionNames.size / 2
                        Column(
                            Modifier.fillMaxWidth(),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            Text(
                                text = namingText(isEnglish, "彼此怎么称呼？", "What should we call each other?"),
                                color = tokens.text,
                                fontSize = 24.sp,
                                fontWeight = FontWeight.SemiBold,
                                lineHeight = 32.sp,
                                textAlign = TextAlign.Center,
                            )
                            Text(
                                text = namingText(isEnglish, "名字可以随时在「我的」里修改。", "You can change either name later in Me."),
                                color = tokens.muted,
                                fontSize = 14.sp,
                                lineHeight = 21.sp,
                                textAlign = TextAlign.Center,
                            )
                        }
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(24.dp))
                                .background(tokens.surface.copy(alpha = .62f))
                                .border(
                                    BorderStroke(1.dp, tokens.inverse.copy(alpha = .10f)),
                                    RoundedCornerShape(24.dp),
                                )
                                .padding(horizontal = 20.dp, vertical = 18.dp),
                            verticalArrangement = Arrangement.spacedBy(14.dp),
                        ) {
                            // Disabled when busy or when guestNameLocked, so on this screen
                            // neither typing nor suggestions can change a locked name.
                            NamingField(
                                label = namingText(isEnglish, "希望你如何称呼我", "How I address you"),
                                value = userName,
                                enabled = enabled && !guestNameLocked,
                                tokens = tokens,
                                onValueChange = { userName = it },
                            )
                            HorizontalDivider(color = tokens.inverse.copy(alpha = .14f))
                            // The partner name stays editable whenever the screen is not busy,
                            // whatever the lock says.
                            NamingField(
                                label = namingText(isEnglish, "你希望怎么称呼我", "How you call me"),
                                value = partnerName,
                                enabled = enabled,
                                tokens = tokens,
                                onValueChange = { partnerName = it },
                            )
                        }
                        Column(
                            Modifier.fillMaxWidth(),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // The lock is checked before enabled, so a locked user sees the lock
                            // message even while saving. The restoring message appears only when
                            // busy and not locked.
                            val namingSourceLabel = when {
                                guestNameLocked -> namingText(
                                    isEnglish,
                                    "通行令牌验证后不能在这里修改；如有特殊需要，请联系作者。",
                                    "After pass-token verification this can't be changed here; if needed, please contact the author.",
                                )
                                enabled -> namingText(
                                    isEnglish,
                                    "可手动编辑，也可以随机生成一组。",
                                    "Edit them manually or generate a pair.",
                                )
                                else -> namingText(
                                    isEnglish,
                                    "正在读取通行令牌姓名；验证后不会被默认称呼覆盖。",
                                    "Restoring the pass-token name; it won't be overwritten.",
                                )
                            }
                            Text(
                                text = namingSourceLabel,
                                color = tokens.muted,
                                fontSize = 12.sp,
                                lineHeight = 18.sp,
                                textAlign = TextAlign.Center,
                                modifier = Modifier.fillMaxWidth(),
                            )
                            // Random names overwrite both fields, including any manual edits,
                            // except that a locked guest name is kept. The button is gated only by
                            // `busy`.
                            OutlinedButton(
                                onClick = {
                                    suggestionIndex += 1
                                    val pairIndex = suggestionIndex % suggestionPoolSize
                                    if (!guestNameLocked) userName = suggestionNames[pairIndex * 2]
                                    partnerName = suggestionNames[pairIndex * 2 + 1]
                                },
                                enabled = enabled,
                                shape = ContinuousRoundedCornerShape(23.dp),
                                border = BorderStroke(1.dp, tokens.inverse.copy(alpha = .24f)),
                            ) {
                                Icon(Icons.Filled.Refresh, contentDescription = null, tint = tokens.text, modifier = Modifier.size(19.dp))
                                Spacer(Modifier.width(7.dp))
                                // The button label depends on the lock; when locked, only the
                                // partner name changes.
                                Text(
                                    text = guestNameLocked.let { locked ->
                                        if (locked) namingText(isEnglish, "让 Bot 随机取名", "Let Bot Pick Names")
                                        else namingText(isEnglish, "随机名字组合", "Random name pair")
                                    },
                                    color = tokens.text,
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    lineHeight = 18.sp,
                                    maxLines = 1,
                                )
                            }
                            // The click handler increments suggestionIndex before taking the
                            // modulo, so the first tap yields pair 1, not pair 0. With English
                            // names, one tap gives index 1, which is pair 1: Lumi and Willow. The
                            // eighth tap gives 8 % 8 = 0, which is pair 0: Clover and Mochi.
                            if (suggestionIndex > 0) {
                                // Only the position is padded to two digits; the pool size is not.
                                // English shows "#02/8" after one tap and Chinese shows "#02/12".
                                // The label is recomputed from the current language's pool if the
                                // language changes.
                                Text(
                                    text = "#${(suggestionIndex % suggestionPoolSize + 1).toString().padStart(2, '0')}/$suggestionPoolSize",
                                    color = tokens.muted.copy(alpha = .76f),
                                    fontSize = 11.sp,
                                    lineHeight = 16.sp,
                                )
                            }
                        }
                    }
                    else -> Column(
                        Modifier
                            .fillMaxSize()
                            .padding(horizontal = 24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(26.dp, Alignment.CenterVertically),
                    ) {
                        // The else branch renders page 2, a fixed preview of the default companion
                        // that neither shows nor changes the names or avatar chosen earlier.
                        Box(contentAlignment = Alignment.Center) {
                            Box(
                                Modifier
                                    .size(176.dp)
                                    .clip(CircleShape)
                                    .background(
                                        Brush.radialGradient(
                                            colors = listOf(
                                                tokens.inverse.copy(alpha = .20f),
                                                accent.copy(alpha = .16f),
                                                tokens.surface.copy(alpha = .72f),
                                            ),
                                        ),
                                    )
                                    .border(
                                        BorderStroke(1.dp, tokens.inverse.copy(alpha = .18f)),
                                        CircleShape,
                                    )
                                    .padding(10.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                // Always shows the first entry of AvatarPairs, whatever avatar was
                                // picked on page 0.
                                Image(
                                    painter = painterResource(AvatarPairs[0]),
                                    contentDescription = namingText(isEnglish, "默认伙伴头像", "Default companion avatar"),
                                    modifier = Modifier
                                        .size(166.dp)
                                        .clip(CircleShape),
                                    contentScale = ContentScale.Crop,
                                )
                            }
                            // The outer Box takes the size of the 176dp circle, so aligning this
                            // 42dp badge to BottomEnd places it over the circle's bottom-right
                            // corner.
                            Box(
                                Modifier
                                    .align(Alignment.BottomEnd)
                                    .size(42.dp)
                                    .clip(CircleShape)
                                    .background(accent)
                                    .semantics(mergeDescendants = false) {
                                        contentDescription = namingText(isEnglish, "默认头像", "Default avatar")
                                    },
                                contentAlignment = Alignment.Center,
                            ) {
                                Icon(
                                    Icons.Filled.Check,
                                    contentDescription = null,
                                    tint = accentText,
                                    modifier = Modifier.size(22.dp),
                                )
                            }
                        }
                        // Shown with Starlight preselected, enabled false and a no-op onSelect, so
                        // the grid here is for display only.
                        CompanionPresetGrid(
                            selected = CompanionPreset.Starlight,
                            tokens = tokens,
                            isEnglish = isEnglish,
                            enabled = false,
                            onSelect = {},
                        )
                        Text(
                            text = namingText(
                                isEnglish,
                                "你今天陪伴我，我一直记得。",
                                "When you're here with me today, I'll remember.",
                            ),
                            color = tokens.muted,
                            fontSize = 14.sp,
                            lineHeight = 22.sp,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
            // The footer sits outside AnimatedContent, so it stays in place and does not fade
            // while pages change.
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp)
                    .padding(top = 8.dp, bottom = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    text = namingText(
                        isEnglish,
                        "随时可以在「我的」修改头像与伙伴称呼",
                        "Edit your avatar and companion name in Me anytime",
                    ),
                    color = tokens.muted,
                    fontSize = 12.sp,
                    lineHeight = 18.sp,
                )
                // The busy label overrides the page label, so the button reads "Saving…" on
                // whichever page started the save.
                val actionText = if (busy) {
                    namingText(isEnglish, "正在保存…", "Saving…")
                } else {
                    when (step) {
                        0 -> namingText(isEnglish, "开始认识", "Let's meet")
                        1 -> namingText(isEnglish, "下一步", "Continue")
                        else -> namingText(isEnglish, "开始聊天", "Start chatting")
                    }
                }
                // Steps 0 and 1 only advance. On step 2, onFinish gets both names trimmed, so
                // surrounding spaces are dropped and a name that is only whitespace arrives as an
                // empty string.
                GradientOnboardingButton(
                    text = actionText,
                    accent = accent,
                    textColor = accentText,
                    enabled = !busy,
                    dark = tokens.isDark,
                    onClick = {
                        focusManager.clearFocus()
                        if (step < 2) step += 1 else onFinish(userName.trim(), partnerName.trim())
                    },
                )
            }
        }
    }
}

/**
 * Lays out every CompanionPreset entry in rows of three and highlights the entry equal to selected
 * with tokens.soft and a 1.5dp border. A tap calls onSelect with that preset unless enabled is
 * false; the caller owns the selection and passes it back through selected.
 */
@Composable
fun CompanionPresetGrid(
    selected: CompanionPreset,
    tokens: AppThemeTokens,
    isEnglish: Boolean,
    enabled: Boolean = true,
    onSelect: (CompanionPreset) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // chunked(3) keeps declaration order; for example, seven entries would give rows of 3, 3
        // and 1.
        CompanionPreset.entries.chunked(3).forEach { row ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                row.forEach { preset ->
                    val isSelected = preset == selected
                    // Only the selected cell gets a visible border; every other cell has a 0dp
                    // transparent stroke.
                    val shape = ContinuousRoundedCornerShape(23.dp)
                    Column(
                        Modifier
                            .weight(1f)
                            .clip(shape)
                            .background(
                                if (isSelected) tokens.soft else tokens.surface.copy(alpha = .88f),
                            )
                            .border(
                                BorderStroke(
                                    width = if (isSelected) 1.5.dp else 0.dp,
                                    color = if (isSelected) tokens.inverse.copy(alpha = .65f) else Color.Transparent,
                                ),
                                shape,
                            )
                            .clickable(enabled = enabled) { onSelect(preset) }
                            .semantics(mergeDescendants = false) {
                                // clickable is given no role here, so the button role and the
                                // selected flag are both set in semantics.
                                role = Role.Button
                                this.selected = isSelected
                            }
                            .padding(horizontal = 6.dp, vertical = 12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // The image is marked decorative because the title Text below already
                        // names the preset.
                        Image(
                            painter = painterResource(preset.image),
                            contentDescription = null,
                            modifier = Modifier.size(64.dp),
                        )
                        Text(
                            text = preset.title(isEnglish),
                            color = tokens.text,
                            fontSize = 13.sp,
                            lineHeight = 18.sp,
                        )
                    }
                }
                // Keep cells in a short last row the same width as in full rows.
                repeat(3 - row.size) {
                    // In the seven-entry example, the last row gets two weight-1 spacers, so its
                    // one cell still takes a third of the width like cells in full rows.
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * A single-line text field with no border, its label shown above and reused as a placeholder while
 * the value is empty. The field keeps no text of its own: the caller holds value and must apply
 * onValueChange for typing to show. Done on the keyboard clears focus.
 */
@Composable
internal fun NamingField(
    label: String,
    value: String,
    enabled: Boolean,
    tokens: AppThemeTokens,
    onValueChange: (String) -> Unit,
) {
    val focusManager = LocalFocusManager.current
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            text = label,
            color = tokens.muted,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // An edit that would go past 24 Unicode code points is dropped whole, not cut short, so
        // pasting 30 characters into an empty field leaves it empty. Code points are counted, so
        // an emoji outside the BMP counts once, not as two UTF-16 chars.
        BasicTextField(
            value = value,
            onValueChange = { next ->
                if (next.codePointCount(0, next.length) <= 24) onValueChange(next)
            },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 40.dp)
                .semantics(mergeDescendants = false) {
                    // The label is set as the accessible name because the placeholder disappears
                    // once there is text.
                    contentDescription = label
                },
            enabled = enabled,
            textStyle = TextStyle(
                color = tokens.text,
                fontSize = 21.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 28.sp,
            ),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() }),
            singleLine = true,
            cursorBrush = SolidColor(tokens.inverse),
            decorationBox = { innerTextField ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // The placeholder depends only on the value being empty, so it stays visible
                    // while an empty field has focus.
                    if (value.isEmpty()) {
                        Text(
                            text = label,
                            color = tokens.muted.copy(alpha = .65f),
                            fontSize = 18.sp,
                        )
                    }
                    // Drawn after the placeholder so the cursor and text sit on top of it inside
                    // the same Box.
                    innerTextField()
                }
            },
        )
    }
}

/**
 * A full-width pill button filled with a three-stop linear gradient built around accent; clicks
 * run onClick only when enabled is true.
 */
@Composable
private fun GradientOnboardingButton(
    text: String,
    accent: Color,
    textColor: Color,
    enabled: Boolean,
    dark: Boolean,
    onClick: () -> Unit,
) {
    // The start color is accent lightened toward white by 20% in dark themes or 12% in light ones,
    // and the end darkens it by 14%. With the default gradient bounds, the fill runs from light at
    // the top left to dark at the bottom right.
    val startColor = lerp(accent, Color.White, if (dark) .20f else .12f)
    val endColor = lerp(accent, Color.Black, .14f)
    Box(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clip(CircleShape)
            .background(
                Brush.linearGradient(listOf(startColor, accent, endColor)),
            )
            .clickable(enabled = enabled, onClick = onClick)
            .semantics(mergeDescendants = false) {
                role = Role.Button
                // clickable with enabled false already ignores taps; this flag also tells
                // accessibility services the button is unavailable.
                if (!enabled) disabled()
            }
            .padding(horizontal = 18.dp, vertical = 17.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = textColor,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Draws behind the content: a vertical wash from tokens.background to a 65% blend with
 * tokens.surface, then two soft glows.
 */
private fun Modifier.onboardingBackground(tokens: AppThemeTokens): Modifier = drawBehind {
    drawRect(
        Brush.verticalGradient(
            listOf(
                tokens.background,
                lerp(tokens.background, tokens.surface, .65f),
            ),
        ),
    )
    // Each glow's radius is 90% of the width. On a 400 by 800 px area that is 360 px, centered at
    // (360, 48) near the top right and at (40, 384) on the left middle, fading from inverse at 12%
    // alpha (dark) or 7% (light) to transparent.
    val radius = size.width * .90f
    listOf(
        Offset(size.width * .90f, size.height * .06f),
        Offset(size.width * .10f, size.height * .48f),
    ).forEach { center ->
        drawCircle(
            Brush.radialGradient(
                listOf(
                    tokens.inverse.copy(alpha = if (tokens.isDark) .12f else .07f),
                    Color.Transparent,
                ),
                center = center,
                radius = radius,
            ),
            radius = radius,
            center = center,
        )
    }
}

/**
 * Twenty-four Chinese names read as twelve consecutive pairs: for pair k, index 2k is the user's
 * name and 2k + 1 the partner's.
 */
internal val chineseNames = listOf(
    "小栗", "绵绵", "念念", "铃兰", "小禾", "团团", "星河", "小满",
    "知秋", "小暖", "小柚", "清禾", "晚星", "阿宁", "云朵", "初晴",
    "松果", "月芽", "悠悠", "小棠", "听雨", "微光", "南风", "安安",
)

/**
 * Sixteen English names, making eight pairs laid out the same way as chineseNames; pair 0 gives
 * Clover for the user and Mochi for the partner.
 */
internal val englishNames = listOf(
    "Clover", "Mochi", "Lumi", "Willow", "Sunny", "Pip", "Maple", "Milo",
    "Nova", "Hazel", "Coco", "Fern", "Skye", "Olive", "Robin", "Sage",
)

/**
 * Picks one of the two literals given at each call site, with no resource lookup, so every string
 * on this screen is written inline.
 */
private fun namingText(isEnglish: Boolean, zh: String, en: String): String {
    return if (isEnglish) en else zh
}
