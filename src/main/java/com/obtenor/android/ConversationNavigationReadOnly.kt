package com.obtenor.android

import androidx.compose.runtime.Composable

/**
 * The read-only view that an in-chat navigation link opens above the current tab.
 */
@Composable
internal fun ConversationNavigationReadOnly(request: NavigationDestination, model: AvatarViewModel, tokens: AppThemeTokens) {
    // The sharing permissions list; revoking goes through the view model's sharing controller.
    if (request == NavigationDestination.Sharing) {
        MemorySharingPage(
            facts = model.navigationFacts,
            loading = model.navigationReadOnlyLoading,
            status = model.navigationLoadStatus,
            tokens = tokens,
            onBack = model::closeConversationNavigationReadOnly,
            onRefresh = { model.openConversationDestination(request) },
            revokingIds = model.memoryFactSharing.busyIds,
            revoking = model.memoryFactSharing.batchBusy,
            errors = model.memoryFactSharing.errors,
            onRevoke = model::revokeMemorySharing,
        )
    }
}
