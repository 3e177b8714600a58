/*
 * Turns a location callback into the result of a suspended coroutine, resuming it with a
 * CoarseLocation or with null.
 */
package com.obtenor.android

import android.location.Location
import java.util.function.Consumer
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal fun coarseLocationConsumer(
    continuation: CancellableContinuation<CoarseLocation?>
): Consumer<Location?> {
    return Consumer { location ->
        if (continuation.isActive) {
            // The isActive check skips a callback that arrives after cancellation or an earlier
            // resume; a null location resumes with null.
            continuation.resume(location?.toCoarseLocation())
        }
    }
}
