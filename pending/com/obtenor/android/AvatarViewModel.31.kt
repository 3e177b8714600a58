/*
 * Keeps the interest-card and saved-card lists in sync with a runtime service, and builds the
 * device context sent along with requests. Saving, deleting, acting on and expanding a card each
 * check guest mode and card expiry, then take a per-card lock. The sets busyInterestCardIds,
 * savingInterestCardIds and expandingInterestCardIds hold these locks and turn away repeated taps.
 * The request runs in viewModelScope, and its result or error is written back into interestCards,
 * interestBookmarks and the status texts. The lock is released after both success and failure,
 * because runCatching turns a thrown error into a failure result.
 */
package com.obtenor.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import kotlinx.coroutines.launch

class AvatarViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * One client instance is shared by the delete, action and expand requests below.
     */
    private val runtimeClient = RuntimeClient()

    /**
     * Flips a card's saved state. Removing goes through deleteInterestBookmark, and saving goes
     * through actOnInterestCard with the "save_bookmark" action.
     */
    fun toggleInterestBookmark(card: InterestCardUi) {
        if (card.saved) {
            // The stored bookmark can carry a different id than the card on screen. It is found by
            // id, by a non-blank sourceUrl, or by title, and the card itself is used when nothing
            // matches.
            deleteInterestBookmark(
                card = interestBookmarks.firstOrNull { bookmark ->
                    bookmark.id == card.id ||
                        (card.sourceUrl.isNotBlank() && bookmark.sourceUrl == card.sourceUrl) ||
                        bookmark.title == card.title
                } ?: card,
            )
            // Returning here keeps an unsave from falling through to a save.
            return
        }
        actOnInterestCard(card, "save_bookmark")
    }

    /**
     * Deletes a saved card optimistically. The lists are changed right away and put back if the
     * service reports no deletion or throws.
     */
    fun deleteInterestBookmark(card: InterestCardUi) {
        // A card already locked by a save, delete or action is ignored, so two requests never race
        // on the same id.
        if (isGuestMode || card.id in busyInterestCardIds) {
            return
        }
        busyInterestCardIds = busyInterestCardIds + card.id
        savingInterestCardIds = savingInterestCardIds + card.id
        // This snapshot is what the rollback branches restore.
        val previousBookmarks = interestBookmarks
        // A blank sourceUrl is excluded from matching. Otherwise a card without a URL would match,
        // and remove, every bookmark that also has a blank URL.
        interestBookmarks = interestBookmarks.filterNot { bookmark ->
            bookmark.id == card.id ||
                (card.sourceUrl.isNotBlank() && bookmark.sourceUrl == card.sourceUrl) ||
                bookmark.title == card.title
        }
        interestCards = interestCards.map { entry ->
            val shouldClear = entry.id == card.id ||
                (card.sourceUrl.isNotBlank() && entry.sourceUrl == card.sourceUrl) ||
                entry.title == card.title
            if (shouldClear) entry.copy(saved = false) else entry
        }
        interestBookmarksStatus = uiText("正在删除收藏。", "Deleting saved card.")
        // The account is read before the launch, so the request uses the account active at the
        // time of the tap.
        val account = currentAccount()
        viewModelScope.launch {
            val result = runCatching {
                runtimeClient.deleteInterestBookmark(
                    runtimeBaseUrl = runtimeBaseUrl,
                    account = account,
                    card = card,
                )
            }
            // A result of false is treated as a failed delete and rolls back the same way a thrown
            // error does.
            result.onSuccess { deleted ->
                if (deleted) {
                    interestBookmarksStatus = uiText("已删除收藏。", "Saved card deleted.")
                } else {
                    interestBookmarks = previousBookmarks
                    // When saved is restored on visible cards, only id or title is matched here,
                    // not sourceUrl.
                    interestCards = interestCards.map { entry ->
                        if (entry.id == card.id || entry.title == card.title) {
                            entry.copy(saved = true)
                        } else {
                            entry
                        }
                    }
                    interestBookmarksStatus = uiText("收藏删除失败。", "Saved card could not be deleted.")
                }
            }.onFailure { error ->
                interestBookmarks = previousBookmarks
                interestCards = interestCards.map { entry ->
                    if (entry.id == card.id || entry.title == card.title) {
                        entry.copy(saved = true)
                    } else {
                        entry
                    }
                }
                // The error's own message is shown in preference to the generic text.
                interestBookmarksStatus = error.message ?: uiText("收藏删除失败。", "Saved card could not be deleted.")
            }
            // Unlocking runs after either branch, so the card can be tapped again.
            busyInterestCardIds = busyInterestCardIds - card.id
            savingInterestCardIds = savingInterestCardIds - card.id
        }
    }

    /**
     * Sends a card action to the service. Bookmark actions refresh the saved list, and all other
     * actions may replace the visible cards.
     */
    fun actOnInterestCard(card: InterestCardUi, action: String) {
        if (isGuestMode) {
            interestCardsStatus = uiText("登录后可管理兴趣卡片。", "Login to manage interest cards.")
            return
        }
        val now = Instant.now()
        // An expired card is not sent. The expired cards are pruned instead.
        if (!card.isActiveAt(now)) {
            pruneExpiredInterestCards()
            return
        }
        // A card without its own recordId falls back to the shared record id. With neither, or
        // while the card is locked, nothing happens.
        val recordId = card.recordId ?: interestCardsRecordId
        if (recordId.isNullOrBlank() || card.id in busyInterestCardIds) {
            return
        }
        busyInterestCardIds = busyInterestCardIds + card.id
        // Only saving marks a card as saving. The removal at the end is harmless for other
        // actions.
        if (action == "save_bookmark") {
            savingInterestCardIds = savingInterestCardIds + card.id
        }
        val account = currentAccount()
        viewModelScope.launch {
            runCatching {
                runtimeClient.actOnInterestCard(
                    runtimeBaseUrl = runtimeBaseUrl,
                    account = account,
                    recordId = recordId,
                    card = card,
                    action = action,
                )
            }.onSuccess { result ->
                if (result.ok) {
                    // For "save_bookmark" and "delete_bookmark", the returned cards become the
                    // full saved list.
                    if (action in setOf("save_bookmark", "delete_bookmark")) {
                        interestBookmarksStatus = result.status.ifBlank {
                            uiText("已更新收藏。", "Saved cards updated.")
                        }
                        interestBookmarks = result.cards
                        // Each visible card is compared with the returned bookmarks using the id,
                        // URL and title rule. On delete a match is only unsaved. On save it takes
                        // the bookmark's id, text and URL, and keeps its own topic when the
                        // bookmark's topic is blank.
                        interestCards = interestCards.map { entry ->
                            result.cards.firstOrNull { bookmark ->
                                bookmark.id == entry.id ||
                                    (entry.sourceUrl.isNotBlank() && bookmark.sourceUrl == entry.sourceUrl) ||
                                    bookmark.title == entry.title
                            }?.let { matchingBookmark ->
                                if (action == "delete_bookmark") {
                                    entry.copy(saved = false)
                                } else {
                                    entry.copy(
                                        id = matchingBookmark.id,
                                        title = matchingBookmark.title,
                                        summary = matchingBookmark.summary,
                                        sourceLabel = matchingBookmark.sourceLabel,
                                        sourceUrl = matchingBookmark.sourceUrl,
                                        topic = matchingBookmark.topic.ifBlank { entry.topic },
                                        saved = true,
                                    )
                                }
                            } ?: entry
                        }
                    } else {
                        // Resetting both poll counters makes the next poll cycle start from zero
                        // after a non-bookmark action.
                        interestCardsStatus = raceStateText(result.status)
                        interestCardsPollCount = 0
                        interestCardsFastPollCount = 0
                    }
                } else {
                    interestCardsStatus = result.error ?: uiText("兴趣卡片操作失败。", "Interest card action failed.")
                }
                // An empty card list leaves the visible cards untouched, so a bare status reply
                // does not wipe the feed.
                if (result.cards.isNotEmpty()) {
                    // Cards are filtered against the time when the reply arrives. For example,
                    // three returned cards with one already expired leave two.
                    val prunedResultCards = result.cards.filter { card -> card.isActiveAt(Instant.now()) }
                    if (action !in setOf("save_bookmark", "delete_bookmark")) {
                        interestCards = prunedResultCards
                        // With every kept card READY and each carrying an activeUntilAt, the
                        // status falls back to raceStateText of an empty string.
                        if (
                            prunedResultCards.all { it.status == InterestCardStatus.READY } &&
                            interestCards.all { it.activeUntilAt != null }
                        ) {
                            interestCardsStatus = raceStateText("")
                        }
                    }
                }
            }.onFailure { error ->
                interestCardsStatus = error.message ?: uiText("兴趣卡片操作失败。", "Interest card action failed.")
            }
            // Both locks are released whatever the action was.
            busyInterestCardIds = busyInterestCardIds - card.id
            savingInterestCardIds = savingInterestCardIds - card.id
        }
    }

    /**
     * Collapsing is local to both lists and sends no request. Expanding goes through
     * expandInterestCard.
     */
    fun toggleInterestCardExpansion(card: InterestCardUi) {
        if (card.expanded) {
            interestCards = interestCards.map { entry ->
                if (entry.id == card.id) entry.copy(expanded = false) else entry
            }
            interestBookmarks = interestBookmarks.map { entry ->
                if (entry.id == card.id) entry.copy(expanded = false) else entry
            }
        } else {
            expandInterestCard(card)
        }
    }

    /**
     * Fetches a card's full content and marks it expanded in both lists. expandingInterestCardIds
     * is separate from busyInterestCardIds, so an expand can run while a save is pending.
     */
    fun expandInterestCard(card: InterestCardUi) {
        if (isGuestMode) {
            interestCardsStatus = uiText("登录后可展开兴趣卡片。", "Login to expand interest cards.")
            return
        }
        val now = Instant.now()
        if (!card.isActiveAt(now)) {
            pruneExpiredInterestCards()
            return
        }
        // A second tap during a running expand is ignored.
        if (card.id in expandingInterestCardIds) {
            return
        }
        expandingInterestCardIds = expandingInterestCardIds + card.id
        val account = currentAccount()
        viewModelScope.launch {
            runCatching {
                runtimeClient.expandInterestCard(
                    runtimeBaseUrl = runtimeBaseUrl,
                    account = account,
                    card = card,
                )
            }.onSuccess { result ->
                // Merges the expanded content into the matching card, keeping existing text where the result is blank.
                fun applyExpanded(entry: InterestCardUi): InterestCardUi {
                    if (entry.id != card.id) {
                        return entry
                    }
                    // Blank fields in the reply keep the card's current values. For example, a
                    // blank reply detail with a blank entry detail leaves detail equal to the
                    // summary.
                    val fullCard = entry.copy(
                        title = result.title.ifBlank { entry.title },
                        summary = result.summary.ifBlank { entry.summary },
                        detail = result.detail.ifBlank { entry.detail.ifBlank { entry.summary } },
                        whyRelevant = result.whyRelevant.ifBlank { entry.whyRelevant },
                        topic = result.topic.ifBlank { entry.topic },
                        sourceLabel = result.sourceLabel.ifBlank { entry.sourceLabel },
                        sourceUrl = result.sourceUrl.ifBlank { entry.sourceUrl },
                        expanded = true,
                    )
                    return fullCard
                }

                if (result.ok) {
                    // This is checked before the lists change. A card found only among the saved
                    // bookmarks is expanded without the follow-up action.
                    val shouldMarkExpanded = interestCards.any { it.id == card.id }
                    interestCards = interestCards.map { entry ->
                        applyExpanded(entry)
                    }
                    interestBookmarks = interestBookmarks.map { entry ->
                        applyExpanded(entry)
                    }
                    if (shouldMarkExpanded) {
                        // The confirmation takes the normal action path. It is skipped if the card
                        // is busy, and it may replace interestCards with the cards the service
                        // returns.
                        actOnInterestCard(card, "expand_confirmed")
                    }
                } else {
                    // A non-ok reply changes no card and only reports the error.
                    interestCardsStatus = result.error ?: uiText("兴趣卡片暂时展开失败。", "This interest card could not be expanded.")
                }
            }.onFailure { error ->
                interestCardsStatus = error.message ?: uiText("兴趣卡片暂时展开失败。", "This interest card could not be expanded.")
            }
            // Released after success or failure, so the card can be expanded again.
            expandingInterestCardIds = expandingInterestCardIds - card.id
        }
    }

    /**
     * A forced location takes the place of the one read from the device. The label is resolved
     * only when a location exists, so a missing location yields a null label. The local time is an
     * ISO-8601 timestamp with offset, and the locale is a BCP 47 tag such as en-US.
     */
    private fun readDeviceContext(forcedCoarseLocation: CoarseLocation? = null): DeviceContext {
        val zoneId = ZoneId.systemDefault()
        val coarseLocation = forcedCoarseLocation ?: readCoarseLocation()
        return DeviceContext(
            localTime = Instant.now().atZone(zoneId).toOffsetDateTime().toString(),
            timezone = zoneId.id,
            locale = Locale.getDefault().toLanguageTag(),
            coarseLocation = coarseLocation,
            coarseLocationLabel = coarseLocation?.let { resolveCoarseLocationLabel(it) },
        )
    }
}
