/*
 * Turns view-model memory state into UI models (facts, drafts and category summaries) on every
 * composition, and moves between pages using local state. selectedAssetPage picks the page,
 * selectedCategory opens one category inside the Categories page, and selectedMemoryTab picks that
 * category's drafts or facts. Navigation requests from the model, system Back and every in-page
 * Back button change only these state values. Ignoring a draft is staged in the model and finished
 * in a coroutine tied to an Undo snackbar. Forgetting a fact goes through a confirmation dialog
 * held in pendingForgetFact.
 */
package com.obtenor.android

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * The memory tab page: what the companion remembers about the user. The overview lists the memory
 * categories with their pending and confirmed counts; a category opens its drafts or facts, and
 * the summary opens the text import page, every pending draft, or the sharing permissions.
 * After the categories, an entry opens the interest cards and, from there, the saved ones.
 */
@Composable
internal fun MemoryTab(model: AvatarViewModel, tokens: AppThemeTokens) {
    // Selects the page the lazy list shows. Categories is the overview and the place Back returns
    // to.
    val selectedAssetPage = remember { mutableStateOf(MemoryAssetPage.Categories) }
    // Kept across category visits, so reopening a category shows the last chosen tab unless its
    // pending or confirmed entry sets one.
    val selectedMemoryTab = remember { mutableStateOf(MemoryCategoryTab.Pending) }
    // Key of the open category, or null. It only takes effect while no other page is selected,
    // because the when below checks those pages first.
    var selectedCategory by remember { mutableStateOf<String?>(null) }
    // The fact awaiting forget confirmation; while it is non-null the dialog is shown.
    val pendingForgetFact = remember { mutableStateOf<MemoryFactUi?>(null) }
    // The snackbar host and the coroutine scope belong to this composition, so an Undo wait still
    // running is cancelled when the tab leaves composition.
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Reloads the overview on entry and again whenever the account mode changes.
    LaunchedEffect(model.accountMode) { model.refreshOverview() }
    // A navigation link to the pending drafts or the overview lands on that page once.
    LaunchedEffect(model.requestedMemoryDestination) {
        // Destinations other than these three return early and leave the request untouched.
        when (model.requestedMemoryDestination) {
            NavigationDestination.Pending -> selectedAssetPage.value = MemoryAssetPage.PendingReviews
            NavigationDestination.Memory -> selectedAssetPage.value = MemoryAssetPage.Categories
            NavigationDestination.InterestCards -> selectedAssetPage.value = MemoryAssetPage.InterestCards
            else -> return@LaunchedEffect
        }
        // Clearing the request after handling it stops later recompositions from forcing the page
        // back. The effect then reruns with null and returns early.
        model.requestedMemoryDestination = null
    }
    // Opening the interest pages drops expired cards and reloads the saved ones.
    LaunchedEffect(selectedAssetPage.value) {
        when (selectedAssetPage.value) {
            MemoryAssetPage.InterestCards -> model.pruneExpiredInterestCards()
            MemoryAssetPage.InterestBookmarks -> model.refreshInterestBookmarks()
            else -> Unit
        }
    }
    val context = LocalContext.current
    val overview = model.memoryOverview
    // Mapped field by field from stableMemoryFacts in the model's order. That order decides which
    // fact comes first and last within each category, and so its title and preview.
    val facts = model.stableMemoryFacts.map {
        MemoryFactUi(it.id, it.title, it.value, it.label, it.status, it.classificationStatus, it.classificationDeadlineAt, it.sourceReviewId, it.sensitivity, it.updatedAt, it.path, it.categoryKey, it.isPrivate, it.sharing)
    }
    // The pending text import is one draft, keyed "import:<job>"; each conversation review is
    // keyed "review:<id>", the keys the view model hides and resolves.
    val importDraft = overview?.pendingJobId?.takeIf { it.isNotBlank() }?.let { jobId ->
        MemoryDraftUiItem(
            "import:$jobId", jobId, MemoryDraftKind.ImportProfile,
            overview.pendingSourceName ?: uiText("导入的记忆", "Imported memory"),
            overview.pendingReviewSummary.orEmpty(), overview.proposedFacts + overview.openQuestions, emptyList(), "profile", false,
        )
    }
    // The import draft, if any, comes first, followed by reviews in model order. Drafts whose key
    // is in hiddenMemoryDraftKeys drop out here, so a hidden draft vanishes from every list and
    // count on this tab.
    val drafts = (listOfNotNull(importDraft) + model.memoryReviews.map {
        MemoryDraftUiItem("review:${it.id}", it.id, MemoryDraftKind.ConversationReview, it.title, it.factText, it.evidence, it.chips, it.categoryKey, it.isPrivate)
    }).filterNot { it.key in model.hiddenMemoryDraftKeys }
    // projectedFactTitles is filled with the ids of the facts whose sharing is enabled. The
    // category fact cards read their switch state from it. hasPendingReview reflects only the
    // visible drafts.
    val uiState = MemoryBankUiState(
        facts = facts,
        overview = overview,
        drafts = drafts,
        importStatus = model.memoryImportStatus,
        hasPendingReview = drafts.isNotEmpty(),
        interestCards = InterestCardListState(
            model.interestCards, model.interestBookmarks, model.interestCardsStatus, model.interestBookmarksStatus,
            model.interestCardsQuota, model.interestCardsRecordId, model.isLoadingInterestCards, model.isLoadingInterestBookmarks,
            model.isGuestMode, model.busyInterestCardIds, model.expandingInterestCardIds, model.savingInterestCardIds,
            model.interestSubscriptionSummary.activeTopics.size, model.interestCardRetentionDays,
        ),
        accountMode = model.accountMode,
        guestState = model.guestState(),
        projectedFactTitles = facts.filter { it.sharing?.enabled == true }.map { it.id }.toSet(),
    )
    // Builds one summary per distinct category key, taking fact keys first and then draft keys, so
    // each key keeps the position of its first appearance. For example, facts keyed a, b and
    // drafts keyed b, c give a, b, c.
    val categories = (facts.map { it.categoryKey } + drafts.map { it.categoryKey }).distinct().map { key ->
        val keyFacts = facts.filter { it.categoryKey == key }
        val keyDrafts = drafts.filter { it.categoryKey == key }
        // The title falls back from the first fact's non-blank label, to the first chip of the
        // first draft that has one, to the raw key. The subtitle prefers the last fact's value,
        // then the last draft's summary, then an empty string. A category is private if any of its
        // facts or drafts is.
        MemoryCategorySummary(
            key = key,
            title = keyFacts.firstOrNull()?.label?.takeIf { it.isNotBlank() } ?: keyDrafts.firstNotNullOfOrNull { it.chips.firstOrNull() } ?: key,
            subtitle = keyFacts.lastOrNull()?.value ?: keyDrafts.lastOrNull()?.summary.orEmpty(),
            confirmedCount = keyFacts.size,
            pendingCount = keyDrafts.size,
            latestPreview = keyFacts.lastOrNull()?.value,
            isPrivate = (keyFacts.map { it.isPrivate } + keyDrafts.map { it.isPrivate }).any { it },
        )
    }
    // Accepting hands the draft item straight to the model.
    val onAcceptDraft: (MemoryDraftUiItem) -> Unit = model::acceptMemoryDraft
    // Ignoring hides the draft at once; Undo in the snackbar restores it, otherwise it is deleted.
    val onRequestDeleteDraft: (MemoryDraftUiItem) -> Unit = { item ->
        if (model.stageMemoryDraftDeletion(item)) {
            // Reached only when stageMemoryDraftDeletion returned true; otherwise no snackbar is
            // shown and the draft stays as it was.
            scope.launch {
                completeMemoryDraftIgnore(
                    { ignoreDraftWithUndo(snackbarHostState) },
                    { model.restoreMemoryDraft(item) },
                    { model.commitMemoryDraftDeletion(item) },
                )
            }
        }
    }
    // Resolved against the current summaries. While no summary has the opened key, the overview
    // shows instead, but selectedCategory keeps the key.
    val category = categories.firstOrNull { it.key == selectedCategory }
    // System Back does what the open page's Back does.
    BackHandler(selectedAssetPage.value != MemoryAssetPage.Categories || category != null) {
        when (selectedAssetPage.value) {
            MemoryAssetPage.Categories -> selectedCategory = null
            MemoryAssetPage.InterestBookmarks -> selectedAssetPage.value = MemoryAssetPage.InterestCards
            else -> selectedAssetPage.value = MemoryAssetPage.Categories
        }
    }
    // The Box overlays the snackbar host on the bottom edge of the list.
    Box(Modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Branch order matters. Every non-Categories page is checked before the open category,
            // so selectedCategory is ignored there but still set when the page returns to
            // Categories.
            when {
                // The interest list builder returns a function on the lazy list scope, applied
                // here to this. The casts restore the Int and InterestCardUi types of the values
                // its callbacks are handed.
                selectedAssetPage.value == MemoryAssetPage.InterestCards -> InterestCardListContentLambda(
                    uiState.accountMode, uiState.interestCards, model::scheduleInterestCards,
                    { selectedAssetPage.value = MemoryAssetPage.Categories }, tokens, interestCardsQuotaLabel(model.interestCardsQuota),
                    model::openStandaloneLogin, { model.updateInterestCardRetentionDays(it as Int) },
                    { selectedAssetPage.value = MemoryAssetPage.InterestBookmarks }, { model.toggleInterestCardExpansion(it as InterestCardUi) },
                    { model.actOnInterestCard(it as InterestCardUi, "less_like_this") }, { model.toggleInterestBookmark(it as InterestCardUi) }, context,
                )(this)
                // Back from the saved cards goes to the interest cards, not to the overview.
                selectedAssetPage.value == MemoryAssetPage.InterestBookmarks -> interestBookmarkListContent(
                    uiState.interestCards, tokens, { selectedAssetPage.value = MemoryAssetPage.InterestCards },
                    model::toggleInterestCardExpansion, model::deleteInterestBookmark, context, this,
                )
                selectedAssetPage.value == MemoryAssetPage.Imports -> {
                    item { MemoryImportHistoryHeader({ selectedAssetPage.value = MemoryAssetPage.Categories }, tokens) }
                    item { AppCard(tokens) { MemoryImportCardContent(model, tokens, overview, uiText("等待审核", "waiting for review")) } }
                    // The import card above always shows. An empty or missing history adds a
                    // single empty-state item below it.
                    val imports = overview?.imports.orEmpty()
                    if (imports.isEmpty()) {
                        item { MemoryImportHistoryEmptyState(tokens) }
                    }
                    // Each history row can jump to the pending reviews page.
                    items(imports.size) { index ->
                        MemoryImportItemContent(imports, tokens, overview, { selectedAssetPage.value = MemoryAssetPage.PendingReviews })(this, index)
                    }
                }
                // Lists every visible draft across all categories. Draft keys are used as item
                // keys, so a row keeps its own state when the rows around it are removed.
                selectedAssetPage.value == MemoryAssetPage.PendingReviews -> {
                    item { CompactSecondaryButton(uiText("返回", "Back"), tokens, { selectedAssetPage.value = MemoryAssetPage.Categories }) }
                    item { SectionTitle(uiText("待确认记忆", "Pending memories"), model.memoryImportStatus, tokens) }
                    if (drafts.isEmpty()) {
                        item { MemoryDraftsEmptyItem(null, tokens)(this) }
                    }
                    items(drafts.size, key = { drafts[it].key }) { index ->
                        MemoryCategoryItemContent(drafts, tokens, model.busyMemoryDraftKeys, onAcceptDraft, onRequestDeleteDraft)(this, index)
                    }
                }
                category != null -> {
                    // The category's drafts and facts are filtered again from the full lists, by
                    // the same key test its summary used for the counts.
                    val categoryDrafts = drafts.filter { it.categoryKey == category.key }
                    val categoryFacts = facts.filter { it.categoryKey == category.key }
                    item { MemoryCategoryHeaderItem({ selectedCategory = null }, tokens, category)(this) }
                    item {
                        MemorySegmentedControlItem(categoryDrafts, categoryFacts, selectedMemoryTab.value, tokens, { selectedMemoryTab.value = it })(this)
                    }
                    // The chosen tab decides which list follows. Each list shows one empty item
                    // when it has no entries.
                    if (selectedMemoryTab.value == MemoryCategoryTab.Pending) {
                        if (categoryDrafts.isEmpty()) {
                            item { MemoryDraftsEmptyItem(null, tokens)(this) }
                        }
                        items(categoryDrafts.size, key = { categoryDrafts[it].key }) { index ->
                            MemoryCategoryItemContent(categoryDrafts, tokens, model.busyMemoryDraftKeys, onAcceptDraft, onRequestDeleteDraft)(this, index)
                        }
                    } else {
                        if (categoryFacts.isEmpty()) {
                            item { MemoryConfirmedEmptyItem(null, false, category, tokens)(this) }
                        }
                        // Busy ids join busyStableMemoryFactIds with the sharing busy ids, so a
                        // fact in either set has its switch and forget locked. Forget only fills
                        // pendingForgetFact, which opens the dialog.
                        items(categoryFacts.size, key = { categoryFacts[it].id }) { index ->
                            MemoryCategoryFactContent(
                                categoryFacts,
                                uiState.projectedFactTitles,
                                { fact, included -> model.setMemoryFactSharing(fact.id, included) },
                                model.busyStableMemoryFactIds + model.memoryFactSharing.busyIds,
                                { fact -> pendingForgetFact.value = fact },
                                tokens,
                                model.memoryFactSharing.errors,
                            )(this, index)
                        }
                    }
                }
                else -> {
                    // The overview always starts with the memory bank header, for guests and
                    // signed-in users alike.
                    item { YouPageMemoryBankHeader(uiState, tokens, facts)(this) }
                    // Guests see only the locked card, not the summary, the categories or the
                    // interest entry.
                    if (uiState.accountMode == AccountMode.Guest) {
                        item { YouPageGuestMemoryLocked(uiState, model, tokens)(this) }
                    } else {
                        // The summary receives the page and tab state holders themselves rather
                        // than callbacks.
                        item { YouPageMemoryBankSummary(model, tokens, selectedAssetPage, selectedMemoryTab)(this) }
                        // The empty card shows when there is no fact and no visible draft; the
                        // interest entry below still appears.
                        if (categories.isEmpty()) {
                            item {
                                EmptyStateCard(
                                    title = uiText("还没有记忆", "No memory yet"),
                                    subtitle = uiText("导入一段文字，或在聊天中长按消息生成记忆草稿。", "Import some text, or long-press a chat message to draft a memory."),
                                    tokens = tokens,
                                )
                            }
                        }
                        items(categories.size, key = { categories[it].key }) { index ->
                            val summary = categories[index]
                            // Tapping the card opens the category on whichever tab was chosen
                            // last. The pending and confirmed entries also set the tab.
                            MemoryCategoryCard(
                                summary = summary,
                                tokens = tokens,
                                onClick = { selectedCategory = summary.key },
                                onPending = {
                                    selectedCategory = summary.key
                                    selectedMemoryTab.value = MemoryCategoryTab.Pending
                                },
                                onConfirmed = {
                                    selectedCategory = summary.key
                                    selectedMemoryTab.value = MemoryCategoryTab.Confirmed
                                },
                            )
                        }
                        item { YouPageInterestCards(uiState, tokens, selectedAssetPage)(this) }
                    }
                }
            }
        }
        // Drawn after the list inside the Box, so the snackbar sits on top of the list at the
        // bottom centre.
        SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter))
    }
    // Shown over the whole tab while a fact awaits confirmation. An outside tap or Back clears it,
    // and the confirm and cancel buttons receive the same state holder.
    pendingForgetFact.value?.let { fact ->
        AlertDialog(
            onDismissRequest = { pendingForgetFact.value = null },
            title = { Text(uiText("遗忘「${fact.title}」？", "Forget \"${fact.title}\"?")) },
            text = { Text(fact.value) },
            confirmButton = { ForgetFactButton(model, fact, pendingForgetFact) },
            dismissButton = { CancelButton(pendingForgetFact, tokens) },
            containerColor = tokens.surface,
        )
    }
}
