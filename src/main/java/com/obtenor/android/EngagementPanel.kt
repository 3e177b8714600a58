package com.obtenor.android

import androidx.compose.runtime.Composable

/**
 * The points section of the account tab: the overview card, whose rows open the appearance shop,
 * the benefit shop, the redemption history and the invitation sheet through actions.
 */
@Composable
internal fun EngagementPanel(uiState: AccountUiState, actions: AccountUiActions, tokens: AppThemeTokens) {
    EngagementOverview(
        summary = uiState.engagementSummary,
        ledger = uiState.engagementLedger,
        status = uiState.engagementStatus,
        loading = uiState.isLoadingEngagement,
        guest = uiState.accountMode == AccountMode.Guest,
        tokens = tokens,
        onRefresh = actions.onRefreshEngagement,
        onAvatars = actions.onOpenAvatarShop,
        onBenefits = actions.onOpenBenefitShop,
        onHistory = actions.onOpenCommerceHistory,
        onReferral = actions.onOpenReferral,
        eventLabel = engagementEventLabeler,
    )
}
