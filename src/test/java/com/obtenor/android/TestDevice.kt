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
    internal val prefs get() = context.getSharedPreferences("avatar_code_android", Context.MODE_PRIVATE)

    /** The required legal terms of [policyVersion] were accepted at an earlier launch, the sign-in entry set aside and the guest's first meeting done. */
    fun acceptLegal(policyVersion: String = "2026-10-26-store-v2") {
        prefs.edit().putBoolean("legal_required_accepted", true).putString("legal_policy_version", policyVersion)
            .putBoolean("auth_entry_dismissed", true).putBoolean("naming_guest_completed", true).commit()
    }

    /** Signed in earlier as [accountName] on the stub, terms accepted, naming onboarding done unless [namingDone] is false. */
    fun signIn(stub: RuntimeStub, accountName: String = "tester", policyVersion: String = "2026-10-26-store-v2", namingDone: Boolean = true): RuntimeStub.Account {
        acceptLegal(policyVersion)
        val account = stub.signIn(accountName, "secret-pass")
        prefs.edit()
            .putString("account_mode", AccountMode.Registered.key)
            .putString("account_user_id", account.userId)
            .putString("account_memory_scope", account.memoryScope)
            .putString("account_session_id", "android-test-device")
            .putBoolean("naming_skipped:${account.userId}", namingDone)
            .commit()
        AccountAccessTokenVault.write(context, account.accessToken)
        return account
    }
}
