/*
 * Host setup for tests and the start command: starts the runtime server replacement, installs the
 * PATCH bridge, and points the app at the stub by seeding SharedPreferences "avatar_code_android"
 * key "runtime_base_url" with its base URL (the app reads its server address from there).
 */
package com.obtenor.stub

import android.content.Context

object StubHost {
    const val PREFS_NAME = "avatar_code_android"
    const val BASE_URL_KEY = "runtime_base_url"

    /** Starts a stub, installs the PATCH bridge and seeds [context]'s preference with its base URL. */
    @JvmStatic
    @JvmOverloads
    fun start(context: Context, config: StubConfig = StubConfig()): RuntimeStub {
        val stub = RuntimeStub.start(config)
        pointAppAt(context, stub.baseUrl)
        return stub
    }

    /** Writes [baseUrl] where the app reads its runtime server address, and installs the PATCH bridge. */
    @JvmStatic
    fun pointAppAt(context: Context, baseUrl: String) {
        PatchBridge.install()
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(BASE_URL_KEY, baseUrl)
            .commit()
    }
}
