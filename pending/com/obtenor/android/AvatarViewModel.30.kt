/*
 * Runs the memory-review and interest-card actions of the view model. Each public action checks
 * guest mode and its busy or hidden key sets, records an optimistic status, then launches a
 * runtime client call in viewModelScope. Memory actions capture a MemoryReviewRequestOwner
 * snapshot and interest-card actions capture accountDataGeneration, and each result is dropped
 * once that snapshot no longer matches. Draft deletion takes two calls: stageMemoryDraftDeletion
 * first, then either restoreMemoryDraft or commitMemoryDraftDeletion for the same key.
 * Classification status and interest cards are polled in bounded loops that end early on a
 * terminal status or a stale owner.
 */
package com.obtenor.android

import android.app.Application
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.Instant
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AvatarViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The single live classification poll. Starting a new poll cancels this one, and a poll sets
     * it back to null when it ends by itself.
     */
    private var memoryClassificationPollingJob: Job? = null
    /**
     * Part of every owner snapshot and captured by interest-card loads, so a change here makes
     * every in-flight result stale and discarded.
     */
    private var accountDataGeneration = 0L
    /**
     * Maps draft keys staged for deletion to the owner that was current when they were staged.
     * Restore and commit act only while that owner is still current, and commit removes the entry
     * before its request.
     */
    private val stagedMemoryDraftOwners = mutableMapOf<String, MemoryReviewRequestOwner>()
    /**
     * The snapshot combines runtimeBaseUrl, chatOwnerKey() and accountDataGeneration, so a change
     * to any one of them makes earlier snapshots unequal.
     */
    private fun memoryReviewRequestOwner(): MemoryReviewRequestOwner {
        return MemoryReviewRequestOwner(runtimeBaseUrl, chatOwnerKey(), accountDataGeneration)
    }

    /**
     * Compares with == against a fresh snapshot, so this is true only when the snapshot taken now
     * equals the captured one.
     */
    private fun MemoryReviewRequestOwner.isCurrent(): Boolean {
        return this == memoryReviewRequestOwner()
    }

    /**
     * Polls once per second for at most 90 attempts. Polling stops on a terminal status, on a
     * MemoryClassificationUnavailable, or when the owner changes. Any other failure, such as a
     * network error, is ignored and the next attempt runs.
     */
    private fun startMemoryClassificationPolling(reviewId: String) {
        if (reviewId.isBlank() || isGuestMode) {
            return
        }
        // Cancelling first keeps a single poll writing memoryOverview and the status text.
        memoryClassificationPollingJob?.cancel()
        // The owner and identity are captured before launch, so every attempt queries the same
        // account and results are compared against the state at start.
        val owner = memoryReviewRequestOwner()
        val identity = currentAccount()
        memoryClassificationPollingJob = viewModelScope.launch {
            repeat(90) {
                delay(1_000)
                // Checked after the delay so a stale poll sends no further request.
                if (!owner.isCurrent()) return@launch
                var unavailable: Throwable? = null
                // Throwing MemoryClassificationUnavailable inside this block is how validation
                // tells the loop below to stop with that message.
                val result = runCatching {
                    runtimeClient.getMemoryClassificationStatus(runtimeBaseUrl, identity, reviewId)
                    .also { status ->
                        if (!status.energyUiUnavailableReason.isNullOrBlank()) {
                            throw MemoryClassificationUnavailable(
                                status.energyUiUnavailableReason.ifBlank { "记忆分类能力暂不可用。" },
                            )
                        }
                        // A non-terminal status passes through without import checks, and the loop
                        // goes on to the next attempt.
                        if (!status.isTerminal) return@runCatching status
                        // A terminal import must have a schema, be qualified and convert with
                        // toOverviewKind without throwing. A null import skips these checks.
                        status.memoryImport?.let { rawImport ->
                            if (!rawImport.hasSchema || !rawImport.isQualified) {
                                throw MemoryClassificationUnavailable("记忆分类结果暂时无法识别。")
                            }
                            runCatching { rawImport.toOverviewKind() }
                                .getOrElse {
                                    throw MemoryClassificationUnavailable("记忆分类结果暂时无法识别。")
                                }
                        }
                    }
                }
                // Checked again because the request suspended, and the owner may have changed
                // meanwhile.
                if (!owner.isCurrent()) return@launch
                // Only a terminal status stores memoryOverview. The message is chosen by status:
                // "completed" gives the success text, "timed_out" the cleared text, and any other
                // terminal value the failure text.
                result.onSuccess { status ->
                    if (status.isTerminal) {
                        memoryClassificationPollingJob = null
                        memoryOverview = status.memoryImport
                        memoryImportStatus = if (status.status == "completed") {
                            uiText("记忆整理完成，等待确认。", "Memory classification complete.")
                        } else if (status.status == "timed_out") {
                            uiText("记忆分类超时，待确认已清空。", "Classification timed out. Pending memory cleared.")
                        } else {
                            uiText("记忆分类失败，可稍后重试。", "Classification failed. Try again later.")
                        }
                        refreshMemories()
                        return@launch
                    }
                }
                // Null on a non-terminal success, and only this exception type ends the loop here.
                // Other exceptions leave unavailable unused and polling continues.
                unavailable = result.exceptionOrNull()
                if (unavailable is MemoryClassificationUnavailable) {
                    memoryClassificationPollingJob = null
                    memoryImportStatus = unavailable.message.orEmpty()
                    return@launch
                }
            }
            // Reached only after all 90 attempts ran without a terminal or unavailable result.
            memoryClassificationPollingJob = null
            memoryImportStatus = uiText(
                "记忆分类仍在后台整理，请稍后刷新。",
                "Memory classification is still running. Refresh later."
            )
        }
    }

    /**
     * Applies the draft named by memoryOverview.pendingJobId. isApplyingMemory blocks a second
     * apply while one is in flight, and both cases share the "no draft" message.
     */
    fun applyPendingMemoryImport() {
        if (isGuestMode) {
            memoryImportStatus = uiText("Register to apply memory drafts.", "Register to apply memory drafts.")
            return
        }
        val taskId = memoryOverview?.pendingJobId?.takeIf { it.isNotBlank() }
        if (taskId == null || isApplyingMemory) {
            memoryImportStatus = uiText(
                "No memory draft is available to apply.",
                "No memory draft is available to apply."
            )
            return
        }
        isApplyingMemory = true
        memoryImportStatus = uiText("Applying memory draft.", "Applying memory draft.")
        val identity = currentAccount()
        val owner = memoryReviewRequestOwner()
        viewModelScope.launch {
            runCatching {
                runtimeClient.applyMemoryImport(runtimeBaseUrl, identity, taskId)
            }.onSuccess { response ->
                if (!owner.isCurrent()) return@launch
                // The reply's hasSharedMemoryFacts flag only selects which success text is shown.
                memoryImportStatus = if (response.hasSharedMemoryFacts) {
                    uiText("Memory draft applied, including shared-library facts.", "Memory draft applied, including shared-library facts.")
                } else {
                    uiText("Memory draft applied.", "Memory draft applied.")
                }
                refreshMemories()
            }.onFailure {
                if (!owner.isCurrent()) return@launch
                memoryImportStatus = it.message ?: uiText("Memory draft could not be applied.", "Memory draft could not be applied.")
            }
            // Cleared only when the owner still matches, so a stale completion never resets the
            // flag for the newer owner.
            if (owner.isCurrent()) isApplyingMemory = false
        }
    }

    /**
     * Hides the draft and marks it busy before the request. On success it stays hidden and
     * memories refresh. On failure it is unhidden, and busy is cleared in both cases. Example:
     * accepting key k gives hidden {k} and busy {k}. Success ends with hidden {k} and busy {},
     * failure with hidden {} and busy {}.
     */
    fun acceptMemoryDraft(item: MemoryDraftUiItem) {
        if (isGuestMode) {
            memoryImportStatus = uiText("Register to review memory drafts.", "Register to review memory drafts.")
            return
        }
        // A busy or already hidden key is ignored, so repeated taps send one request.
        if (item.key in busyMemoryDraftKeys || item.key in hiddenMemoryDraftKeys) return
        hiddenMemoryDraftKeys = hiddenMemoryDraftKeys + item.key
        busyMemoryDraftKeys = busyMemoryDraftKeys + item.key
        memoryImportStatus = uiText("Accepting ${item.title}.", "Accepting ${item.title}.")
        val identity = currentAccount()
        val owner = memoryReviewRequestOwner()
        viewModelScope.launch {
            runCatching {
                runtimeClient.acceptMemoryDraft(runtimeBaseUrl, identity, item.target, item.key)
            }.onSuccess { response ->
                if (!owner.isCurrent()) return@launch
                // Maps the server result to the text: "duplicate", "refresh" and "recreated" each
                // have their own message, and anything else counts as a plain accept.
                memoryImportStatus = when (response.result) {
                    "duplicate" -> uiText("${item.title} already exists.", "${item.title} already exists.")
                    "refresh" -> uiText("${item.title} was refreshed.", "${item.title} was refreshed.")
                    "recreated" -> uiText("${item.title} was accepted again.", "${item.title} was accepted again.")
                    else -> uiText("${item.title} was accepted into memory.", "${item.title} was accepted into memory.")
                }
                // Appended to whichever message was chosen above.
                if (!response.hasEvidence) {
                    memoryImportStatus += uiText(" No bound evidence to show.", " No bound evidence to show.")
                }
                refreshMemories()
            }.onFailure {
                if (!owner.isCurrent()) return@launch
                hiddenMemoryDraftKeys = hiddenMemoryDraftKeys - item.key
                memoryImportStatus = it.message ?: uiText("Memory draft could not be acted on.", "Memory draft could not be acted on.")
            }
            if (owner.isCurrent()) {
                busyMemoryDraftKeys = busyMemoryDraftKeys - item.key
            }
        }
    }

    /**
     * Only hides the draft and records the current owner, with no network call. It returns true
     * when staging happened, so the caller can offer undo.
     */
    fun stageMemoryDraftDeletion(item: MemoryDraftUiItem): Boolean {
        if (isGuestMode) {
            memoryImportStatus = uiText("Register to manage memory drafts.", "Register to manage memory drafts.")
            return false
        }
        if (item.key in busyMemoryDraftKeys || item.key in hiddenMemoryDraftKeys) return false
        stagedMemoryDraftOwners[item.key] = memoryReviewRequestOwner()
        hiddenMemoryDraftKeys = hiddenMemoryDraftKeys + item.key
        memoryImportStatus = uiText("正在忽略 ${item.title}，可在提示中撤销。", "Ignoring ${item.title}; you can undo from the snackbar.")
        return true
    }

    fun restoreMemoryDraft(item: MemoryDraftUiItem) {
        // Restores only drafts staged under the current owner and not busy. Once commit has
        // removed the staged entry, the draft cannot be restored while the delete runs.
        if (stagedMemoryDraftOwners[item.key] != memoryReviewRequestOwner() || item.key in busyMemoryDraftKeys) return
        stagedMemoryDraftOwners.remove(item.key)
        hiddenMemoryDraftKeys = hiddenMemoryDraftKeys - item.key
        memoryImportStatus = uiText("Undo complete for ${item.title}.", "Undo complete for ${item.title}.")
    }

    /**
     * The staged owner is checked before guest mode, so an unstaged or stale key returns silently
     * without touching the status.
     */
    fun commitMemoryDraftDeletion(item: MemoryDraftUiItem) {
        val stagedOwner = stagedMemoryDraftOwners[item.key] ?: return
        if (stagedOwner != memoryReviewRequestOwner()) return
        if (isGuestMode) {
            memoryImportStatus = uiText("Register to delete memory drafts.", "Register to delete memory drafts.")
            return
        }
        // The key must still be hidden and idle, which excludes drafts already restored or already
        // being deleted.
        if (item.key !in hiddenMemoryDraftKeys || item.key in busyMemoryDraftKeys) return
        // Removed before the request so restore cannot race the delete.
        stagedMemoryDraftOwners.remove(item.key)
        busyMemoryDraftKeys = busyMemoryDraftKeys + item.key
        memoryImportStatus = uiText("正在忽略 ${item.title}。", "Ignoring ${item.title}.")
        val identity = currentAccount()
        viewModelScope.launch {
            runCatching {
                runtimeClient.deleteMemoryDraft(runtimeBaseUrl, identity, item.target, item.key)
            }.onSuccess {
                if (!stagedOwner.isCurrent()) return@launch
                memoryImportStatus = uiText("${item.title} was ignored.", "${item.title} was ignored.")
                refreshMemories()
            }.onFailure {
                if (!stagedOwner.isCurrent()) return@launch
                // On failure the staged entry is put back and the draft is unhidden, so it shows
                // again and can be staged anew.
                stagedMemoryDraftOwners[item.key] = stagedOwner
                hiddenMemoryDraftKeys = hiddenMemoryDraftKeys - item.key
                memoryImportStatus = it.message ?: uiText("Could not delete the memory draft.", "Could not delete the memory draft.")
            }
            if (stagedOwner.isCurrent()) {
                busyMemoryDraftKeys = busyMemoryDraftKeys - item.key
            }
        }
    }

    /**
     * Forgets a stable fact by id. Privacy lock, minor protection, missing legal acceptance, a
     * blank id, or an id busy here or in memoryFactSharing.busyIds each return without any status
     * change.
     */
    fun forgetStableMemory(factId: String, factTitle: String) {
        if (isGuestMode) {
            memoryImportStatus = uiText("请注册后管理稳定记忆。", "Register to manage stable memory.")
            return
        }
        if (
            privacyLocked ||
            isMinorProtectionActive ||
            !legalRequiredAccepted ||
            factId.isBlank() ||
            factId in busyStableMemoryFactIds ||
            factId in memoryFactSharing.busyIds
        ) {
            return
        }
        busyStableMemoryFactIds = busyStableMemoryFactIds + factId
        memoryImportStatus = uiText("正在遗忘$factTitle。", "Forgetting $factTitle.")
        val identity = currentAccount()
        val owner = memoryReviewRequestOwner()
        // The base URL is captured, so the request goes to the runtime that was current when the
        // user acted.
        val forgetBaseUrl = runtimeBaseUrl
        // Called before the launch and again after a successful forget.
        invalidateMemoryFactReads()
        viewModelScope.launch {
            runCatching {
                runtimeClient.forgetStableMemoryFact(
                    baseUrl = forgetBaseUrl,
                    identity = identity,
                    factId = factId,
                )
            }.onSuccess {
                // The sensitive boundary event is appended only after the server confirmed, and
                // only for the current owner.
                if (!owner.isCurrent()) return@launch
                appendSensitiveBoundaryEvent(
                    identity,
                    SensitiveUserEventIntent.MemoryForgotten,
                )
                invalidateMemoryFactReads()
                memoryImportStatus = uiText("$factTitle 已遗忘。", "$factTitle was forgotten.")
                // Unlike the other refreshes here, errors from this refresh are asked to show in
                // the banner.
                refreshMemories(showErrorInBanner = true)
            }.onFailure {
                if (!owner.isCurrent()) return@launch
                memoryImportStatus = it.message
                    ?: uiText("暂时无法遗忘这条记忆，请稍后再试。", "This memory could not be forgotten. Try again later.")
            }
            if (owner.isCurrent()) {
                busyStableMemoryFactIds = busyStableMemoryFactIds - factId
            }
        }
    }

    /**
     * Clamps to 1..7 before storing and persisting, so 0 becomes 1, 10 becomes 7 and 3 stays 3.
     */
    fun updateInterestCardRetentionDays(days: Int) {
        val clamped = days.coerceIn(1, 7)
        interestCardRetentionDays = clamped
        prefs.edit().putInt("interest_card_retention_days", clamped).apply()
    }

    /**
     * Expired cards are pruned before any guard, so even a refused request drops stale cards. A
     * null quota is allowed through; only a remaining count of exactly 0 stops the request.
     */
    fun scheduleInterestCards() {
        pruneExpiredInterestCards()
        if (isGuestMode) {
            interestCardsStatus = uiText("登录后可生成私有兴趣卡片。", "Login to generate private interest cards.")
            return
        }
        if (!ensureGenerationAllowed("interest")) return
        if (isLoadingInterestCards) return
        if (interestCardsQuota?.remaining == 0) {
            interestCardsStatus = uiText("今日推荐次数已用完，明日重置。", "Today's recommendation limit is used up. It resets tomorrow.")
            return
        }
        isLoadingInterestCards = true
        // Every card from this request is stamped with the start time rather than the response
        // time.
        val generationStartedAtMillis = System.currentTimeMillis()
        interestCardsStatus = uiText(
            "正在联网检索并生成一组低频兴趣卡片...",
            "Searching live sources and generating a low-frequency set of interest cards...",
        )
        val identity = currentAccount()
        val loadGeneration = accountDataGeneration
        val loadBaseUrl = runtimeBaseUrl
        val retentionDays = interestCardRetentionDays
        viewModelScope.launch {
            var operationLeaseOwned = false
            runCatching {
                runtimeClient.scheduleInterestCards(
                    baseUrl = loadBaseUrl,
                    identity = identity,
                    retentionDays = retentionDays,
                )
            }.onSuccess { result ->
                if (loadGeneration != accountDataGeneration) return@launch
                // scheduleId is passed as the fallback id, with the index, for cards that carry no
                // id of their own.
                val cards = result.cards.mapIndexed { index, understanding ->
                    toUi(
                        understanding = understanding,
                        index = index,
                        fallbackId = result.scheduleId,
                        receivedAtMillis = generationStartedAtMillis,
                        retentionDays = retentionDays,
                    )
                }
                // Merges new cards with older cards that are still active and not in the new
                // batch, filling slots up to 5. Example: 3 new and 4 old active cards keep 2 old
                // ones, 5 in total. With 6 new cards no old card is kept and the list holds 6.
                val incomingIds = cards.map { it.id }.toSet()
                val activeCurrent = interestCards.filter {
                    it.id !in incomingIds && it.isActiveAt(java.time.Instant.now())
                }.take((5 - cards.size).coerceAtLeast(0))
                interestCards = cards + activeCurrent
                // Uses scheduleId unless it is blank, then the first card's recordId, which is
                // null when there are no cards.
                interestCardsRecordId = result.scheduleId.ifBlank {
                    cards.firstOrNull()?.recordId
                }
                OperationRespondingEventStore(getApplication(), identity).markPausedForAtlas(result.generationEventId)
                // Set after marking the event paused, so a stale completion below knows it must
                // call clearPaused.
                operationLeaseOwned = true
                appendSensitiveBoundaryEvent(
                    identity,
                    SensitiveUserEventIntent.InterestCardsGenerated,
                )
                interestCardsQuota = result.quota
                // Capped at 5 because a batch larger than 5 makes the list longer.
                val displayedCount = interestCards.size.coerceAtMost(5)
                interestCardsStatus = uiText(
                    "展示${displayedCount} 张低频兴趣卡片",
                    "Showing ${displayedCount} low-frequency interest cards.",
                )
                // Polls every 5 seconds for at most 30 attempts, about 150 seconds. Poll results
                // are not applied to the cards, and failed polls are ignored. A terminal poll or a
                // generation change returns from the launch at once.
                repeat(30) { attempt ->
                    if (loadGeneration != accountDataGeneration) return@launch
                    delay(5_000)
                    if (loadGeneration != accountDataGeneration) return@launch
                    runCatching {
                        runtimeClient.getInterestCards(
                            baseUrl = loadBaseUrl,
                            identity = identity,
                            scheduleId = result.scheduleId,
                        )
                    }.onSuccess { polled ->
                        if (loadGeneration != accountDataGeneration) return@launch
                        if (polled.isTerminal) return@launch
                    }
                }
                if (loadGeneration != accountDataGeneration) return@launch
                // Shown only when no poll reported a terminal status.
                interestCardsStatus = uiText("兴趣卡片仍在补充来源，稍后可刷新。", "Interest cards are still adding sources. Refresh again shortly.")
            }.onFailure {
                if (loadGeneration != accountDataGeneration) return@launch
                pruneExpiredInterestCards()
                interestCardsStatus = it.message
                    ?: uiText("兴趣卡片生成失败，请稍后再试。", "Interest card generation failed. Try again later.")
                // Only this failure type carries an eventId, and it is marked paused just like a
                // successful generation.
                val failedGeneration = it as? RuntimeClient.ModelMonitorGenerationFailure
                if (failedGeneration != null) {
                    OperationRespondingEventStore(getApplication(), identity).markPausedForAtlas(
                        eventId = failedGeneration.eventId,
                    )
                    operationLeaseOwned = true
                }
            }
            // Runs only when the success or failure branch ran to its end without returning from
            // the launch.
            if (loadGeneration == accountDataGeneration) {
                isLoadingInterestCards = false
            } else if (operationLeaseOwned) {
                OperationRespondingEventStore(getApplication(), identity).clearPaused()
            }
        }
    }

    /**
     * Keeps cards active at now. When the selected record id belongs to no remaining card,
     * selection moves to the first remaining card, or to null when none remain.
     */
    fun pruneExpiredInterestCards(now: java.time.Instant = java.time.Instant.now()) {
        val retained = interestCards.filter { it.isActiveAt(now) }
        // Returning when nothing expired leaves interestCards and the selection untouched.
        if (retained.size == interestCards.size) return
        interestCards = retained
        if (retained.none { it.recordId == interestCardsRecordId }) {
            interestCardsRecordId = retained.firstOrNull()?.recordId
        }
    }

    /**
     * Unlike the memory actions, results here are applied without any owner or generation check.
     */
    fun refreshInterestBookmarks() {
        if (isGuestMode || isLoadingInterestBookmarks) return
        isLoadingInterestBookmarks = true
        val identity = currentAccount()
        viewModelScope.launch {
            runCatching {
                runtimeClient.listInterestBookmarks(runtimeBaseUrl, identity)
            }.onSuccess { result ->
                interestBookmarks = result.items.map { it.toUi() }
                interestBookmarksStatus = if (interestBookmarks.isEmpty()) {
                    uiText("还没有收藏的兴趣卡片。", "No saved interest cards yet.")
                } else {
                    uiText("已收藏 ${interestBookmarks.size} 张兴趣卡片。", "Saved ${interestBookmarks.size} interest cards.")
                }
                // Blank ids, source URLs and titles are filtered out, so empty values never count
                // as a match.
                val bookmarkIds = interestBookmarks.map { it.id }.filter { it.isNotBlank() }.toSet()
                val bookmarkSourceUrls = interestBookmarks.map { it.sourceUrl }.filter { it.isNotBlank() }.toSet()
                val bookmarkTitles = interestBookmarks.map { it.title }.filter { it.isNotBlank() }.toSet()
                // A card counts as bookmarked if its id, its non-blank sourceUrl or its title
                // matches a bookmark. A card titled "A" is marked when any bookmark is titled "A",
                // even with a different URL.
                interestCards = interestCards.map { card ->
                    card.copy(
                        isBookmarked = card.id in bookmarkIds ||
                            (card.sourceUrl.isNotBlank() && card.sourceUrl in bookmarkSourceUrls) ||
                            card.title in bookmarkTitles
                    )
                }
            }.onFailure {
                interestBookmarksStatus = it.message ?: uiText("兴趣收藏暂时加载失败。", "Saved interest cards could not be loaded.")
            }
            // Cleared after both success and failure, allowing the next refresh.
            isLoadingInterestBookmarks = false
        }
    }

}

/**
 * Thrown inside the classification poll to stop it, and its message becomes the shown status.
 */
private class MemoryClassificationUnavailable(message: String) : RuntimeException(message)
