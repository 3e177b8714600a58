/*
 * Host setup for the start command and the tests (not app code): Robolectric is the device. It
 * initializes WorkManager as work-testing does (no androidx.startup provider runs here), starts
 * the runtime server replacement from stubs/ and points the app at it. Robolectric makes a new
 * Application for each test in one JVM, while lifecycle's AndroidViewModelFactory keeps the first
 * one in a static field (on a device one process has one Application): that field is cleared, so
 * each test's view model gets its own Application. The device trusts the stub's image host
 * certificate, as a host would trust its CDN's, for the app's HTTPS connections.
 */
package com.obtenor.android

import android.content.Context
import androidx.lifecycle.ViewModelProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.obtenor.stub.AvatarImageHost
import com.obtenor.stub.RuntimeStub
import com.obtenor.stub.StubConfig
import com.obtenor.stub.StubHost
import javax.net.ssl.HttpsURLConnection

object AppHost {
    /** Prepares the device and returns the running stub; close it when done. */
    fun prepare(context: Context, config: StubConfig = StubConfig()): RuntimeStub {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        HttpsURLConnection.setDefaultSSLSocketFactory(AvatarImageHost.clientSocketFactory())
        return StubHost.start(context, config)
    }
}
