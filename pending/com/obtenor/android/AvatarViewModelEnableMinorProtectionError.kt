package com.obtenor.android

/**
 * Passes the store's result straight through. No view-model state changes here.
 */
fun AvatarViewModel.enableMinorProtectionError(pin: String, confirmation: String): String? =
    minorProtectionStore.enable(pin, confirmation)
