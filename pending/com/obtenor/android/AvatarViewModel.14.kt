/*
 * Runs account deletion and two account-scoped background refreshes, launching each network call
 * on viewModelScope through one shared RuntimeClient. Deletion takes two steps:
 * requestAccountDeletionCode sends a verification code and starts a resend countdown, then
 * requestAccountDeletion submits that code or the current password and signs the user out on
 * success. The entitlement and sharing-count refreshes record the account identity, base URL and
 * accountDataGeneration before launching. They publish a result only if those values still match
 * when it arrives. Each refresh keeps its Job, so another call is ignored while one is in flight.
 */
package com.obtenor.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AvatarViewModel(application: Application) : AndroidViewModel(application) {
    private val runtimeClient: RuntimeClient = RuntimeClient()

    /**
     * Incremented for every sharing-count request launched; canApplySharingCount compares against
     * it so only the most recent request may publish.
     */
    private var sharingCountRequestVersion = 0L
    private var sharingCountJob: Job? = null
    private var profileEntitlementJob: Job? = null
    /**
     * A refresh result is discarded when the value recorded at launch no longer equals this field.
     */
    private var accountDataGeneration = 0L

    fun requestAccountDeletionCode() {
        // Guests and signed-out users are stopped before any network call, so the busy flag is not
        // raised on this path.
        if (isGuestMode() || accountAccessToken.isBlank()) {
            setAccountSecurityMessage(uiText("登录后才可申请注销验证码。", "Sign in before requesting a deletion code."))
            return
        }
        // The busy flag is raised before launching and lowered at the end of the coroutine, after
        // either outcome.
        setAccountSecurityBusy(true)
        setAccountSecurityMessage(
            uiText("正在发送注销验证码...", "Sending the deletion verification code..."),
        )
        viewModelScope.launch {
            runCatching {
                runtimeClient.requestAccountDeletionCode(
                    runtimeBaseUrl,
                    currentAccount(),
                )
            }
                .onSuccess { request ->
                    startVerificationCountdown("account_delete_code", request.resendAfterSeconds)
                    // A blank destination gets the generic message, so no empty target is shown.
                    val destination = request.value
                    setAccountSecurityMessage(
                        if (destination.isBlank()) {
                            uiText("注销验证码已发送。", "Deletion verification code sent.")
                        } else {
                            uiText(
                                "注销验证码已发送到 $destination。",
                                "Deletion verification code sent to $destination.",
                            )
                        },
                    )
                }
                .onFailure { exception ->
                    val wait = verificationThrottleSeconds(exception)
                    // When verificationThrottleSeconds reports a positive wait, the same countdown
                    // key is started with it, so the resend timer also covers a throttled request.
                    if (wait > 0) {
                        startVerificationCountdown("account_delete_code", wait)
                    }
                    setAccountSecurityMessage(
                        accountSecurityErrorMessage(
                            exception,
                            uiText("发送注销验证码失败。", "Could not send the deletion code."),
                        ),
                    )
                }
            // Reached after either branch, because runCatching turns the request's exception into
            // a failure result instead of letting it escape the coroutine.
            setAccountSecurityBusy(false)
        }
    }

    fun requestAccountDeletion(
        currentPassword: String = "",
        verificationCode: String = "",
    ) {
        val code = verificationCode.trim()
        // A code, if given, must be exactly six digits after trimming; for example " 123456 "
        // passes, while "12345" or "12a456" is rejected before any request.
        if (code.isNotBlank() && !code.matches(Regex("^\\d{6}$"))) {
            setAccountSecurityMessage(uiText("请输入 6 位注销验证码。", "Enter the 6-digit deletion code."))
            return
        }
        // At least one credential is required; when both are present, both are passed to the
        // client.
        if (code.isBlank() && currentPassword.isBlank()) {
            setAccountSecurityMessage(
                uiText(
                    "请输入当前密码或使用短信验证码确认注销。",
                    "Enter the current password, or confirm with an SMS code.",
                ),
            )
            return
        }
        setAccountSecurityBusy(true)
        viewModelScope.launch {
            runCatching {
                runtimeClient.requestAccountDeletion(
                    runtimeBaseUrl,
                    currentAccount(),
                    currentPassword,
                    code,
                )
            }
                .onSuccess { status ->
                    setAccountSecurityStatus(status)
                    // The save status is written after logoutAccount, so the pending-deletion
                    // notice is the last message set on success.
                    logoutAccount()
                    setAccountSaveStatus(
                        uiText(
                            "账号已进入 7 天待注销期，期间可通过账号支持撤销。",
                            "The account is pending deletion for 7 days and can be restored during that period.",
                        ),
                    )
                }
                .onFailure { exception ->
                    setAccountSecurityMessage(
                        accountSecurityErrorMessage(
                            exception,
                            uiText("注销申请失败。", "Could not request account deletion."),
                        ),
                    )
                }
            setAccountSecurityBusy(false)
        }
    }

    fun refreshProfileEntitlement() {
        // The refresh is skipped without clearing the current entitlement while minor protection
        // or the privacy lock is on, or required legal terms are not accepted.
        if (isMinorProtectionActive() || privacyLocked || !hasAcceptedRequiredLegal()) return
        if (isGuestMode() || accountAccessToken.isBlank()) {
            // Without a signed-in account, the entitlement is cleared to null at once.
            setProfileEntitlement(null)
            return
        }
        // A call made while a previous fetch is still active is dropped, not queued.
        if (profileEntitlementJob?.isActive == true) return
        // Generation, identity and base URL are captured now so the result can be checked against
        // them when it returns.
        val generation = accountDataGeneration
        val identity = currentAccount()
        val baseUrl = runtimeBaseUrl
        profileEntitlementJob = viewModelScope.launch {
            try {
                val entitlement = runtimeClient.profileEntitlement(baseUrl, identity)
                if (canApplyProfileEntitlement(generation, identity, baseUrl)) {
                    setProfileEntitlement(entitlement)
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so viewModelScope can finish cancelling the coroutine;
                // any other exception clears the entitlement only if the context still matches.
                throw e
            } catch (_: Exception) {
                if (canApplyProfileEntitlement(generation, identity, baseUrl)) {
                    setProfileEntitlement(null)
                }
            }
        }
    }

    // A result is applied only while the account context it was requested for is still current.
    private fun canApplyProfileEntitlement(
        generation: Long,
        identity: AccountIdentity,
        baseUrl: String,
    ): Boolean =
        generation == accountDataGeneration &&
            identity == currentAccount() &&
            baseUrl == runtimeBaseUrl &&
            !privacyLocked &&
            !isMinorProtectionActive()

    fun refreshSharingAuthorizedCount() {
        if (privacyLocked || isMinorProtectionActive() || !hasAcceptedRequiredLegal()) return
        if (isGuestMode() || accountAccessToken.isBlank()) {
            setSharingAuthorizedCount(null)
            return
        }
        if (sharingCountJob?.isActive == true) return
        val identity = currentAccount()
        val baseUrl = runtimeBaseUrl
        val generation = accountDataGeneration
        // The pre-increment gives this request its own sequence number; for example, if the field
        // was 4, this request carries 5 and applies only while the field is still 5.
        val sequence = ++sharingCountRequestVersion
        sharingCountJob = viewModelScope.launch {
            try {
                // Counts distinct active facts: entries with any other status are dropped and
                // repeated ids count once, so two active facts sharing one id give 1.
                val count = runtimeClient.memoryFacts(
                    baseUrl,
                    identity,
                    true,
                )
                    .filter { it.status == "active" }
                    .distinctBy { it.id }
                    .size
                if (canApplySharingCount(sequence, generation, identity, baseUrl)) {
                    setSharingAuthorizedCount(count)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // A failed request publishes null instead of a count, again only when every
                // context check passes.
                if (canApplySharingCount(sequence, generation, identity, baseUrl)) {
                    setSharingAuthorizedCount(null)
                }
            }
        }
    }

    // Only the latest request may publish its count, and only for the unchanged account context.
    private fun canApplySharingCount(
        sequence: Long,
        generation: Long,
        identity: AccountIdentity,
        baseUrl: String,
    ): Boolean =
        sequence == sharingCountRequestVersion &&
            generation == accountDataGeneration &&
            identity == currentAccount() &&
            baseUrl == runtimeBaseUrl &&
            !privacyLocked &&
            !isMinorProtectionActive()
}
