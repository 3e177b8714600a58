/*
 * Stores each chat asset it receives as the shared selection, replacing any earlier choice.
 */
package com.obtenor.android

import androidx.compose.runtime.MutableState

internal class ChatPageAssetSelectHandler(
    private val selectedChatAsset: MutableState<ChatAssetBrief?>
) : (ChatAssetBrief) -> Unit {
    override fun invoke(it: ChatAssetBrief) {
        selectedChatAsset.value = it
    }
}
