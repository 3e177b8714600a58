/*
 * Renders a row of two copy controls for a referral: an icon button that copies the invitation
 * code and a labeled action that copies the invite link. Both use the system ClipboardManager and
 * then set the caller-owned copied flag to true. Nothing here resets that flag. Both controls are
 * enabled only while controller.referral.state equals READY.
 */
package com.obtenor.android

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class CommerceReferralActions(
    private val context: Context,
    private val snapshot: CommerceReferralSnapshot,
    private val copied: MutableState<Boolean>,
    private val controller: CommerceReferralController,
    private val tokens: AppThemeTokens
) {
    /**
     * As a LazyItemScope extension, this can only be called inside a lazy list item block.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Copies snapshot.code, taken from the snapshot given at construction. The enabled
            // check reads controller.referral.state on each recomposition, so the button follows
            // the current state rather than the snapshot.
            IconButton(
                onClick = {
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText(uiText("邀请码", "Invitation code"), snapshot.code))
                    copied.value = true
                },
                enabled = controller.referral.state == CommerceReadState.READY,
                content = { CommerceCopyIcon(tokens)() }
            )
            // Copies snapshot.shareUrl under the same enable rule. It sets the same copied flag,
            // so a caller watching the flag cannot tell which of the two was copied.
            CommerceHistoryAction(
                label = uiText("复制邀请链接", "Copy invite link"),
                onClick = {
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText(uiText("邀请链接", "Invite link"), snapshot.shareUrl))
                    copied.value = true
                },
                enabled = controller.referral.state == CommerceReadState.READY,
                tokens = tokens
            )
        }
    }
}
