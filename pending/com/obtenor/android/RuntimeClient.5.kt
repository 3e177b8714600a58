/*
 * Wraps the runtime service's HTTP endpoints for one account as suspending calls. Each call
 * switches to the IO dispatcher and then either builds a GET itself with requestJson and
 * scopedPath and maps the JSON reply, or hands off to a top-level request helper. Those helpers
 * receive this client and the base URL. No state is kept between calls: the base URL and account
 * are passed in every time, so calls can be made in any order.
 */
package com.obtenor.android

import java.time.ZoneId
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

// Suspending calls that fetch and change interest cards, memory imports, memory reviews,
// conversation sessions and proactive settings, each running its request on the IO dispatcher.
internal class RuntimeClient {

  /**
   * Fetches the account's current interest cards with a GET on the scoped path and turns the JSON
   * into a schedule result with toInterestCardScheduleResult.
   */
  suspend fun currentInterestCards(
    baseUrl: String,
    account: AccountIdentity,
  ): InterestCardScheduleResult {
    // requestJson is a blocking call, so it runs on the IO dispatcher, and the caller's coroutine
    // only suspends until the result comes back.
    return withContext(Dispatchers.IO) {
      toInterestCardScheduleResult(
        requestJson(
          method = "GET",
          baseUrl = baseUrl,
          path = scopedPath("/interest-cards/current", account),
          accessToken = account.accessToken,
        ),
      )
    }
  }

  suspend fun listInterestBookmarks(
    baseUrl: String,
    account: AccountIdentity,
  ): InterestBookmarksResult {
    return withContext(Dispatchers.IO) {
      val response = requestJson(
        method = "GET",
        baseUrl = baseUrl,
        path = scopedPath("/interest-bookmarks", account),
        accessToken = account.accessToken,
      )
      // ok falls back to false when the reply omits it, and items is read with optJSONArray, so it
      // may be null when it reaches toInterestBookmarkItems.
      InterestBookmarksResult(
        ok = response.optBoolean("ok", false),
        items = response.optJSONArray("items").toInterestBookmarkItems(),
      )
    }
  }

  suspend fun deleteInterestBookmark(
    baseUrl: String,
    account: AccountIdentity,
    card: InterestCardUi,
  ): Boolean {
    return withContext(Dispatchers.IO) {
      // Inside withContext, plain this is the CoroutineScope, so the qualified this@RuntimeClient
      // is needed to pass the client itself to the helper.
      deleteInterestBookmarkRequest(
        account = account,
        card = card,
        runtimeClient = this@RuntimeClient,
        baseUrl = baseUrl,
      )
    }
  }

  /**
   * retentionDays defaults to 1 and is passed on unchanged, with no range check here.
   */
  suspend fun scheduleInterestCards(
    baseUrl: String,
    account: AccountIdentity,
    retentionDays: Int = 1,
  ): InterestCardScheduleResult {
    return withContext(Dispatchers.IO) {
      scheduleInterestCardsRequest(
        account = account,
        retentionDays = retentionDays,
        runtimeClient = this@RuntimeClient,
        baseUrl = baseUrl,
      )
    }
  }

  suspend fun actOnInterestCard(
    baseUrl: String,
    account: AccountIdentity,
    recordId: String,
    card: InterestCardUi,
    action: String,
  ): InterestCardActionResult {
    return withContext(Dispatchers.IO) {
      actOnInterestCardRequest(
        account = account,
        recordId = recordId,
        card = card,
        action = action,
        runtimeClient = this@RuntimeClient,
        baseUrl = baseUrl,
      )
    }
  }

  /**
   * Asks the helper to expand one card and returns its expansion result as is.
   */
  suspend fun expandInterestCard(
    baseUrl: String,
    account: AccountIdentity,
    card: InterestCardUi,
  ): InterestCardExpansionResult {
    return withContext(Dispatchers.IO) {
      expandInterestCardRequest(
        account = account,
        card = card,
        runtimeClient = this@RuntimeClient,
        baseUrl = baseUrl,
      )
    }
  }

  /**
   * Builds a summary of memory imports from one GET. The review fields are filled only while a
   * pending review has usable draft values.
   */
  suspend fun memoryOverview(
    baseUrl: String,
    account: AccountIdentity,
  ): MemoryOverview {
    return withContext(Dispatchers.IO) {
      val response = requestJson(
        method = "GET",
        baseUrl = baseUrl,
        path = scopedPath("/memory-imports", account),
        accessToken = account.accessToken,
      )
      val pending = response.optJSONObject("pending_profile_review")
      val draft = pending?.optJSONObject("review_draft")
      // Joins user_model values before project_model values, drops blank strings and removes
      // repeats while keeping the first one. For example, ["a", " "] and ["a", "b"] give ["a",
      // "b"].
      val pendingUserModel = listOf("user_model", "project_model")
        .flatMap { key -> draft?.optJSONArray(key).toReviewValues() }
        .filter(String::isNotBlank)
        .distinct()
      // A pending review only counts when its draft yields review values.
      val activePending = pending?.takeIf { pendingUserModel.isNotEmpty() }
      MemoryOverview(
        scope = response.optStringOrNull("scope"),
        memoryItemCount = response.optJSONArray("items")?.length() ?: 0,
        activePendingJobId = activePending?.optStringOrNull("job_id"),
        activePendingSourceName = activePending?.optStringOrNull("source_name"),
        activePendingSummary = activePending?.optStringOrNull("summary"),
        pendingUserModel = pendingUserModel,
        pendingOpenQuestions = if (activePending != null) {
          draft?.optJSONArray("open_questions").toQuestionValues()
        } else {
          emptyList()
        },
        recentImports = (response.optJSONArray("items") ?: JSONArray()).let { items ->
          buildList {
            for (index in 0 until items.length()) {
              val item = items.optJSONObject(index) ?: continue
              val jobId = item.optStringOrNull("job_id") ?: continue
              add(
                MemoryImportRecord(
                  jobId = jobId,
                  sourceName = item.optStringOrNull("source_name").orEmpty(),
                  status = item.optStringOrNull("status"),
                  updatedAt = item.optStringOrNull("created_at"),
                ),
              )
            }
          }
        },
      )
    }
  }

  /**
   * Returns the review candidates parsed from the reply's items array.
   */
  suspend fun memoryReviews(
    baseUrl: String,
    account: AccountIdentity,
  ): List<MemoryReviewCandidate> {
    return withContext(Dispatchers.IO) {
      val response = requestJson(
        method = "GET",
        baseUrl = baseUrl,
        path = scopedPath("/memory-reviews", account),
        accessToken = account.accessToken,
      )
      response.optJSONArray("items").toMemoryReviewCandidates()
    }
  }

  /**
   * Hands the chosen text and its source message to the helper, which creates a memory review from
   * them.
   */
  suspend fun createMemoryReviewFromSelection(
    baseUrl: String,
    account: AccountIdentity,
    sourceMessage: ChatMessage,
    selectedText: String,
  ): MemoryImportResult {
    return withContext(Dispatchers.IO) {
      createMemoryReviewFromSelectionRequest(
        sourceMessage = sourceMessage,
        selectedText = selectedText,
        account = account,
        runtimeClient = this@RuntimeClient,
        baseUrl = baseUrl,
      )
    }
  }

  suspend fun conversationSessions(
    baseUrl: String,
    account: AccountIdentity,
    limit: Int = 10,
  ): List<RemoteChatSession> {
    return withContext(Dispatchers.IO) {
      // limit is clamped to 1..50, so 0 becomes 1 and 100 becomes 50. It is joined with an
      // ampersand, not a question mark, after the scoped path.
      val path = scopedPath("/conversation-sessions", account) + "&limit=${limit.coerceIn(1, 50)}"
      val response = requestJson(
        method = "GET",
        baseUrl = baseUrl,
        path = path,
        accessToken = account.accessToken,
      )
      response.optJSONArray("items").toRemoteChatSessions()
    }
  }

  suspend fun proactiveEvents(
    baseUrl: String,
    account: AccountIdentity,
    surface: String,
    locale: String = Locale.getDefault().toLanguageTag(),
  ): List<ProactiveNotificationEvent> {
    return withContext(Dispatchers.IO) {
      val path = scopedPath("/proactive/events", account)
      // The query always lists timezone, locale and surface in that order, each key and value
      // passed through encode. The timezone is the device's default zone id, and locale defaults
      // to the default Locale's language tag.
      val query = listOf(
        "timezone" to ZoneId.systemDefault().id,
        "locale" to locale,
        "surface" to surface,
      ).joinToString("&") { (key, value) -> "${encode(key)}=${encode(value)}" }
      val response = requestJson(
        method = "GET",
        baseUrl = baseUrl,
        path = "$path&$query",
        accessToken = account.accessToken,
      )
      response.optJSONArray("items").toProactiveNotificationEvents()
    }
  }

  suspend fun proactivePreferences(
    baseUrl: String,
    account: AccountIdentity,
  ): ProactivePreferences {
    return withContext(Dispatchers.IO) {
      // Only the preferences object of the reply is mapped. It may be null when the reply lacks
      // it, and it goes to toProactivePreferences either way.
      requestJson(
        method = "GET",
        baseUrl = baseUrl,
        path = scopedPath("/proactive-preferences", account),
        accessToken = account.accessToken,
      ).optJSONObject("preferences").toProactivePreferences()
    }
  }

  /**
   * Sends the full set of proactive settings in one call and returns the preferences the helper
   * reports back. Every field must be given, since none has a default.
   */
  suspend fun updateProactivePreferences(
    baseUrl: String,
    account: AccountIdentity,
    consent: String,
    gentleGreetingEnabled: Boolean,
    holidayGreetingsEnabled: Boolean,
    holidayGoalContextEnabled: Boolean,
    audienceTags: Set<String>,
    schoolCalendarRegion: String,
    cohortDateGreetingsEnabled: Boolean,
    personalDateGreetingsEnabled: Boolean,
    quietHoursStart: String,
    quietHoursEnd: String,
  ): ProactivePreferences {
    return withContext(Dispatchers.IO) {
      // Every argument is forwarded unchanged, so checks on consent values, quiet hour formats or
      // tags happen only in the helper or on the server.
      updateProactivePreferencesRequest(
        account = account,
        consent = consent,
        gentleGreetingEnabled = gentleGreetingEnabled,
        holidayGreetingsEnabled = holidayGreetingsEnabled,
        holidayGoalContextEnabled = holidayGoalContextEnabled,
        audienceTags = audienceTags,
        schoolCalendarRegion = schoolCalendarRegion,
        cohortDateGreetingsEnabled = cohortDateGreetingsEnabled,
        personalDateGreetingsEnabled = personalDateGreetingsEnabled,
        quietHoursStart = quietHoursStart,
        quietHoursEnd = quietHoursEnd,
        runtimeClient = this@RuntimeClient,
        baseUrl = baseUrl,
      )
    }
  }
}
