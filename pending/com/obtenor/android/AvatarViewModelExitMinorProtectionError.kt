package com.obtenor.android

/**
 * Passes the store's result straight through. No view-model state changes here.
 */
fun AvatarViewModel.exitMinorProtectionError(pin: String): String? =
    minorProtectionStore.disable(pin)
