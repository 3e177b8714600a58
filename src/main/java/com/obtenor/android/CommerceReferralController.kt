/*
 * Loads referral data through a CommerceReadSlot and turns it into invitation text for sharing.
 * shareFailed records whether the last share attempt found no activity or was denied. bind, clear
 * and refresh each reset that flag along with the slot.
 */
package com.obtenor.android

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class CommerceReferralController internal constructor(
    scope: CoroutineScope,
    request: suspend (
        String, AccountIdentity, String, String, JSONObject?
    ) -> JSONObject
) {
    /**
     * The parse lambda ignores the identity. It passes the request's base URL as the origin.
     */
    val referral =
        CommerceReadSlot<CommerceReferralSnapshot>(scope, request)

    var shareFailed by mutableStateOf(false)
        private set

    fun bind(baseUrl: String, identity: AccountIdentity?) {
        referral.bind(baseUrl, identity)
        shareFailed = false
    }

    fun clear() {
        referral.clear()
        shareFailed = false
    }

    fun refresh() {
        shareFailed = false
        referral.load("/engagement/referral") { root, _, origin ->
            CommerceReferralSnapshot.parse(root, origin)
        }
    }

    /**
     * Returns null unless a value is loaded and the state is READY. The result joins the greeting,
     * the code line and the share URL with newlines.
     */
    fun invitationText(): String? {
        val value = referral.value ?: return null
        if (referral.state != CommerceReadState.READY) return null
        return uiText(
            "邀请你来伴忆AIBANIVIA，和自己的AI伙伴聊聊。",
            "Join me on AIBANIVIA and meet your AI companion."
        ) + "\n" + uiText("邀请码：", "Invitation code: ") +
            value.code + "\n" + value.shareUrl
    }

    /**
     * Does nothing when there is no invitation to share.
     */
    fun share(context: Context) {
        val message = invitationText() ?: return
        val intent = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, message)
        try {
            context.startActivity(
                Intent.createChooser(
                    intent,
                    uiText("分享邀请", "Share invitation")
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            shareFailed = false
        } catch (_: ActivityNotFoundException) {
            shareFailed = true
        } catch (_: SecurityException) {
            shareFailed = true
        }
    }
}
