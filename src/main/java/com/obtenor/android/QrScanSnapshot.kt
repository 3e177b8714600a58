package com.obtenor.android

/**
 * The QR scan as the screen shows it: its phase and, while a scan is open, the attempt that
 * callbacks hand back so late results can be recognised.
 */
data class QrScanSnapshot(
    val phase: QrScanPhase = QrScanPhase.Closed,
    val attempt: QrScanAttempt? = null,
)
