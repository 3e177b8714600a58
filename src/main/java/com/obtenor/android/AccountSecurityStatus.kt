/*
 * Holds one immutable snapshot of an account's email, phone, password, AI-generation, status and
 * deletion state, with every field defaulted so an instance can be built with no arguments.
 */
package com.obtenor.android

/**
 * With the defaults, nothing is configured or verified, the masked strings are empty, status is
 * "active", and the nullable fields are null.
 */
data class AccountSecurityStatus(val emailConfigured: Boolean = false, val emailVerified: Boolean = false, val emailMasked: String = "", val phoneConfigured: Boolean = false, val phoneVerified: Boolean = false, val phoneMasked: String = "", val aiGenerationAllowed: Boolean = false, val aiGenerationBlockReason: String? = null, val verificationMethod: String? = null, val identityVerificationLevel: String? = null, val passwordConfigured: Boolean = false, val passwordRecoveryAvailable: Boolean = false, val status: String = "active", val deletionRequestedAt: String? = null, val purgeAfter: String? = null)
