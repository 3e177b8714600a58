/*
 * Bundles the runtime access flags; by default, interactions, navigation and guest generation are
 * off, while public release and phone verification are on.
 */
package com.obtenor.android

data class RuntimeAccessPolicy(
    val conversationInteractionsEnabled: Boolean = false,
    val navigationEnabled: Boolean = false,
    val publicRelease: Boolean = true,
    val guestGenerationAllowed: Boolean = false,
    val phoneVerificationRequiredForGeneration: Boolean = true
)
