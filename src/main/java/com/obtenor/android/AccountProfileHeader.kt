/*
 * Draws an account profile card with a tappable avatar on the left and, on the right, the display
 * name, a subtitle and a wrapping row of badges. profileEntitlementLabel turns the guest flag and
 * plan string into the text of the first badge, and ProfileBadge draws each badge as a rounded
 * pill. Taps are not handled here: they go out through the onPickAvatar and onEditName callbacks.
 * Each visible label is passed to uiText as a Chinese and English pair.
 */
package com.obtenor.android

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The guest check comes first, so a guest gets the guest label whatever the plan says. The plan is
 * trimmed and lowercased before matching, so " PRO " gives the Pro label, while null, blank or
 * unlisted values such as "team" fall through to the else label.
 */
fun profileEntitlementLabel(guest: Boolean, plan: String?): String = when {
    guest -> uiText("游客", "Guest")
    plan?.trim()?.lowercase() == "pro" -> uiText("Pro账号", "Pro account")
    plan?.trim()?.lowercase() == "beta" -> uiText("内测账号", "Beta account")
    plan?.trim()?.lowercase() == "free" -> uiText("Free账号", "Free account")
    plan?.trim()?.lowercase() == "plus" -> uiText("Plus账号", "Plus account")
    else -> uiText("权益待同步", "Plan unavailable")
}

/**
 * The opt-in is needed because FlowRow, used for the badges below, is marked as experimental
 * layout API.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AccountProfileHeader(
    name: String,
    subtitle: String,
    guest: Boolean,
    plan: String?,
    avatarPath: String?,
    themeName: String,
    tokens: AppThemeTokens,
    onPickAvatar: () -> Unit,
    onEditName: () -> Unit,
) {
    // The panel colour is drawn at 82% opacity, so whatever lies behind the card shows through a
    // little.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = ContinuousRoundedCornerShape(28.dp),
        color = tokens.panel.copy(alpha = 0.82f),
    ) {
        Box(Modifier.padding(horizontal = 8.dp, vertical = 18.dp)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The whole 100dp tile is the click target, and its content description gives
                // screen readers the action rather than a description of the image.
                Surface(
                    modifier = Modifier
                        .size(100.dp)
                        .testTag("profile-avatar")
                        .semantics {
                            contentDescription = uiText("更换头像", "Change avatar")
                        }
                        .clickable(role = Role.Button, onClick = onPickAvatar),
                    shape = ContinuousRoundedCornerShape(28.dp),
                    color = Color.Transparent,
                ) {
                    AvatarContent(guest, avatarPath, tokens)
                }
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Keeping the row at least 48dp tall keeps the name a usable touch target. For
                    // guests the click is disabled but the name is still shown. onClickLabel names
                    // the action for accessibility services.
                    Row(
                        modifier = Modifier
                            .heightIn(min = 48.dp)
                            .clickable(
                                enabled = !guest,
                                role = Role.Button,
                                onClickLabel = uiText("修改伙伴名字", "Edit companion name"),
                                onClick = onEditName,
                            ),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // The name is the row's only child, so weight(1f) makes it fill the row's
                        // width up to the click area.
                        Text(
                            name,
                            Modifier.weight(1f),
                            color = tokens.text,
                            style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    Text(subtitle, color = tokens.muted, style = MaterialTheme.typography.bodyMedium)
                    // FlowRow moves the theme badge to a new line when a long plan label or theme
                    // name leaves no room beside it.
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // Only the plan badge shows the dot, which marks it as the account status.
                        ProfileBadge(profileEntitlementLabel(guest, plan), tokens, showDot = true)
                        ProfileBadge(themeName, tokens)
                    }
                }
            }
        }
    }
}

@Composable
private fun ProfileBadge(label: String, tokens: AppThemeTokens, showDot: Boolean = false) {
    Surface(
        shape = ContinuousRoundedCornerShape(16.dp),
        color = tokens.surface.copy(alpha = 0.78f),
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The dot's 11dp start padding matches the text's horizontal padding, so the dot sits
            // at the badge's inner edge. The text then adds its own 11dp start padding, which
            // spaces the label away from the dot.
            if (showDot) {
                Box(
                    Modifier
                        .padding(start = 11.dp)
                        .size(6.dp)
                        .background(tokens.inverse, CircleShape),
                )
            }
            Text(
                label,
                modifier = Modifier.padding(horizontal = 11.dp, vertical = 8.dp),
                color = tokens.text,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
