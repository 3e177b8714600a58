package com.obtenor.android

internal suspend fun AvatarViewModel.actOnInterestCard(
    action: String,
    card: InterestCardUi,
    account: AccountIdentity,
    recordId: String,
) {
        runCatching {
            runtimeClient.actOnInterestCard(
                baseUrl = runtimeBaseUrl,
                identity = account,
                recordId = recordId,
                card = card,
                action = action,
            )
        }.onSuccess { result ->
            if (result.ok) {
                // The service may report several handled ids; an empty set falls back to this card
                // alone. For example, less_like_this with {a, b} drops both cards.
                val affectedIds = result.handledCardIds.ifEmpty { setOf(card.id) }
                interestCards = when (action) {
                    "less_like_this" -> interestCards.filterNot { it.id in affectedIds }
                    "save_bookmark" -> {
                        val marked = card.copy(
                            expandConfirmed = true,
                            bookmarked = true,
                            lastAction = null,
                        )
                        // The new copy goes first, and distinctBy keeps the first match, so it
                        // replaces any older bookmark with the same id.
                        interestBookmarks = (listOf(marked) + interestBookmarks).distinctBy { it.id }
                        interestCards.map { entry ->
                            if (entry.id == card.id) entry.copy(
                                bookmarked = true,
                            ) else entry
                        }
                    }
                    "expand_confirmed" -> interestCards.map { entry ->
                        if (entry.id == card.id) entry.copy(
                            expandConfirmed = true,
                        ) else entry
                    }
                    else -> if (result.cards.isNotEmpty()) {
                        // Other actions merge in the cards the service returned; an empty reply
                        // leaves the list unchanged.
                        mergeInterestCards(interestCards, result.cards.map { it.toUi() })
                    } else {
                        interestCards
                    }
                }
                // A reply without a record id keeps the current one.
                interestCardsRecordId = result.recordId ?: interestCardsRecordId
                interestCardsStatus = when (action) {
                    "less_like_this" -> uiText("已标记不感兴趣。", "Marked as less interested.")
                    "save_bookmark" -> uiText("已收藏这张兴趣卡片。", "Saved this interest card.")
                    "expand_confirmed" -> uiText("已展开这张兴趣卡片。", "Expanded this interest card.")
                    else -> uiText("已处理这张兴趣卡片。", "This interest card was handled.")
                }
            } else {
                interestCardsStatus = result.error ?: uiText("兴趣卡片反馈保存失败。", "Interest card feedback could not be saved.")
            }
            // The bookmark list is refreshed even when result.ok is false.
            if (action == "save_bookmark") {
                refreshInterestBookmarks()
            }
        }.onFailure { error ->
            interestCardsStatus = error.message ?: uiText("兴趣卡片反馈保存失败。", "Interest card feedback could not be saved.")
        }
        // Saving state is only set for bookmarks, but busy state is cleared for every action,
        // after success or failure.
        if (action == "save_bookmark") {
            savingInterestCardIds = savingInterestCardIds - card.id
        }
        busyInterestCardIds = busyInterestCardIds - card.id
}
