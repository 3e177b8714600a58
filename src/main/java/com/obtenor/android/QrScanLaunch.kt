package com.obtenor.android

/**
 * What beginQrScan started: nothing (the account is not ready), a camera permission request, or
 * the camera itself.
 */
enum class QrScanLaunch {
    Blocked,
    Permission,
    Camera,
}
