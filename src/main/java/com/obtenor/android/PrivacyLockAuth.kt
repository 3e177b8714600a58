/*
 * Checks whether this device can verify the user locally and starts that verification, picking the
 * route by API level. On 30 and above it uses a BiometricPrompt with combined authenticator flags,
 * on 29 a BiometricPrompt gated on the keyguard's secure state, and below 29 a keyguard
 * confirm-credential intent that is handed back to the caller. deviceHasVerification and
 * launchPlatform test the same conditions per level, so the check predicts whether launch can open
 * a prompt. Outcomes arrive through onSuccess or onFailure on the main executor; on the legacy
 * route the caller starts the intent and reads its result.
 */
package com.obtenor.android

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal

/** 隐私锁本机身份验证：生物识别、系统凭据或旧 KeyguardManager。 */
object PrivacyLockAuth {
    private const val PROMPT_TITLE = "验证以继续"
    private const val NEGATIVE_TEXT = "取消"
    private const val BIOMETRIC_SUCCESS = 0
    /**
     * Matched against canAuthenticate results; on this code both the check and the launch retry
     * with weak biometrics alone instead of giving up.
     */
    private const val BIOMETRIC_ERROR_NO_DEVICE_CREDENTIAL = 14

    /** 有生物识别或系统锁屏凭据时返回 `true`。 */
    fun deviceHasVerification(context: Context): Boolean {
        // Only the API 29 and lower branches read this; it may be null, which those branches treat
        // as not secure.
        val keyguard = context.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
        return when {
            Build.VERSION.SDK_INT >= 30 -> {
                val bm = context.getSystemService(BiometricManager::class.java) ?: return false
                val allowed =
                    BiometricManager.Authenticators.BIOMETRIC_STRONG or
                        BiometricManager.Authenticators.BIOMETRIC_WEAK or
                        BiometricManager.Authenticators.DEVICE_CREDENTIAL
                // For example, a device with a PIN but no enrolled fingerprint returns success
                // here because DEVICE_CREDENTIAL is among the flags.
                when (bm.canAuthenticate(allowed)) {
                    BiometricManager.BIOMETRIC_SUCCESS -> true
                    BIOMETRIC_ERROR_NO_DEVICE_CREDENTIAL -> hasWeakBiometric(context)
                    else -> false
                }
            }
            // API 29 cannot pass authenticator flags, so a secure keyguard counts on its own and
            // biometrics are only the fallback.
            Build.VERSION.SDK_INT >= 29 -> {
                if (keyguard?.isDeviceSecure == true) {
                    true
                } else {
                    hasWeakBiometric(context)
                }
            }
            else -> keyguard?.isDeviceSecure == true
        }
    }

    /**
     * Tells whether biometrics alone can authenticate; it is always false below 29, and on 29 it
     * uses the no-argument canAuthenticate, which is the deprecated call the suppression covers.
     */
    @Suppress("DEPRECATION")
    private fun hasWeakBiometric(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < 29) return false
        val bm = context.getSystemService(BiometricManager::class.java) ?: return false
        return if (Build.VERSION.SDK_INT >= 30) {
            bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) ==
                BiometricManager.BIOMETRIC_SUCCESS
        } else {
            bm.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS
        }
    }

    /**
     * 调起系统验证；API 29 以下使用旧 Keyguard 页面。
     * @return 已调起任一验证入口为 true；无可用验证或出错为 false。
     */
    fun launch(
        activity: Activity,
        onLegacyIntent: (Intent) -> Unit,
        onSuccess: () -> Unit,
        onFailure: () -> Unit,
    ): Boolean {
        // Any exception while building or showing the prompt is reported as false, the same as
        // having no verification.
        return try {
            when {
                Build.VERSION.SDK_INT >= 29 -> launchPlatform(activity, onSuccess, onFailure)
                else -> launchLegacy(activity, onLegacyIntent)
            }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Repeats the availability test from deviceHasVerification to decide whether the lock screen
     * may stand in for biometrics; returns false without showing anything when neither is usable.
     */
    @Suppress("DEPRECATION")
    private fun launchPlatform(
        activity: Activity,
        onSuccess: () -> Unit,
        onFailure: () -> Unit,
    ): Boolean {
        val bm = activity.getSystemService(BiometricManager::class.java) ?: return false
        // When true, the prompt is limited to biometrics and must carry its own cancel button;
        // when false, the device credential is offered instead.
        var withoutCredentialFallback = false
        if (Build.VERSION.SDK_INT >= 30) {
            val allowed =
                BiometricManager.Authenticators.BIOMETRIC_STRONG or
                    BiometricManager.Authenticators.BIOMETRIC_WEAK or
                    BiometricManager.Authenticators.DEVICE_CREDENTIAL
            when (bm.canAuthenticate(allowed)) {
                BiometricManager.BIOMETRIC_SUCCESS -> {
                    withoutCredentialFallback = false
                }
                BIOMETRIC_ERROR_NO_DEVICE_CREDENTIAL -> {
                    if (!hasWeakBiometric(activity)) return false
                    withoutCredentialFallback = true
                }
                else -> return false
            }
        } else {
            val keyguard = activity.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
            // A keyguard that is not secure leaves only biometrics, which must then pass
            // hasWeakBiometric.
            withoutCredentialFallback = keyguard?.isDeviceSecure != true
            if (withoutCredentialFallback && !hasWeakBiometric(activity)) return false
        }
        // Only error and success end the flow; a single rejected fingerprint does not call
        // onFailure, and the prompt stays open for another try.
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                onFailure()
            }

            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                onSuccess()
            }
        }
        val builder = BiometricPrompt.Builder(activity)
            .setTitle(PROMPT_TITLE)
        if (Build.VERSION.SDK_INT >= 30) {
            if (withoutCredentialFallback) {
                // 无设备凭据时仅允许生物识别，需自带取消按钮
                builder.setAllowedAuthenticators(
                    BiometricManager.Authenticators.BIOMETRIC_STRONG or
                        BiometricManager.Authenticators.BIOMETRIC_WEAK,
                )
                builder.setNegativeButton(
                    NEGATIVE_TEXT,
                    activity.mainExecutor,
                ) { _, _ -> onFailure() }
            } else {
                builder.setAllowedAuthenticators(
                    BiometricManager.Authenticators.BIOMETRIC_STRONG or
                        BiometricManager.Authenticators.BIOMETRIC_WEAK or
                        BiometricManager.Authenticators.DEVICE_CREDENTIAL,
                )
            }
        } else {
            // On 29, build() needs either a negative button or device-credential fallback, so
            // exactly one of them is set.
            if (withoutCredentialFallback) {
                builder.setNegativeButton(NEGATIVE_TEXT, activity.mainExecutor) { _, _ ->
                    onFailure()
                }
            } else {
                builder.setDeviceCredentialAllowed(true)
            }
        }
        builder.build().authenticate(
            CancellationSignal(),
            activity.mainExecutor,
            callback,
        )
        // True only means the prompt is on screen; the verdict comes later through the callback.
        return true
    }

    /**
     * Returns false when the keyguard is missing, not secure, or gives no intent; otherwise the
     * caller must launch the intent and handle its result.
     */
    @Suppress("DEPRECATION")
    private fun launchLegacy(activity: Activity, onLegacyIntent: (Intent) -> Unit): Boolean {
        val keyguard = activity.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
            ?: return false
        if (!keyguard.isDeviceSecure) return false
        val intent = keyguard.createConfirmDeviceCredentialIntent(
            PROMPT_TITLE,
            "请通过设备锁屏验证后继续使用应用。",
        ) ?: return false
        onLegacyIntent(intent)
        return true
    }
}
