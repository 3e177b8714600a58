package com.obtenor.android

/**
 * Where the Web-login QR scan stands: closed, waiting for camera permission, scanning, typing the
 * content by hand, checking it, waiting for the user's approval, sending the approval, done.
 */
enum class QrScanPhase {
    Closed,
    Permission,
    Camera,
    Manual,
    Verifying,
    Confirming,
    Approving,
    Finished,
}
