package com.obtenor.android

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.currentComposer

/**
 * The interest-card page's items: the header (its trailing button opens the saved cards), then
 * for guests a sign-in hint and a button to the account; otherwise the quota, retention and
 * generate card, a generating or empty note, and the cards themselves.
 */
internal fun interestCardListContent(
    mode: AccountMode,
    state: InterestCardListState,
    onGenerate: () -> Unit,
    onBack: () -> Unit,
    tokens: AppThemeTokens,
    quotaLabel: String,
    onOpenAccount: () -> Unit,
    onRetentionDaysChange: (Any?) -> Unit,
    onOpenBookmarks: () -> Unit,
    onExpand: (Any?) -> Unit,
    onLessLikeThis: (Any?) -> Unit,
    onToggleBookmark: (Any?) -> Unit,
    context: Context,
    list: LazyListScope,
) = with(list) {
    item(key = "interest-header") {
        InterestCardsHeader(
            uiText("兴趣卡片", "Interest cards"),
            onBack,
            { CompactSecondaryButton(uiText("我的收藏", "Saved cards"), tokens, onOpenBookmarks, enabled = mode != AccountMode.Guest) },
            AppIcon.Globe,
            tokens,
        )
    }
    if (mode == AccountMode.Guest) {
        item(key = "interest-login") { InterestCardsLoginHintItem(tokens) }
        item(key = "interest-account") { InterestCardsOpenAccountItem(onOpenAccount, tokens) }
        return@with
    }
    item(key = "interest-generate") { InterestCardsAppCardItem(tokens, quotaLabel, mode, state, onGenerate, onRetentionDaysChange) }
    if (state.items.isEmpty()) {
        item(key = "interest-empty") {
            if (state.loading) InterestCardsGeneratingItem(tokens) else InterestCardsNoCardsItem(state, tokens)
        }
    }
    val openUrl = OpenCardUrlAction(context)
    items(state.items.size, key = { "interest:${state.items[it].id}" }) { index ->
        val card = state.items[index]
        InterestCardContentLambda(
            card, card.id in state.busyCardIds, card.id in state.expandingCardIds, card.id in state.savingCardIds, false, !state.guestLocked,
            { openUrl(card.sourceUrl) }, ExpandCardAction(onExpand, card), DeleteCardAction(onLessLikeThis, card), onToggleBookmark,
            tokens, index + 1, state.items.size, 3,
        )(currentComposer, 0)
    }
}
