/*
 * Draws one card with the referral code pieces in order: label, code, registrations.
 */
package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * The invitation code with its caption and the registrations it brought.
 */
@Composable
internal fun LazyItemScope.ReferralCodeCard(referral: CommerceReferralSnapshot, tokens: AppThemeTokens) {
    AppCard(tokens) {
        // The explicit item-scope receiver hands the LazyItemScope to each piece's invoke from
        // inside the card content.
        with(CommerceReferralCodeLabel(tokens)) { this@ReferralCodeCard.invoke() }
        with(CommerceReferralCodeText(referral, tokens)) { this@ReferralCodeCard.invoke() }
        with(CommerceRegistrationsText(referral, tokens)) { this@ReferralCodeCard.invoke() }
    }
}
