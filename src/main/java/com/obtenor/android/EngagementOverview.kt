/*
 * Renders the points card for the engagement screen from an already-loaded summary and ledger, and
 * sends every user action back through the caller's callbacks. EngagementOverview stacks a header
 * with refresh, an optional progress bar, either the summary metrics or a fallback message, action
 * rows for signed-in users, and two collapsible sections for the ledger and the earning rules. The
 * only local state is the pair of expansion flags; everything else is read from parameters on each
 * recomposition. PointsActionRow, PointsDisclosure, PointsDivider, PointsMetric and PointsRule are
 * private building blocks, while PointsEarningTable is public.
 */
package com.obtenor.android

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun EngagementOverview(
    summary: EngagementSummaryUi?,
    ledger: List<EngagementLedgerEntryUi>,
    status: String,
    loading: Boolean,
    guest: Boolean,
    tokens: AppThemeTokens,
    onRefresh: () -> Unit,
    onAvatars: () -> Unit,
    onBenefits: () -> Unit,
    onHistory: () -> Unit,
    onReferral: () -> Unit,
    eventLabel: (String) -> String,
) {
    // 规则和积分明细独立折叠，默认只显示积分、兑换入口和状态提示。
    var ledgerExpanded by rememberSaveable { mutableStateOf(false) }
    // Both flags are stored with rememberSaveable, so an open section stays open across
    // configuration changes and saved-state restoration.
    var rulesExpanded by rememberSaveable { mutableStateOf(false) }

	    Box(Modifier.fillMaxWidth().testTag("points-overview")) {
	        AppCard(tokens = tokens) {
	            Row(
	                modifier = Modifier.fillMaxWidth(),
	                verticalAlignment = Alignment.CenterVertically,
	            ) {
	                Text(
	                    uiText("积分概览", "Points overview"),
	                    modifier = Modifier.weight(1f),
		                    color = tokens.text,
		                    fontWeight = FontWeight.Bold,
		                    style = MaterialTheme.typography.titleMedium.pointsHeading(),
		                )
			            // Refresh is disabled while loading is true, so this button cannot start a
			            // second refresh while one is in progress.
			            IconButton(onClick = onRefresh, enabled = !loading) {
			                refreshIconContent(tokens)
			            }
		            }

	            // The bar is indeterminate because no progress value is passed. It sits above the
	            // content, so when a summary already exists the old figures stay visible under the
	            // bar during a refresh.
	            if (loading) {
	                LinearProgressIndicator(
	                    modifier = Modifier.fillMaxWidth(),
	                    color = tokens.inverse,
	                    trackColor = tokens.soft,
	                )
	            }

            // With no summary the message is chosen in a fixed order: guest wins over loading,
            // loading wins over status, and a blank status falls back to the generic unavailable
            // text. For example, guest = true with loading = true shows the sign-in prompt, while
            // guest = false, loading = false and status = "" shows the refresh-later text.
            if (summary == null) {
                Text(
                    if (guest) uiText("登录后查看积分", "Sign in to view points")
                    else if (loading) uiText("正在读取积分…", "Loading points…")
                    else status.ifBlank { uiText("积分暂不可用，请稍后刷新。", "Points unavailable. Refresh later.") },
	                    color = tokens.muted,
	                    style = MaterialTheme.typography.bodyMedium,
	                )
	            } else {
	                Box(Modifier.fillMaxWidth().testTag("points-metrics")) {
	                    // SummaryTileGrid asks for one tile per index with its modifier; the summary
	                    // carries the balance and the expiring count. Current points is emphasized.
	                    SummaryTileGrid { index, tileModifier -> when (index) {
	                        // Only indexes 0 and 1 draw a tile; the when has no else branch, so
	                        // any other index draws nothing.
	                        0 ->
	                        PointsMetric(
	                            uiText("当前积分", "Current points"),
	                            summary.balance.toString(),
	                            tokens,
	                            tileModifier,
	                            emphasized = true,
	                        )
	                        1 ->
	                        PointsMetric(
	                            uiText("即将失效", "Expiring soon"),
	                            summary.expiringSoon.toString(),
	                            tokens,
	                            tileModifier,
	                        )
	                    } }
	                }
	                // Earned and limit are printed as they are, with no clamping, so 35 and 100
	                // read 35/100 and an earned value above the limit is shown as it is.
	                Text(
	                    uiText(
	                        "本周获取 ${summary.weeklyEarned}/${summary.weeklyLimit} 分",
	                        "Earned this week: ${summary.weeklyEarned}/${summary.weeklyLimit} points",
	                    ),
	                    color = tokens.muted,
	                    style = MaterialTheme.typography.bodySmall,
	                )
	                // The reward message takes precedence over the limit message, so at most one
	                // of the two lines appears. The limit line needs dailyLimit above zero: with
	                // dailyLimit 0 and dailyEarned 0 the >= test alone would pass, and the guard
	                // keeps that case silent.
	                if (summary.dailyLoginAwarded) {
	                    Text(
	                        uiText(
	                            "今日打开奖励 +${summary.dailyLoginPoints} 已到账",
	                            "Today's open reward +${summary.dailyLoginPoints} received",
	                        ),
	                        color = tokens.muted,
	                        style = MaterialTheme.typography.bodySmall,
	                    )
	                } else if (summary.dailyLimit > 0 && summary.dailyEarned >= summary.dailyLimit) {
	                    Text(
	                        uiText("今日积分已达上限", "Daily points limit reached"),
	                        color = tokens.muted,
	                        style = MaterialTheme.typography.bodySmall,
	                    )
	                }
	                // Shown only for a positive count; zero or a negative value hides the line.
	                // The 30-day window is fixed text here and is not read from the summary.
	                if (summary.expiringSoon > 0) {
	                    Text(
	                        uiText("${summary.expiringSoon} 分将在 30 天内到期", "${summary.expiringSoon} points expire within 30 days"),
	                        color = tokens.muted,
	                        style = MaterialTheme.typography.bodySmall,
	                    )
	                }
	            }

		            // Guests get neither the action rows nor their leading divider. Signed-in
		            // users get a divider, the four rows, then the shared divider below, so the
		            // two dividers are always separated by the rows.
		            if (!guest) {
			            PointsDivider(tokens)
			            Column(
			                Modifier.fillMaxWidth().testTag("points-actions"),
			                verticalArrangement = Arrangement.Top,
			                horizontalAlignment = Alignment.Start,
			            ) {
		                // Each row only forwards its click to the matching callback; what happens
		                // next is decided by the caller.
		                PointsActionRow(
		                    label = uiText("伙伴形象", "Appearances"),
				                    iconRes = R.drawable.ic_lucide_image_plus,
				                    tokens = tokens,
				                    onClick = onAvatars,
				                )
			                PointsActionRow(
			                    label = uiText("补充额度", "Extra allowance"),
			                    iconRes = R.drawable.ic_lucide_message_circle,
				                    tokens = tokens,
				                    onClick = onBenefits,
				                )
			                PointsActionRow(
			                    label = uiText("兑换记录", "Redemptions"),
			                    iconRes = R.drawable.ic_lucide_history,
				                    tokens = tokens,
				                    onClick = onHistory,
				                )
			                PointsActionRow(
			                    label = uiText("邀请朋友", "Invite friends"),
			                    iconRes = R.drawable.ic_lucide_share_2,
						                    tokens = tokens,
						                    onClick = onReferral,
						                )
			            }
			            }

		            PointsDivider(tokens)

		            // The disclosure only reports a click; the toggle happens in this lambda,
		            // against the saved flag.
		            PointsDisclosure(
		                label = uiText("积分明细", "Points history"),
		                expanded = ledgerExpanded,
		                tokens = tokens,
		                modifier = Modifier.testTag("points-history"),
		                onClick = { ledgerExpanded = !ledgerExpanded },
		            )
		            // The content is composed only while the section is visible, and it animates
		            // in and out as the flag flips. An empty ledger shows a hint instead of rows.
		            AnimatedVisibility(visible = ledgerExpanded) {
		                if (ledger.isEmpty()) {
		                    Text(
		                        uiText(
		                            "完成养成、对话、付费或邀请后，相关积分会记录在这里。",
		                            "Related points appear here after growth, chat, purchase, or invite events.",
		                        ),
		                        color = tokens.muted,
		                        style = MaterialTheme.typography.bodyMedium,
		                    )
		                } else {
		                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
		                        // Entries are drawn in list order, with no sorting or grouping
		                        // here. A direction of exactly "out" gives a minus sign and the
		                        // redeemed suffix; any other value, including an unknown one, is
		                        // treated as earned. For example, 20 points with "out" gives "-20
		                        // points redeemed" in the English text, and with "in" gives "+20
		                        // points".
		                        ledger.forEach { entry ->
		                            PointsRule(
		                                label = "${if (entry.direction == "out") "-" else "+"}${entry.points} " +
		                                    if (entry.direction == "out") {
		                                        uiText("分兑换", "points redeemed")
		                                    } else {
		                                        uiText("分", "points")
		                                    },
		                                description = "${eventLabel(entry.eventType)} · ${compactEngagementTime(entry.createdAt)}",
		                                tokens = tokens,
		                            )
		                        }
		                    }
		                }
		            }

		            PointsDivider(tokens)

		            PointsDisclosure(
		                label = uiText("积分规则", "Points rules"),
		                expanded = rulesExpanded,
		                tokens = tokens,
		                modifier = Modifier.testTag("points-rules"),
		                onClick = { rulesExpanded = !rulesExpanded },
		            )
		            AnimatedVisibility(visible = rulesExpanded) {
		                // Passing summary?.rules means that a missing summary and a summary
		                // without rules both reach the table as null and show its unavailable
		                // message.
		                PointsEarningTable(summary?.rules, tokens)
		            }
	        }
	    }
	}

/**
 * A full-width row, at least 56dp tall, that acts as a button. The leading icon has no content
 * description, so the label text is what describes the row.
 */
@Composable
private fun PointsActionRow(
    label: String,
    iconRes: Int,
    tokens: AppThemeTokens,
    onClick: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
	        Icon(
	            painter = painterResource(iconRes),
	            contentDescription = null,
	            modifier = Modifier.size(22.dp),
	            tint = tokens.inverse,
	        )
	        Text(
	            label,
	            modifier = Modifier.weight(1f),
		            color = tokens.text,
		            style = MaterialTheme.typography.bodyLarge.pointsHeading(),
		            fontWeight = FontWeight.Medium,
		        )
	        // The left-arrow drawable is turned 180 degrees to serve as a trailing forward
	        // chevron. It is tinted muted, against the inverse tint of the leading icon.
	        Icon(
            painter = painterResource(R.drawable.ic_lucide_arrow_left),
            contentDescription = null,
            modifier = Modifier
                .size(18.dp)
                .rotate(180f),
            tint = tokens.muted,
        )
    }
}

@Composable
private fun PointsDivider(tokens: AppThemeTokens) {
    // Shared by the card and the rules table: the theme line colour at 65% opacity, with 2dp of
    // padding above and below.
    Divider(
        modifier = Modifier.padding(vertical = 2.dp),
        color = tokens.line.copy(alpha = 0.65f),
    )
}

/**
 * Stateless header row for a collapsible section: the caller owns the expanded flag and flips it
 * in onClick. Screen readers get the current state from stateDescription and the available action
 * from the icon's description, so "Expanded" pairs with "Collapse". The caller's modifier comes
 * first, so its test tag lands on the same row that carries the semantics and the click.
 */
@Composable
private fun PointsDisclosure(
    label: String,
    expanded: Boolean,
    tokens: AppThemeTokens,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val stateText = if (expanded) uiText("已展开", "Expanded") else uiText("已收起", "Collapsed")
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .semantics(mergeDescendants = false) {
                stateDescription = stateText
            }
            .clickable(role = Role.Button, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
	        Text(
	            label,
	            modifier = Modifier.weight(1f),
		            color = tokens.text,
		            style = MaterialTheme.typography.titleMedium.pointsHeading(),
		            fontWeight = FontWeight.SemiBold,
		        )
	        Icon(
	            painter = painterResource(
                if (expanded) R.drawable.ic_lucide_circle_arrow_up
                else R.drawable.ic_lucide_circle_arrow_down
            ),
            contentDescription = if (expanded) uiText("收起", "Collapse") else uiText("展开", "Expand"),
	            modifier = Modifier.size(20.dp),
	            tint = tokens.inverse,
	        )
	    }
	}

/**
 * Lays out a header row and a divider, then one row and one divider per rule item. A null ui shows
 * only the unavailable message. A non-null ui with an empty item list shows the header and divider
 * with no message.
 */
@Composable
fun PointsEarningTable(
    ui: EngagementRulesUi?,
    tokens: AppThemeTokens,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .testTag("points-earning-table"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            Text(
                uiText("获取方式", "Earn points"),
                modifier = Modifier.weight(1f),
                color = tokens.text,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                uiText("积分", "Points"),
                color = tokens.text,
                fontWeight = FontWeight.SemiBold,
            )
        }
        PointsDivider(tokens)
        if (ui == null) {
            Text(
                uiText("暂未读取到服务端奖励规则，请刷新后查看。", "Reward rules are unavailable. Refresh to retry."),
                color = tokens.muted,
            )
        }
        ui?.items?.forEach { item ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .testTag("points-rule-${item.eventType}"),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    Text(
                        uiText(item.descriptionZh, item.descriptionEn),
                        color = tokens.text,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        item.frequency(),
                        color = tokens.muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The Chinese text carries a 分 suffix, while the English shows only the signed
                // number; for example, 5 points gives "+5". The 56dp minimum width with end
                // alignment keeps the values right-aligned in one column.
                Text(
                    uiText("+${item.points} 分", "+${item.points}"),
                    modifier = Modifier
                        .widthIn(min = 56.dp)
                        .testTag("points-value-${item.eventType}"),
                    color = tokens.inverse,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.End,
                )
            }
            PointsDivider(tokens)
        }
    }
}

// Raises font size and line height by 2sp each.
private fun TextStyle.pointsHeading(): TextStyle =
    copy(
        fontSize = (fontSize.value + 2f).sp,
        lineHeight = (lineHeight.value + 2f).sp,
    )

/**
 * One metric tile: a small muted label over a large value. The value uses a fixed 24sp size and
 * 30sp line height instead of a theme style, and emphasized switches its colour from text to
 * inverse. The 76dp minimum height and 8dp vertical padding are chained after the modifier the
 * grid supplies.
 */
@Composable
private fun PointsMetric(
    label: String,
    value: String,
    tokens: AppThemeTokens,
    modifier: Modifier,
    emphasized: Boolean = false,
) {
    Column(
        modifier
            .heightIn(min = 76.dp)
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            label,
            color = tokens.muted,
            style = MaterialTheme.typography.bodySmall.pointsHeading(),
        )
        Text(
            value,
            color = if (emphasized) tokens.inverse else tokens.text,
            fontSize = 24.sp,
            lineHeight = 30.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Two-line ledger entry: the signed amount as the label and the event with its time as the
 * description, both start-aligned.
 */
@Composable
private fun PointsRule(label: String, description: String, tokens: AppThemeTokens) {
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(label, color = tokens.text, style = MaterialTheme.typography.labelLarge)
        Text(description, color = tokens.muted, style = MaterialTheme.typography.bodyMedium)
    }
}
