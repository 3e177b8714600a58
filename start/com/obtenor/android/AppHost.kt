/*
 * Host setup for the start command and the tests (not app code): Robolectric is the device. It
 * initializes WorkManager as work-testing does (no androidx.startup provider runs here), starts
 * the runtime server replacement from stubs/ and points the app at it.
 */
package com.obtenor.android

import android.content.Context
import androidx.work.testing.WorkManagerTestInitHelper
import com.obtenor.stub.RuntimeStub
import com.obtenor.stub.StubConfig
import com.obtenor.stub.StubHost

object AppHost {
    /** Prepares the device and returns the running stub; close it when done. */
    fun prepare(context: Context, config: StubConfig = StubConfig()): RuntimeStub {
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        return StubHost.start(context, config)
    }
}
