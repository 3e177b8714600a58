/*
 * Robolectric tests for reminders, from the 目标 tab's list through AlarmManager alarms and posted
 * notifications to the ReminderBackgroundSyncWorker. start signs in and grants POST_NOTIFICATIONS,
 * so posting works unless a test denies it. Reminders are added to the stub under the state lock,
 * with due times relative to Instant.now(). Alarms and notifications are read from Robolectric
 * shadows on every access, so each assertion sees the current state. runWorker runs the worker
 * directly, outside WorkManager. Background sync consent lives in a per-user string set in
 * preferences, and the worker's behaviour depends on it.
 */
package com.obtenor.android

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.obtenor.stub.ReminderRecord
import com.obtenor.stub.RuntimeStub
import com.obtenor.stub.StubUser
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReminderNotificationTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * A getter over the shared test context.
     */
    private val context get() = TestDevice.context
    private lateinit var stub: RuntimeStub
    private lateinit var account: RuntimeStub.Account
    private lateinit var user: StubUser
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun start() {
        stub = AppHost.prepare(context)
        account = TestDevice.signIn(stub)
        user = stub.state.user(account.userId, account.memoryScope)!!
        // Granted up front; the device-section test denies it again to check the refusal path.
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun stop() {
        scenario?.close()
        stub.close()
    }

    /**
     * A negative dueIn gives a reminder that is already past due. The status is "scheduled", and
     * the last field takes the stub's clock.
     */
    private fun seedReminder(title: String, dueIn: Duration): ReminderRecord = synchronized(stub.state) {
        ReminderRecord(stub.state.nextId("reminder"), title, null, Instant.now().plus(dueIn), "scheduled", stub.state.now())
            .also { user.reminders += it }
    }

    private val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java))
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
    /**
     * EXTRA_TITLE is read per notification; Kotlin's toString on a null CharSequence gives "null".
     */
    private fun notificationTitles() = notifications.map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() }

    private fun model(): AvatarViewModel {
        lateinit var model: AvatarViewModel
        scenario!!.onActivity { model = ViewModelProvider(it)[AvatarViewModel::class.java] }
        return model
    }

    /**
     * Idles the main looper on every poll, so replies from the stub reach the view model while the
     * wait runs.
     */
    private fun waitFor(condition: () -> Boolean) =
        compose.waitUntil(timeoutMillis = 10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /**
     * Consents only for this account's user id.
     */
    private fun consentToBackgroundSync() =
        TestDevice.prefs.edit().putStringSet("background_sync_enabled_users", setOf(account.userId)).commit()

    /**
     * doWork is called directly under runBlocking, so its Result comes back without WorkManager's
     * queue or constraints.
     */
    private fun runWorker(): ListenableWorker.Result =
        runBlocking { TestListenableWorkerBuilder<ReminderBackgroundSyncWorker>(context).build().doWork() }

    @Test
    fun remindersAreListedAlarmedNotifiedWhenDueAndHiddenBySwipe() {
        val call = seedReminder("Call mom", Duration.ofHours(1))
        seedReminder("Water plants", Duration.ofHours(2))
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("目标").performClick()
        // Once the list has loaded, each of the two reminders has one alarm set.
        waitFor { model().reminders.size == 2 }
        assertEquals(2, alarms.scheduledAlarms.size)
        // The first alarm comes due: its notification opens the app, which records the tap.
        alarms.fireAlarm(alarms.scheduledAlarms.first { it.triggerAtTime == call.dueAt!!.toEpochMilli() })
        // Idling lets the fired alarm's receiver post its notification before the titles are read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Call mom"), notificationTitles())
        // The notification's verification record stores the trigger time, which matches the
        // reminder's due time.
        assertEquals(call.dueAt, Instant.parse(readReminderNotificationVerification(context)!!.triggerAt))
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Water plants"))
        // Swiping the row left reveals its Delete action; the last Delete node is the one on that
        // row.
        compose.onNodeWithText("Water plants").performTouchInput { swipeLeft(startX = 200f, endX = -40f) }
        compose.onAllNodesWithText("Delete").onLast().performClick()
        waitFor { compose.onAllNodes(hasText("Water plants")).fetchSemanticsNodes().isEmpty() }
        // Only the later reminder's alarm was cancelled, so no alarm past "Call mom" remains.
        assertTrue(alarms.scheduledAlarms.none { it.triggerAtTime > call.dueAt!!.toEpochMilli() })
        scenario!!.close()
        // Relaunching from the notification's saved content intent stands for a tap on it. The
        // verification record then gets the reminder id and a click time.
        scenario = ActivityScenario.launch(shadowOf(notifications.single().contentIntent).savedIntent)
        assertEquals(call.id, readReminderNotificationVerification(context)?.recordId)
        assertTrue(readReminderNotificationVerification(context)?.clickedAt != null)
    }

    @Test
    fun turningBackgroundSyncOnSchedulesPeriodicAndOneOffWorkThatNotifies() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Waits for the first overview load to finish, so the reminder seeded next is not part of
        // it.
        waitFor { !model().isRefreshingOverview }
        seedReminder("Take medicine", Duration.ofMinutes(-10))
        model().toggleBackgroundSync()
        val work = WorkManager.getInstance(context)
        // The toggle enqueues a periodic opt-in job under this unique name.
        assertEquals(WorkInfo.State.ENQUEUED, work.getWorkInfosForUniqueWork("avatar-background-sync-opt-in").get().single().state)
        val now = work.getWorkInfosForUniqueWork("avatar-reminder-background-sync-now").get().single()
        // The one-off job runs only once the test driver marks its constraints met. Its run then
        // posts the overdue reminder.
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(now.id)
        waitFor { "Take medicine" in notificationTitles() }
    }

    /** Taps [text] on the account tab's list, scrolling to it first. */
    private fun tap(text: String) {
        // The account tab is a lazy list, so the item is scrolled into composition before it is
        // clicked.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text))
        compose.onNodeWithText(text).performClick()
    }

    @Test
    fun theDeviceSectionsTestReminderPostsOnlyWhileNotificationsAreAllowed() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("我的").performClick()
        tap("Device & Permissions")
        // The permission is denied after the section opens, so the test button has to check it at
        // tap time.
        shadowOf(context as Application).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        tap("Send test reminder")
        waitFor { compose.onAllNodes(hasText("System notifications are off", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // Nothing is posted while denied; once the permission is granted again, exactly the test
        // reminder appears.
        assertTrue(notifications.isEmpty())
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        tap("Send test reminder")
        waitFor { notificationTitles() == listOf("Avatar test reminder") }
        assertTrue(model().notificationStatus.startsWith("Test reminder sent"))
    }

    @Test
    fun backgroundSyncShowsRemindersDueWithinADayAndSchedulesFutureOnes() {
        consentToBackgroundSync()
        user.proactive.quietHoursEnd = user.proactive.quietHoursStart // proactive events may notify
        // 10 minutes overdue, 2 days overdue and 3 hours ahead. Only the first falls in the day
        // window shown now, and only the last gets an alarm.
        seedReminder("Just due", Duration.ofMinutes(-10))
        seedReminder("Long past", Duration.ofDays(-2))
        val later = seedReminder("Later", Duration.ofHours(3))
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertEquals(listOf("Just due"), notificationTitles())
        // The only alarm left is the future reminder's, set exactly at its due time.
        assertEquals(listOf(later.dueAt!!.toEpochMilli()), alarms.scheduledAlarms.map { it.triggerAtTime })
    }

    @Test
    fun backgroundSyncWithoutTheUsersConsentFetchesNothing() {
        seedReminder("Just due", Duration.ofMinutes(-10))
        // Without consent the worker still returns success but never asks the stub for reminders.
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertFalse(stub.requestLog.any { it.startsWith("GET /reminders") })
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun aRejectedTokenSignsOutAndCancelsTheOptInSync() {
        consentToBackgroundSync()
        scheduleOptInBackgroundSync(context)
        // A token the stub rejects, so the worker's first request is refused.
        AccountAccessTokenVault.write(context, "expired-token")
        // The worker reports success even when the token is refused.
        assertEquals(ListenableWorker.Result.success(), runWorker())
        // The rejection resets the account to guest mode with the default user id, clears the
        // stored token and cancels the opt-in job.
        assertEquals(AccountMode.Guest.key, TestDevice.prefs.getString("account_mode", null))
        assertEquals("android-mvp-user", TestDevice.prefs.getString("account_user_id", null))
        assertTrue(AccountAccessTokenVault.read(context).isBlank())
        val optIn = WorkManager.getInstance(context).getWorkInfosForUniqueWork("avatar-background-sync-opt-in").get().single()
        assertEquals(WorkInfo.State.CANCELLED, optIn.state)
    }
}
