/*
 * Leaving chat clears its focus, sticker sheet and open remember message; Goal marks items viewed,
 * and Memory marks its badge seen and refreshes naming preferences.
 */
package com.obtenor.android

internal suspend fun tabSelectionEffect(
    isChatRoute: Boolean,
    model: AvatarViewModel,
    currentTab: AppTab
) {
    if (!isChatRoute) {
        model.chatInputFocused = false
        model.chatStickerSheetOpen = false
        model.openRememberMessageId = null
    }
    if (currentTab == AppTab.Goal) {
        model.markGoalItemsViewed()
    }
    if (currentTab == AppTab.Memory) {
        model.markRelationshipMemoryBadgeSeen()
        model.refreshNamingPreferences()
    }
}
