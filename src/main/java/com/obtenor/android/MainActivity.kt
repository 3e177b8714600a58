/*
 * Hosts the Compose UI and holds background work back until required legal terms are accepted and
 * minor protection is off. On creation it sets the secure-window flag, applies the current
 * minor-protection reading, sets content, registers a non-exported payment-result receiver and
 * cancels recurring reminder sync. Consent-gated services start once, from onCreate or onResume.
 * Payment results reach the view model live through the receiver or, on resume, from a pending
 * record in shared preferences, and both paths clear that record.
 */
package com.obtenor.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.core.content.ContextCompat

class MainActivity : ComponentActivity() {
    private val avatarViewModel: AvatarViewModel by viewModels()
    /**
     * Guards unregisterReceiver in onDestroy and is set only after registration returns.
     */
    private var wechatPayReceiverRegistered = false
    /**
     * Lets the service start-up run at most once per activity instance, since both onCreate and
     * onResume call it.
     */
    private var consentedActivityServicesStarted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyPrivacyLockWindowFlag()
        // Applied before setContent, so the first composition already sees the protection state.
        avatarViewModel.applySystemMinorProtection(SystemMinorProtection(this, avatarViewModel::applySystemMinorProtection).read())
        setContent { ObteNorApp(avatarViewModel) }
        ContextCompat.registerReceiver(this, wechatPayResultReceiver, IntentFilter("com.aibanivia.android.WECHAT_PAY_RESULT"), ContextCompat.RECEIVER_NOT_EXPORTED)
        wechatPayReceiverRegistered = true
        cancelRecurringReminderBackgroundSync(this)
        if (avatarViewModel.hasAcceptedRequiredLegal()) startConsentedActivityServices()
    }

    fun startConsentedActivityServices() {
        // Returns without setting the flag while protection is active, so a call after protection
        // lifts can still start the services.
        if (avatarViewModel.isMinorProtectionActive() || consentedActivityServicesStarted) return
        consentedActivityServicesStarted = true
        createReminderChannel(this)
        if (!avatarViewModel.privacyLocked) recordReminderNotificationClick(this, intent)
        avatarViewModel.scheduleBackgroundSyncIfEnabled()
    }

    override fun onResume() {
        super.onResume()
        applyPrivacyLockWindowFlag()
        if (avatarViewModel.hasAcceptedRequiredLegal() && !avatarViewModel.isMinorProtectionActive()) {
            startConsentedActivityServices()
            consumePersistedWechatPayResult()
            avatarViewModel.touchDailyEngagement()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent current, so a later start-up reads this intent rather than the
        // launching one.
        setIntent(intent)
        if (!avatarViewModel.isMinorProtectionActive() && avatarViewModel.hasAcceptedRequiredLegal() && !avatarViewModel.privacyLocked) recordReminderNotificationClick(this, intent)
    }

    fun applyPrivacyLockWindowFlag() {
        // FLAG_SECURE blocks screenshots and hides the window in recents; onResume reapplies it so
        // a changed setting takes effect on return.
        if (avatarViewModel.privacyLockEnabled) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE) else window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    private val wechatPayResultReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (avatarViewModel.isMinorProtectionActive()) return
            if (intent?.action != "com.aibanivia.android.WECHAT_PAY_RESULT") return
            // A missing err_code arrives as Int.MIN_VALUE, the same fallback the stored path uses.
            avatarViewModel.handleWechatPayResult(
                intent.getIntExtra("err_code", Int.MIN_VALUE),
                intent.getStringExtra("err_str").orEmpty()
            )
            // Clears any stored copy so the next onResume does not handle the same result again.
            clearPersistedWechatPayResult()
        }
    }

    override fun onDestroy() {
        if (wechatPayReceiverRegistered) {
            // runCatching swallows any exception from unregistering.
            runCatching { unregisterReceiver(wechatPayResultReceiver) }
        }
        super.onDestroy()
    }

    private fun consumePersistedWechatPayResult() {
        val preferences = getSharedPreferences("avatar_code_android", Context.MODE_PRIVATE)
        if (!preferences.getBoolean("wechat_pay_result_pending", false)) return
        val errorCode = preferences.getInt("wechat_pay_result_code", Int.MIN_VALUE)
        val errorMessage = preferences.getString("wechat_pay_result_message", "").orEmpty()
        // Cleared before handling, so the stored result is gone even if handling throws.
        clearPersistedWechatPayResult()
        avatarViewModel.handleWechatPayResult(errorCode, errorMessage)
    }

    private fun clearPersistedWechatPayResult() {
        getSharedPreferences("avatar_code_android", Context.MODE_PRIVATE)
            .edit()
            .remove("wechat_pay_result_pending")
            .remove("wechat_pay_result_code")
            .remove("wechat_pay_result_message")
            .apply()
    }
}
