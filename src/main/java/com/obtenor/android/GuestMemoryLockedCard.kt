/*
 * Stacks a locked-memory explanation card over a sign-in button, 10 dp apart.
 */
package com.obtenor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * Shown to guests in place of the memory bank: long-term memory needs an account.
 */
@Composable
internal fun GuestMemoryLockedCard(uiState: MemoryBankUiState, model: AvatarViewModel, tokens: AppThemeTokens) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        EmptyStateCard(
            title = uiText("注册后解锁长期记忆", "Register to unlock long-term memory"),
            subtitle = uiText("访客模式不会保存记忆。", "Guest mode keeps no memory."),
            tokens = tokens,
        )
        // The button calls openStandaloneLogin on the view model. Its label offers both
        // registering and signing in.
        CompactSecondaryButton(uiText("注册或登录", "Register or sign in"), tokens, model::openStandaloneLogin)
    }
}
