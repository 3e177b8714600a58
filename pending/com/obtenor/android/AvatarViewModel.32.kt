/*
 * Turns outgoing chat text into location-aware text and mirrors reminders, goals and proactive
 * events into local notifications. Before a message is sent, readDeviceContextForMessage uses
 * keyword tests to decide whether location matters. If it does, requestFreshCoarseLocationForSend
 * waits up to four seconds for a current fix and otherwise falls back to the newest cached one.
 * resolveOutboundMessage then adds a place label or coordinates to the text. Permission is checked
 * at every entry point, and results land in shared view-model state such as deviceContext and
 * notificationStatus.
 */
package com.obtenor.android

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

class AvatarViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The application context is used for system services, permission checks, the geocoder and
     * notifications, so the view model never holds an activity.
     */
    private val appContext = application.applicationContext

    // Refreshes the coarse location before sending only when the message needs it and names no place itself.
    private suspend fun readDeviceContextForMessage(text: String): DeviceContext {
        // The plain context is read first so that every early exit can return it unchanged.
        val context = readDeviceContext()
        // The slow location request is skipped when the text needs no location, already names a
        // place, or neither location permission is granted.
        if (!requiresLocationContext(text) || containsExplicitLocation(text) || !hasLocationPermission()) {
            return context
        }
        val freshLocation = requestFreshCoarseLocationForSend()
        // When the fresh request yields null, the coarse location from the first read is reused,
        // so a location already known is not lost.
        return readDeviceContext(freshLocation ?: context.coarseLocation)
    }

    private fun hasLocationPermission(): Boolean {
        val coarseGranted = ContextCompat.checkSelfPermission(
            appContext,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
        val fineGranted = ContextCompat.checkSelfPermission(
            appContext,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
        // Either grant is enough for the coarse lookups done here.
        return coarseGranted || fineGranted
    }

    /**
     * Returns the newest last-known fix across all three providers, reduced to coarse form. It
     * returns null when legalRequiredAccepted is false, permission is missing, there is no
     * location service, or no provider has a cached fix.
     */
    private fun readCoarseLocation(): CoarseLocation? {
        if (!legalRequiredAccepted) return null

        val hasPermission = hasLocationPermission()
        if (!hasPermission) return null

        val manager = appContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        // runCatching per provider skips any provider that throws instead of aborting the lookup.
        // maxByOrNull on time picks the most recent fix, so a network fix at time 1000 wins over a
        // GPS fix at 900.
        @Suppress("MissingPermission")
        return listOf(
            LocationManager.NETWORK_PROVIDER,
            LocationManager.GPS_PROVIDER,
            LocationManager.PASSIVE_PROVIDER,
        )
            .mapNotNull { provider -> runCatching { manager.getLastKnownLocation(provider) }.getOrNull() }
            .maxByOrNull { location -> location.time }
            ?.toCoarseLocation()
    }

    /**
     * This refresh is fire-and-forget: the callback later writes deviceContext on the main
     * executor and nothing waits for it. getCurrentLocation needs API level R, so older devices
     * return at once.
     */
    private fun requestFreshCoarseLocation() {
        if (!hasLocationPermission() || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        val manager = appContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
        // Picks the first enabled provider in the order network, GPS, passive; a provider whose
        // enabled check throws counts as disabled.
        val provider = listOf(
            LocationManager.NETWORK_PROVIDER,
            LocationManager.GPS_PROVIDER,
            LocationManager.PASSIVE_PROVIDER,
        ).firstOrNull { name -> runCatching { manager.isProviderEnabled(name) }.getOrDefault(false) } ?: return

        // Any exception thrown by the platform call is swallowed, leaving deviceContext as it was.
        runCatching {
            @Suppress("MissingPermission")
            manager.getCurrentLocation(provider, CancellationSignal(), appContext.mainExecutor) { location ->
                if (location != null) {
                    deviceContext = readDeviceContext(location.toCoarseLocation())
                }
            }
        }
    }

    private suspend fun requestFreshCoarseLocationForSend(): CoarseLocation? {
        if (!hasLocationPermission()) return null
        // The cached fix is read first so that every early exit and the timeout have a fallback.
        val cached = readCoarseLocation()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return cached
        val manager = appContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return cached
        val provider = listOf(
            LocationManager.NETWORK_PROVIDER,
            LocationManager.GPS_PROVIDER,
            LocationManager.PASSIVE_PROVIDER,
        ).firstOrNull { name -> runCatching { manager.isProviderEnabled(name) }.getOrDefault(false) } ?: return cached

        // Wait briefly for a fresh fix; fall back to the last known location.
        val fresh = withTimeoutOrNull(4_000) {
            // Bridges the callback-based platform request into a suspending call that the 4000 ms
            // timeout can cancel.
            suspendCancellableCoroutine<CoarseLocation?> { continuation ->
                val cancellationSignal = CancellationSignal()
                // When the timeout cancels the coroutine, the platform request is cancelled too.
                continuation.invokeOnCancellation { cancellationSignal.cancel() }
                runCatching {
                    @Suppress("MissingPermission")
                    manager.getCurrentLocation(provider, cancellationSignal, appContext.mainExecutor) { location ->
                        if (continuation.isActive) {
                            // A null platform location resumes with null, which falls back to the
                            // cached fix below.
                            continuation.resume(location?.toCoarseLocation())
                        }
                    }
                }.onFailure {
                    // If the request throws synchronously, the coroutine resumes with null at once
                    // instead of waiting out the timeout.
                    if (continuation.isActive) {
                        continuation.resume(null)
                    }
                }
            }
        }
        // fresh is null either after a timeout or after a null or failed fix; in both cases the
        // cached fix is used.
        return fresh ?: cached
    }

    /**
     * The rules run in order and the first match wins. A non-blank place label takes precedence
     * over raw coordinates, and text that names a place is returned unchanged. For example, the
     * label Springfield with "weather tomorrow" becomes "Springfieldweather tomorrow", prefixed
     * with no separator.
     */
    private fun resolveOutboundMessage(text: String, context: DeviceContext): String {
        val hasExplicitLocation = containsExplicitLocation(text)
        // A blank label counts as absent, so such text falls through to the coordinate branches.
        val locationText = context.coarseLocationLabel?.takeIf { it.isNotBlank() }

        if (locationText != null && isWeatherQuestion(text) && !hasExplicitLocation) {
            return "$locationText$text"
        }

        if (locationText != null && isLocalInfoQuestion(text) && !hasExplicitLocation) {
            return uiText(
                "$locationText 附近：$text",
                "Near $locationText: $text",
            )
        }

        val coarseLocation = context.coarseLocation
        // Reached only when there is no usable label but coordinates exist; weather text asks
        // about the current location without putting coordinates in it.
        if (isWeatherQuestion(text) && coarseLocation != null && !hasExplicitLocation) {
            return uiText(
                "$text. Please answer for the weather near my current location.",
                "$text. Please answer for the weather near my current location.",
            )
        }

        // When there are neither a label nor coordinates, local questions are sent exactly as
        // written.
        if (isLocalInfoQuestion(text) && !hasExplicitLocation) {
            return if (coarseLocation != null) {
                uiText(
                    "$text. My approximate location is latitude ${coarseLocation.latitude}, longitude ${coarseLocation.longitude}; answer using nearby local information.",
                    "$text. My approximate location is latitude ${coarseLocation.latitude}, longitude ${coarseLocation.longitude}; answer using nearby local information.",
                )
            } else {
                text
            }
        }

        return text
    }

    /**
     * Matching is plain substring search, so an English keyword counts even inside a longer word,
     * as "rain" does in "rainy".
     */
    private fun isWeatherQuestion(text: String): Boolean {
        return text.contains("天气") ||
            text.contains("下雨") ||
            text.contains("气温") ||
            text.contains("冷不冷") ||
            text.contains("热不热") ||
            text.contains("weather", ignoreCase = true) ||
            text.contains("rain", ignoreCase = true) ||
            text.contains("temperature", ignoreCase = true)
    }

    /**
     * A bare "where" is enough to mark text as a local question.
     */
    private fun isLocalInfoQuestion(text: String): Boolean {
        return text.contains("周边") ||
            text.contains("附近") ||
            text.contains("当地") ||
            text.contains("本地") ||
            text.contains("nearby", ignoreCase = true) ||
            text.contains("where", ignoreCase = true) ||
            text.contains("去哪") ||
            text.contains("nearby", ignoreCase = true) ||
            text.contains("local", ignoreCase = true) ||
            isLocalDiningRecommendation(text)
    }

    private fun isLocalDiningRecommendation(text: String): Boolean {
        val diningKeyword = Regex(
            "(?:海鲜|吃饭|聚餐|餐厅|饭店|餐馆|菜馆|火锅|烧烤|咖啡|下午茶|夜宵|早餐|午餐|晚餐|酒吧|restaurant|cafe|coffee|bar|seafood|dining)",
            RegexOption.IGNORE_CASE,
        )
        val localRecommendIntent = Regex(
            "(?:附近|周边|本地|当地|去哪(?:儿)?吃|哪里吃|哪家|门店|请吃|请客|聚餐|宴请|有什么推荐|推荐(?:一家|几家|店|餐厅|饭店|餐馆)?|nearby|near me|where (?:can|should) (?:we|i) eat|restaurant recommendation|recommend (?:a )?(?:restaurant|cafe|bar))",
            RegexOption.IGNORE_CASE,
        )
        return diningKeyword.containsMatchIn(text) && localRecommendIntent.containsMatchIn(text)
    }

    private fun requiresLocationContext(text: String): Boolean {
        return isWeatherQuestion(text) || isLocalInfoQuestion(text)
    }

    /**
     * This is the public check a caller can run before sending. It is true only when the text
     * would use location, names no place, and neither location permission is granted.
     */
    fun shouldRequestLocationPermission(text: String): Boolean {
        return requiresLocationContext(text) && !containsExplicitLocation(text) && !hasLocationPermission()
    }

    /**
     * Matches two or more CJK characters followed by an administrative suffix or a listed city
     * name. Latin-script place names are never detected, so English text always counts as naming
     * no place.
     */
    private fun containsExplicitLocation(text: String): Boolean {
        return Regex(
            "[\\u4e00-\\u9fa5]{2,}(市|区|县|镇|省|上海|北京|深圳|广州|杭州|苏州|南京|成都|重庆|武汉|西安|天津|青岛|厦门|长沙|郑州|宁波|合肥|福州|昆明|沈阳|大连)",
        ).containsMatchIn(text)
    }

    /**
     * Takes the first geocoder address and prefers locality, then sub-admin area, then admin area,
     * skipping blank values. Any exception yields null.
     */
    private fun resolveCoarseLocationLabel(location: CoarseLocation): String? {
        return runCatching {
            val address = Geocoder(appContext, Locale.getDefault())
                .getFromLocation(location.latitude, location.longitude, 1)
                ?.firstOrNull()
            listOfNotNull(address?.locality, address?.subAdminArea, address?.adminArea)
                .firstOrNull { it.isNotBlank() }
        }.getOrNull()
    }

    /**
     * Reminders already due are shown immediately and the rest are scheduled. If showing a due
     * reminder fails, it falls through to scheduling. The status message reports both counts.
     */
    private fun scheduleLocalReminderMirror(reminders: List<ReminderItem>) {
        if (!canPostNotifications(appContext)) {
            notificationStatus = uiText(
                "System notifications are off, so reminder banners will not appear. Open notification banner settings.",
                "System notifications are off, so reminder banners will not appear. Open notification banner settings.",
            )
            return
        }
        var scheduledCount = 0
        var deliveredCount = 0
        reminders
            .filter { reminder -> isLocallySchedulableReminder(reminder) }
            .forEach { reminder ->
                if (isDueForLocalCatchUp(reminder) && showReminderNotificationNow(appContext, reminder)) {
                    deliveredCount += 1
                } else if (scheduleReminderNotification(appContext, reminder)) {
                    scheduledCount += 1
                }
            }
        notificationStatus = if (scheduledCount > 0 || deliveredCount > 0) {
            uiText(
                "Registered $scheduledCount future reminder(s); delivered $deliveredCount due reminder(s).",
                "Registered $scheduledCount future reminder(s); delivered $deliveredCount due reminder(s).",
            )
        } else {
            uiText("No future reminders are available to register.", "No future reminders are available to register.")
        }
    }

    /**
     * There are two passes. First, events that may not notify, plus goal check-in and stagnation
     * events in every case, are appended to chat once each; this happens even when notifications
     * are off. Second, events allowed to notify are posted.
     */
    private fun showProactiveEventNotifications(events: List<ProactiveNotificationEvent>) {
        if (proactivePausedLocal) return
        events
            .filter { event -> !event.notificationAllowed || event.kind in setOf("goal_checkin", "goal_stagnation") }
            .forEach { event ->
                if (!hasProactiveChatMessageAppended(appContext, event)) {
                    appendChatMessage("assistant", event.note)
                    // The event is marked only after its message is appended, and the marker check
                    // above keeps a repeated event from being appended twice.
                    markProactiveChatMessageAppended(appContext, event)
                }
            }
        if (!canPostNotifications(appContext)) return
        var deliveredCount = 0
        events
            .filter { event -> event.notificationAllowed }
            .forEach { event ->
                if (showProactiveNotificationNow(appContext, event)) {
                    deliveredCount += 1
                }
            }
        // The status is replaced only when something was delivered, so an earlier status otherwise
        // stays visible.
        if (deliveredCount > 0) {
            notificationStatus = uiText(
                "Delivered $deliveredCount proactive reminder(s).",
                "Delivered $deliveredCount proactive reminder(s).",
            )
        }
    }

    /**
     * When notifications are off or nothing is scheduled, notificationStatus keeps its previous
     * value.
     */
    private fun scheduleLocalGoalCheckinMirror(goals: List<GoalItem>) {
        if (!canPostNotifications(appContext)) return
        var scheduledCount = 0
        goals.forEach { goal ->
            if (scheduleGoalCheckinNotification(appContext, goal)) {
                scheduledCount += 1
            }
        }
        if (scheduledCount > 0) {
            notificationStatus = uiText(
                "Registered $scheduledCount goal follow-up reminder(s).",
                "Registered $scheduledCount goal follow-up reminder(s).",
            )
        }
    }

    fun checkAppUpdateIfDue() {
        return
    }

}
