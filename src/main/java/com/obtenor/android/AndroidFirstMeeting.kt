/*
 * Runs a three-step first-meeting flow in Compose: step 0 shows an invite or caller-supplied
 * content, step 1 lets the user pick the companion's avatar, and step 2 collects the companion's
 * name and the user's own name. FirstMeetingScreen keeps the step index and both name drafts in
 * saveable state. It reports every action through callbacks and relies on the caller to send back
 * a new companionName, avatarPath, isBusy and statusMessage. The top bar, the progress bar ((step
 * + 1) / 3, so 1/3, 2/3, then full) and the bottom action stay fixed, and only the step body
 * scrolls. FirstMeetingAction, FirstMeetingAvatar, FirstMeetingNameField and the
 * firstMeetingBackground modifier draw the parts of the screen.
 */
package com.obtenor.android

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun FirstMeetingScreen(
    tokens: AppThemeTokens,
    avatarPath: String?,
    companionName: String,
    isBusy: Boolean,
    statusMessage: String?,
    onChooseAvatar: () -> Unit,
    onSaveName: (String) -> Unit,
    onFinish: (String) -> Unit,
    onSkip: () -> Unit,
    initialUserName: String = "",
    extraContent: (@Composable () -> Unit)? = null,
) {
    // The step index runs from 0 to 2, and any value of 2 or more renders the name step.
    // rememberSaveable keeps it across configuration changes, so a rotation does not restart the
    // flow.
    var step by rememberSaveable { mutableIntStateOf(0) }
    // Editable companion name and the last value received from the server.
    var pendingName by rememberSaveable { mutableStateOf(companionName) }
    // Holds the previous companionName from the caller. The effect below compares it with
    // pendingName to tell whether the user has edited the draft.
    var lastCompanionName by rememberSaveable { mutableStateOf(companionName) }
    // Seeded from initialUserName only the first time this state is created; later changes to that
    // parameter do not replace the draft.
    var userNameDraft by rememberSaveable { mutableStateOf(initialUserName) }
    // Recomputed on every recomposition. A null result marks the user's name as invalid, which
    // sets the field's error state and disables finishing on step 2.
    val finalUserName = firstMeetingName(userNameDraft)
    // Example: the caller's name changes from "A" to "B". If pendingName is still "A", it becomes
    // "B". If the user had typed "C", it stays "C".
    LaunchedEffect(companionName) {
        // Adopt the new server value only if the user has not edited the draft
        // away from the previous server value.
        if (pendingName == lastCompanionName) pendingName = companionName
        // Always updated, so the next comparison is made against the most recent value from the
        // caller rather than the first one.
        lastCompanionName = companionName
    }
    val focusManager = LocalFocusManager.current
    val contentScroll = rememberScrollState()
    // All steps share one ScrollState, so without this reset a step could open already scrolled by
    // the amount left over from the previous step.
    LaunchedEffect(step) {
        contentScroll.scrollTo(0)
    }
    // Back returns to the previous step; disabled on the first step and while busy.
    val canGoBack = step > 0 && !isBusy
    // When disabled, as on step 0 or while busy, system back is not intercepted here and goes to
    // whatever handles it next.
    BackHandler(enabled = canGoBack) {
        // Clearing focus first hides the keyboard before the name fields are animated away.
        focusManager.clearFocus()
        step -= 1
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .firstMeetingBackground(tokens)
            .safeDrawingPadding()
            .imePadding(),
        contentAlignment = Alignment.TopCenter,
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = 520.dp)
                .fillMaxSize(),
        ) {
            // Top bar: back and skip.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // On step 0 there is no back button. The 48 dp spacer takes its place so the skip
                // button keeps the same position and the row keeps its height.
                if (step > 0) {
                    IconButton(
                        onClick = {
                            focusManager.clearFocus()
                            step -= 1
                        },
                        enabled = !isBusy,
                    ) {
                        Icon(
                            Icons.Default.KeyboardArrowLeft,
                            contentDescription = uiText("上一步", "Back"),
                            modifier = Modifier.size(24.dp),
                            tint = tokens.muted,
                        )
                    }
                } else {
                    Spacer(Modifier.size(48.dp))
                }
                Spacer(Modifier.weight(1f))
                // Skip is offered on every step except while busy. It calls onSkip without passing
                // either name draft.
                TextButton(
                    onClick = { focusManager.clearFocus(); onSkip() },
                    enabled = !isBusy,
                    colors = ButtonDefaults.textButtonColors(contentColor = tokens.muted),
                ) {
                    Text(uiText("跳过", "Skip"), fontSize = 14.sp, fontWeight = FontWeight.Medium)
                }
            }

            // Fixed (non-scrolling) progress, pinned right under the top bar.
            LinearProgressIndicator(
                progress = (step + 1) / 3f,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 28.dp)
                    .height(4.dp)
                    .clip(CircleShape),
                color = tokens.inverse,
                trackColor = tokens.soft,
            )

            // Step body: the only region that scrolls.
            AnimatedContent(
                targetState = step,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                transitionSpec = {
                    fadeIn(animationSpec = androidx.compose.animation.core.tween(220)) togetherWith
                        fadeOut(animationSpec = androidx.compose.animation.core.tween(140))
                },
                label = "firstMeetingStep",
            ) { targetStep ->
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(contentScroll)
                        .padding(horizontal = 24.dp, vertical = 8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    // Switches on targetStep rather than step, so during the crossfade the
                    // outgoing content keeps rendering its own step instead of jumping to the new
                    // one.
                    when (targetStep) {
                        0 -> Column(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // When supplied, extraContent fully replaces the default invite on
                            // step 0.
                            if (extraContent != null) {
                                extraContent()
                            } else {
                                MetStepInvite(tokens, uiText("初次见面", "First meeting"))
                            }
                        }

                        1 -> Column(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(22.dp),
                        ) {
                            FirstMeetingPill(text = uiText("ta的头像", "Their avatar"), tokens = tokens)
                            // The square fallback drawable is used here because isRound is false.
                            FirstMeetingAvatar(avatarPath = avatarPath, size = 148, isRound = false)
                            Text(
                                text = uiText("给ta选一个好看的头像", "Choose a nice avatar"),
                                color = tokens.text,
                                fontSize = 24.sp,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center,
                            )
                            // The picker and the saving live in the caller. The chosen image comes
                            // back as a new avatarPath, which makes FirstMeetingAvatar reload.
                            SettingsButton(
                                label = uiText("选择图片", "Choose picture"),
                                tokens = tokens,
                                enabled = !isBusy,
                                onClick = onChooseAvatar,
                            )
                            // Shows whatever status the caller supplies, typically the result of
                            // the avatar pick; it is hidden when null.
                            if (statusMessage != null) {
                                Text(
                                    text = statusMessage,
                                    color = tokens.muted,
                                    fontSize = 12.sp,
                                    textAlign = TextAlign.Center,
                                )
                            }
                        }

                        else -> Column(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(22.dp),
                        ) {
                            FirstMeetingPill(text = uiText("ta的名字", "Their name"), tokens = tokens)
                            Text(
                                text = uiText("给ta起个名字", "Give them a name"),
                                color = tokens.text,
                                fontSize = 24.sp,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center,
                            )
                            // The error check trims first, so a name made only of spaces also
                            // counts as empty.
                            FirstMeetingNameField(
                                value = pendingName,
                                onValueChange = { pendingName = it },
                                tokens = tokens,
                                label = uiText("ta的名字", "Their name"),
                                enabled = !isBusy,
                                isError = pendingName.trim().isEmpty(),
                            )
                            // Validity comes from firstMeetingName rather than from the raw text,
                            // so the error state follows the same rule that gates finishing.
                            FirstMeetingNameField(
                                value = userNameDraft,
                                onValueChange = { userNameDraft = it },
                                tokens = tokens,
                                label = uiText("你的称呼", "Your name"),
                                enabled = !isBusy,
                                isError = finalUserName == null,
                            )
                        }
                    }
                }
            }

            // Fixed (non-scrolling) bottom block: hint text and primary action.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp)
                    .padding(top = 8.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = uiText(
                        "随时可以在「我的」修改头像与称呼",
                        "Edit your avatar and names in Me anytime",
                    ),
                    color = tokens.muted,
                    fontSize = 12.sp,
                    lineHeight = 18.sp,
                )
                // On the name step, an edited companion name must be saved first.
                val changed = step == 2 && pendingName.trim() != companionName.trim()
                // The save case is checked first. Example: on step 2 with pendingName "Bo" and
                // companionName "Al", the label reads "Save companion name" instead of "Start
                // chatting".
                val primaryLabel = when {
                    changed -> uiText("保存伙伴名字", "Save companion name")
                    step == 0 -> uiText("开始认识", "Let's meet")
                    step == 1 -> uiText("下一步", "Continue")
                    else -> uiText("开始聊天", "Start chatting")
                }
                // Steps 0 and 1 are enabled whenever not busy. On step 2 the button needs a
                // non-blank companion name while saving, or a valid user name while finishing.
                FirstMeetingAction(
                    label = primaryLabel,
                    tokens = tokens,
                    enabled = !isBusy && if (changed) {
                        pendingName.isNotBlank()
                    } else {
                        !(step == 2 && finalUserName == null)
                    },
                    onClick = {
                        focusManager.clearFocus()
                        if (changed) {
                            // Only the trimmed name is sent, and the step stays at 2. Once the
                            // caller returns the saved name, changed becomes false and the same
                            // button turns into "Start chatting".
                            onSaveName(pendingName.trim())
                        } else if (step == 2) {
                            // Passes the processed user name, not the raw draft text.
                            onFinish(finalUserName ?: "")
                        } else {
                            // Reached only on steps 0 and 1, since step 2 always takes one of the
                            // branches above.
                            step += 1
                        }
                    },
                )
            }
        }
    }
}

@Composable
internal fun FirstMeetingAction(
    label: String,
    tokens: AppThemeTokens,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // The button's container colours are transparent, so the disabled look comes from switching
    // the gradient base to tokens.soft here.
    val baseColor = if (enabled) tokens.inverse else tokens.soft
    // The gradient is painted by the modifier behind a transparent container. Clipping to a circle
    // first confines both the gradient and the ripple to the pill shape.
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clip(CircleShape)
            .background(
                Brush.verticalGradient(
                    listOf(
                        lerp(baseColor, tokens.surface, 0.06f),
                        baseColor,
                    )
                ),
                CircleShape,
            ),
        enabled = enabled,
        shape = CircleShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.Transparent,
            contentColor = tokens.inverseText,
            disabledContainerColor = Color.Transparent,
            disabledContentColor = tokens.muted,
        ),
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 17.dp),
    ) {
        // The text colour comes from contentColor, or from disabledContentColor when the button is
        // disabled.
        Text(label, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
internal fun FirstMeetingAvatar(
    avatarPath: String?,
    size: Int,
    isRound: Boolean = false,
) {
    // Load the avatar file off the main thread.
    val bitmap = produceState<ImageBitmap?>(initialValue = null, avatarPath) {
        // produceState restarts its block whenever avatarPath changes. Resetting to null first
        // shows the fallback instead of the old picture while the new file loads.
        value = null
        // Decoding runs on the IO dispatcher to keep the main thread free. A null result leaves
        // the bundled fallback on screen.
        value = withContext(Dispatchers.IO) {
            loadAvatarBitmap(avatarPath)
        }
    }
    // Both branches share this modifier, so either image is clipped to a 24 dp rounded rectangle
    // whatever isRound is.
    val imageModifier = Modifier
        .size(size.dp)
        .clip(ContinuousRoundedCornerShape(24.dp))
    // Fall back to the bundled avatar until a bitmap is loaded.
    if (bitmap.value != null) {
        Image(
            bitmap = bitmap.value!!,
            contentDescription = uiText("伙伴头像", "Companion avatar"),
            modifier = imageModifier,
            contentScale = ContentScale.Fit,
        )
    } else {
        Image(
            painter = painterResource(
                if (isRound) {
                    // isRound only chooses which bundled drawable is shown; a loaded bitmap is
                    // shown the same way in both cases.
                    R.drawable.banivi_avatar_waterdrop_round_512
                } else {
                    R.drawable.banivi_avatar_waterdrop_square_512
                }
            ),
            contentDescription = uiText("伙伴头像", "Companion avatar"),
            modifier = imageModifier,
            contentScale = ContentScale.Fit,
        )
    }
}

@Composable
internal fun FirstMeetingNameField(
    value: String,
    onValueChange: (String) -> Unit,
    tokens: AppThemeTokens,
    label: String,
    enabled: Boolean,
    isError: Boolean,
) {
    // Read here so the Done action can hide the keyboard; pressing Done does not submit or advance
    // the flow.
    val focusManager = LocalFocusManager.current
    // The border colours are transparent when focused, unfocused and disabled, so the field shows
    // no outline in those states. The hint below it appears only while isError is true.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        enabled = enabled,
        singleLine = true,
        label = { Text(label, fontSize = 13.sp) },
        isError = isError,
        supportingText = if (isError) {
            {
                Text(uiText("给ta留一个名字", "Please enter a name"))
            }
        } else {
            null
        },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() }),
        modifier = Modifier.fillMaxWidth(),
        textStyle = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.SemiBold),
        shape = ContinuousRoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = tokens.text,
            unfocusedTextColor = tokens.text,
            disabledTextColor = tokens.muted,
            focusedContainerColor = Color.Transparent,
            unfocusedContainerColor = Color.Transparent,
            cursorColor = tokens.inverse,
            focusedBorderColor = Color.Transparent,
            unfocusedBorderColor = Color.Transparent,
            disabledBorderColor = Color.Transparent,
            focusedLabelColor = tokens.muted,
            unfocusedLabelColor = tokens.muted,
            focusedSupportingTextColor = tokens.muted,
            unfocusedSupportingTextColor = tokens.muted,
        ),
    )
}

/**
 * Draws the screen backdrop: a vertical gradient from tokens.background to a half-and-half blend
 * of background and surface, overlaid with a faint radial glow of tokens.inverse.
 */
private fun Modifier.firstMeetingBackground(tokens: AppThemeTokens): Modifier = drawBehind {
    drawRect(
        Brush.verticalGradient(
            listOf(
                tokens.background,
                lerp(tokens.background, tokens.surface, 0.5f),
            )
        )
    )
    // Example: on a 400 by 800 canvas the glow is centred at (352, 80) with a radius of 340, so it
    // spreads from near the top-right corner.
    val center = Offset(size.width * 0.88f, size.height * 0.10f)
    val radius = size.width * 0.85f
    // The glow's alpha is 0.07 when tokens.isTech is true and 0.04 otherwise, and it fades to
    // transparent at the radius.
    drawCircle(
        Brush.radialGradient(
            listOf(
                tokens.inverse.copy(alpha = if (tokens.isTech) 0.07f else 0.04f),
                Color.Transparent,
            ),
            center = center,
            radius = radius,
        ),
        radius = radius,
        center = center,
    )
}
