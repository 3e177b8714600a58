/*
 * Drops chat input focus on the chat route once the keyboard hides.
 */
package com.obtenor.android

internal suspend fun chatFocusEffect(isChatRoute: Boolean, keyboardVisible: Boolean, model: AvatarViewModel) {
    if (isChatRoute && !keyboardVisible) {
        model.chatInputFocused = false
    }
}
