/*
 * Builds a handler that cancels the given CancellationSignal whenever it is invoked, whatever the
 * cause.
 */
package com.obtenor.android

import android.os.CancellationSignal

internal fun cancelOnAbort(signal: CancellationSignal): (Throwable?) -> Unit = {
    signal.cancel()
}
