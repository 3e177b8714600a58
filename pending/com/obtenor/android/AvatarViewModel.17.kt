/*
 * Holds the Android view model's account session and avatar commerce state. Sign-in stores an
 * identity, logout swaps in fixed guest values, and both save to shared preferences and a token
 * vault. Both also cancel or schedule background sync work, and both reset account-scoped UI state
 * when the chat owner key changes. Avatar and commerce refreshes first rebind four shared
 * controllers to the current base URL and account. They then refresh only when the user is signed
 * in, unlocked, not under minor protection and has accepted the legal terms.
 */
package com.obtenor.android
import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.WorkManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
class AvatarViewModel(application: Application) : AndroidViewModel(application) {
    internal val prefs = appContext.getSharedPreferences("obtenor_android", Context.MODE_PRIVATE)
    /**
     * A SupervisorJob lets one failed send leave its siblings running, and cancelChildren on
     * sign-in stops in-flight sends while keeping the scope usable.
     */
    private val sendScope = CoroutineScope(SupervisorJob() + ioDispatcher)
    private val shared = AvatarSharedControllers(appContext)
    private val avatarCommerce = shared.avatarCommerce
    private val benefitCommerce = shared.benefitCommerce
    private val commerceHistory = shared.commerceHistory
    private val commerceReferral = shared.commerceReferral
    /**
     * A counter that saveCustomAvatar snapshots at launch and passes to its task alongside the
     * expected owner.
     */
    /**
     * Checks the error message for known server codes in order, and the first substring that
     * matches picks the user-facing text. Hourly and daily code limits share one text. For an
     * unmatched message the fallback and raw message are joined and trimmed: fallback "Failed."
     * with message "timeout" gives "Failed. timeout", and a null message gives just "Failed.".
     */
        sending = false
        selectedTab = AppTab.chat
    /**
     * Returns true only for an HTTP unauthorized error while signed in. The expired-session text
     * is set after logoutAccount, overwriting its "Signed out" status.
     */
    /**
     * Account, base URL, owner key, generation and preference key are all captured before launch,
     * so the task keeps them even if the account changes meanwhile.
     */
        if (isGuestMode || privacyLocked || isMinorProtectionActive) return
        viewModelScope.launch(block = saveCustomAvatarTask(account, sourceUri, cropScale, expectedGeneration, expectedOwner, preferenceKey))
    /**
     * A separate avatar path is stored for each owner key built from the base URL and user id.
     */
    /**
     * Guest mode binds every controller with a null account and shows no local avatar; a signed-in
     * user first has any legacy avatar migrated.
     */
        if (!isGuestMode && !privacyLocked && !isMinorProtectionActive && legalRequiredAccepted) avatarCommerce.refresh()
        if (!isGuestMode && !privacyLocked && !isMinorProtectionActive && legalRequiredAccepted) benefitCommerce.refresh()
        if (!isGuestMode && !privacyLocked && !isMinorProtectionActive && legalRequiredAccepted) commerceHistory.refresh()
        if (!isGuestMode && !privacyLocked && !isMinorProtectionActive && legalRequiredAccepted) commerceReferral.refresh()
    /**
     * A guest gets an identity built from guestId with an empty token. For a signed-in user, blank
     * fields are replaced by the fixed default ids and the token is passed through unchanged.
     */
}
