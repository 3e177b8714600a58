package com.obtenor.android

/**
 * What the guest's sign-in card sends: the account and its secret as typed, and whether the terms
 * were accepted (the consent travels with the input instead of disabling the button).
 */
internal data class AccountCredentialsInput(
    val userId: String,
    val sessionId: String,
    val termsAccepted: Boolean,
)
