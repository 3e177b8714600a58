/*
 * Parses a referral JSON response into a snapshot and throws on anything malformed. The share path
 * is resolved against baseUrl and must keep its scheme, host and port. It must also carry the code
 * as its ref query parameter. An optional rewards object becomes CommerceReferralRewards, and
 * campaign mode demands an id and both timestamps.
 */
package com.obtenor.android

import android.net.Uri
import org.json.JSONObject
import java.net.URI
import java.time.Instant

data class CommerceReferralSnapshot(
    val code: String,
    val shareUrl: String,
    val registrations: Int,
    val rewards: CommerceReferralRewards?,
) {
    companion object {
        fun parse(json: JSONObject, baseUrl: String): CommerceReferralSnapshot {
            require(json.getBoolean("ok"))
            val code = json.historyText("referral_code")
            // Caps the code at 256 characters and bars whitespace and control characters.
            require(code.length <= 256 && code.none { it.isWhitespace() || it.isISOControl() })
            val origin = URI(baseUrl)
            // A relative baseUrl has no scheme and fails here, as does one with user info.
            require(origin.scheme in listOf("https", "http") && !origin.host.isNullOrBlank() && origin.userInfo == null)
            val sharePath = json.historyText("share_path")
            val relativeShareUrl = URI(sharePath)
            // An authority-bearing path such as //other.host/login is rejected, and the path must
            // be exactly /login.
            require(!relativeShareUrl.isAbsolute && relativeShareUrl.rawAuthority == null && relativeShareUrl.path == "/login")
            val shareUri = origin.resolve(relativeShareUrl)
            require(shareUri.host == origin.host && shareUri.port == origin.port && shareUri.scheme == origin.scheme)
            // Uri decodes the parameter, so /login?ref=ABC passes only when the code is ABC.
            require(Uri.parse(shareUri.toASCIIString()).getQueryParameter("ref") == code)
            val rewards = if (json.has("rewards")) {
                val rewards = json.getJSONObject("rewards")
                val mode = rewards.historyText("mode")
                require(mode in listOf("campaign", "regular"))
                val campaignId = rewards.historyNullableText("campaign_id")
                // Timestamps are only validated as ISO instants; the raw text is kept.
                val startsAt = rewards.historyNullableText("starts_at")?.also { Instant.parse(it) }
                val endsAt = rewards.historyNullableText("ends_at")?.also { Instant.parse(it) }
                // Regular mode accepts any of the three as null.
                require(mode != "campaign" || (campaignId != null && startsAt != null && endsAt != null))
                CommerceReferralRewards(
                    enabled = rewards.getBoolean("enabled"),
                    mode = mode,
                    campaignId = campaignId,
                    startsAt = startsAt,
                    endsAt = endsAt,
                    remainingSlots = rewards.historyCount("remaining_slots"),
                    usedSlots = rewards.historyCount("used_slots"),
                    pendingCount = rewards.historyCount("pending_count"),
                    earnedPoints = rewards.historyCount("earned_points"),
                    messageZh = rewards.historyText("message_zh"),
                    messageEn = rewards.historyText("message_en"),
                )
            } else {
                null
            }
            // shareUrl keeps the ASCII form, so non-ASCII characters appear percent-encoded, and a
            // missing statistics object makes getJSONObject throw.
            return CommerceReferralSnapshot(
                code = code,
                shareUrl = shareUri.toASCIIString(),
                registrations = json.getJSONObject("statistics").historyCount("registrations"),
                rewards = rewards,
            )
        }
    }
}
