package com.obtenor.android

/**
 * The QR scan's phase machine. Every scan gets a new generation; a step is accepted only for the
 * current attempt, while scanning is allowed, and from the phase it expects.
 */
internal class QrScanFlow {
    private var phase = QrScanPhase.Closed
    private var generation = 0L
    private var owner: QrScanOwner? = null
    private var permissionLaunchPending = false
    private var paused = false

    fun snapshot(): QrScanSnapshot =
        QrScanSnapshot(phase, owner?.takeIf { phase != QrScanPhase.Closed }?.let { QrScanAttempt(generation, it) })

    fun current(expected: QrScanAttempt?, owner: QrScanOwner, allowed: Boolean): Boolean =
        allowed && expected != null && expected.generation == generation && expected.owner == owner && this.owner == owner

    fun begin(owner: QrScanOwner, allowed: Boolean, cameraGranted: Boolean): QrScanLaunch {
        if (!allowed) {
            close()
            return QrScanLaunch.Blocked
        }
        generation += 1
        this.owner = owner
        paused = false
        permissionLaunchPending = !cameraGranted
        phase = if (cameraGranted) QrScanPhase.Camera else QrScanPhase.Permission
        return if (cameraGranted) QrScanLaunch.Camera else QrScanLaunch.Permission
    }

    /** True once per permission request, for the screen that launches the system dialog. */
    fun takePermissionLaunch(owner: QrScanOwner, allowed: Boolean): Boolean {
        if (!allowed || phase != QrScanPhase.Permission || this.owner != owner || !permissionLaunchPending) return false
        permissionLaunchPending = false
        return true
    }

    /** Moves on from Permission: to the camera when granted, to manual input when not. */
    fun permissionResult(granted: Boolean, owner: QrScanOwner, allowed: Boolean): Boolean {
        if (!allowed || phase != QrScanPhase.Permission || this.owner != owner) return false
        permissionLaunchPending = false
        phase = if (granted) QrScanPhase.Camera else QrScanPhase.Manual
        return true
    }

    fun transition(expected: QrScanAttempt?, owner: QrScanOwner, allowed: Boolean, from: QrScanPhase, to: QrScanPhase): Boolean {
        if (!current(expected, owner, allowed) || phase != from) return false
        phase = to
        return true
    }

    fun pause() {
        paused = true
    }

    /** After a pause the scan goes on only for the same owner while scanning is still allowed. */
    fun resume(owner: QrScanOwner, allowed: Boolean) {
        if (!paused) return
        paused = false
        if (!allowed || this.owner != owner) close()
    }

    fun stop() {
        close()
    }

    /** Ends the scan and makes every attempt handed out so far stale. */
    fun invalidate() {
        close()
    }

    private fun close() {
        generation += 1
        phase = QrScanPhase.Closed
        permissionLaunchPending = false
        paused = false
    }
}
