/*
 * Suspends the caller until LocationManager.getCurrentLocation returns one fix from the given
 * provider, with the callback run on the app's main executor. One CancellationSignal is shared by
 * the cancellation handler and the request, and a request that cannot start resumes with null.
 */
package com.obtenor.android

import android.location.LocationManager
import android.os.CancellationSignal
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

internal class RequestFreshCoarseLocationFresh(
    private val manager: LocationManager,
    private val provider: String,
    private val model: AvatarViewModel,
) {
    /**
     * Requests one fresh location fix from the given provider.
     * Resumes with null when the request cannot be started.
     */
    suspend fun fetch(): CoarseLocation? = suspendCancellableCoroutine { continuation ->
        val signal = CancellationSignal()
        // Registered before the request starts, so a coroutine cancelled during the call still
        // reaches the handler built on this signal.
        continuation.invokeOnCancellation(cancelOnAbort(signal))
        try {
            manager.getCurrentLocation(
                provider,
                signal,
                model.appContext.mainExecutor,
                coarseLocationConsumer(continuation),
            )
        } catch (error: Throwable) {
            // Any throw from getCurrentLocation, such as a SecurityException, becomes a null
            // result; isActive stops a resume of an already finished coroutine.
            if (continuation.isActive) continuation.resume(null)
        }
    }
}
