package com.obtenor.android

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.obtenor.stub.RuntimeStub

/**
 * What a person did on the device before a test starts MainActivity: the app's own preference keys,
 * so the launch gates and the signed-in state are what the test needs.
 */
object TestDevice {
    val context: Context get() = ApplicationProvider.getApplicationContext()
    private val prefs get() = context.getSharedPreferences("avatar_code_android", Context.MODE_PRIVATE)

    /** The required legal terms were accepted at an earlier launch. */
    fun acceptLegal() {
        prefs.edit().putBoolean("legal_required_accepted", true).putString("legal_policy_version", "2026-10-26-store-v2").commit()
    }

    /** Signed in earlier as [accountName] on the stub, terms accepted, naming onboarding done. */
    fun signIn(stub: RuntimeStub, accountName: String = "tester"): RuntimeStub.Account {
        acceptLegal()
        val account = stub.signIn(accountName, "secret-pass")
        prefs.edit()
            .putString("account_mode", AccountMode.Registered.key)
            .putString("account_user_id", account.userId)
            .putString("account_memory_scope", account.memoryScope)
            .putString("account_session_id", "android-test-device")
            .putBoolean("naming_skipped:${account.userId}", true)
            .commit()
        AccountAccessTokenVault.write(context, account.accessToken)
        return account
    }
}
