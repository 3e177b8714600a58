/*
 * Holds sign-in progress flags, resend countdowns, the code's destination and status text as one
 * immutable value, where busy is true while any of the three flags is set.
 */
package com.obtenor.android

data class AccountSignInState(
    val sendingCode: Boolean = false,
    val signingIn: Boolean = false,
    val resetting: Boolean = false,
    val resendSeconds: Int = 0,
    val resetResendSeconds: Int = 0,
    val codeSentTo: String? = null,
    val status: String = "",
) { val busy: Boolean get() = sendingCode || signingIn || resetting }
