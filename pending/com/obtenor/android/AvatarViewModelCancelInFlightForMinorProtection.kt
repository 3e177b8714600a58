package com.obtenor.android

/**
 * Delegates entirely to runtimeClient. No view-model state changes here.
 */
private fun AvatarViewModel.cancelInFlightForMinorProtection() {
    runtimeClient.cancelInFlight()
}
