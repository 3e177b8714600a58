package com.obtenor.android

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.currentComposer

/**
 * The saved interest cards' items: the header, what saving keeps, then for guests a sign-in
 * note, a loading or empty note, or the saved cards, each of which expands, opens its source or
 * is deleted.
 */
internal fun interestBookmarkListContent(
    state: InterestCardListState,
    tokens: AppThemeTokens,
    onBack: () -> Unit,
    onExpand: (InterestCardUi) -> Unit,
    onDelete: (InterestCardUi) -> Unit,
    context: Context,
    list: LazyListScope,
) = with(list) {
    item(key = "bookmarks-header") { with(InterestCardsHeaderItem(onBack, tokens)) { invoke() } }
    item(key = "bookmarks-info") { with(InterestBookmarksAppCardItem(tokens, state)) { invoke() } }
    when {
        state.guestLocked -> item(key = "bookmarks-guest") { with(GuestBookmarksItem(tokens)) { invoke() } }
        state.bookmarks.isEmpty() && state.bookmarksLoading -> item(key = "bookmarks-loading") { with(LoadingBookmarksItem(tokens)) { invoke() } }
        state.bookmarks.isEmpty() -> item(key = "bookmarks-empty") { with(NoBookmarksItem(state, tokens)) { invoke() } }
    }
    if (state.guestLocked) return@with
    val openUrl = OpenCardUrlAction(context)
    items(state.bookmarks.size, key = { "bookmark:${state.bookmarks[it].id}" }) { index ->
        val card = state.bookmarks[index]
        InterestCardContentLambda(
            card, card.id in state.busyCardIds, card.id in state.expandingCardIds, card.id in state.savingCardIds, true, true,
            { openUrl(card.sourceUrl) }, ExpandCardAction(onExpand, card), DeleteCardAction(onDelete, card), {},
            tokens, index + 1, state.bookmarks.size, 3,
        )(currentComposer, 0)
    }
}
