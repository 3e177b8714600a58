/*
 * Each method wraps one runtime server endpoint as a suspend call that moves to Dispatchers.IO and
 * then either calls requestJson directly or hands off to a matching helper ending in Request.
 * Account-bound calls build their path with scopedPath(..., account) and send account.accessToken.
 * Several calls add extra query parameters with a leading "&", so they depend on scopedPath
 * already returning a query string. The class keeps no state between calls. Errors from
 * requestJson reach the caller, except in conversationInteractionRequest, which turns an HTTP
 * error into a result.
 */
package com.obtenor.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/*
 * Suspend calls that talk to the runtime server for proactive settings, relationship memory,
 * conversation messages, memory facts and imports, navigation clicks, sync status, and account
 * login and registration. Each call runs its request on the IO dispatcher.
 */
internal class RuntimeClient {
  private companion object

  suspend fun updateProactivePaused(
    baseUrl: String,
    account: AccountIdentity,
    paused: Boolean,
  ): ProactivePreferences =
    withContext(Dispatchers.IO) {
      // The helper takes baseUrl last, so check the argument order when editing any of these
      // delegating calls.
      updateProactivePausedRequest(account, paused, baseUrl)
    }

  suspend fun relationshipMemoryBadge(baseUrl: String, account: AccountIdentity): RelationshipMemoryBadge =
    withContext(Dispatchers.IO) {
      val json =
        requestJson(
          method = "GET",
          baseUrl = baseUrl,
          path = scopedPath("/relationship-memory-badge", account),
          accessToken = account.accessToken,
        )
      // Each missing field falls back to disabled or zero, so an empty response object gives an
      // inactive badge with no counts instead of an error.
      RelationshipMemoryBadge(
        enabled = json.optBoolean("enabled", false),
        pendingCount = json.optInt("pending_count", 0),
        unreadCount = json.optInt("unread_count", 0),
      )
    }

  suspend fun updateRelationshipMemoryDiscovery(
    baseUrl: String,
    account: AccountIdentity,
    enabled: Boolean,
  ): Boolean =
    withContext(Dispatchers.IO) {
      updateRelationshipMemoryDiscoveryRequest(account, enabled, baseUrl)
    }

  suspend fun markRelationshipMemoryBadgeSeen(baseUrl: String, account: AccountIdentity): Boolean =
    withContext(Dispatchers.IO) {
      markRelationshipMemoryBadgeSeenRequest(account, baseUrl)
    }

  suspend fun conversationMessages(
    baseUrl: String,
    account: AccountIdentity,
    sessionId: String,
    limit: Int = 80,
  ): List<RemoteChatMessage> =
    withContext(Dispatchers.IO) {
      // The limit is clamped before it is appended, so 0 becomes 1 and 500 becomes 300. The
      // sessionId is encoded so characters such as "/" cannot change the path.
      val path =
        scopedPath("/conversation-sessions/${encode(sessionId)}/messages", account) +
          "&limit=${limit.coerceIn(1, 300)}"
      val json = requestJson(method = "GET", baseUrl = baseUrl, path = path, accessToken = account.accessToken)
      // If the "messages" key is missing, optJSONArray returns null and that null is passed to
      // toRemoteChatMessages.
      json.optJSONArray("messages").toRemoteChatMessages()
    }

  suspend fun backfillConversationMessages(
    baseUrl: String,
    account: AccountIdentity,
    sessionId: String,
    messages: List<ChatMessage>,
  ): Int =
    withContext(Dispatchers.IO) {
      backfillConversationMessagesRequest(messages, sessionId, account, baseUrl)
    }

  suspend fun memoryFacts(
    baseUrl: String,
    account: AccountIdentity,
    sharingAuthorized: Boolean = false,
  ): List<StableMemoryFact> =
    withContext(Dispatchers.IO) {
      // The view parameter is sent only when sharingAuthorized is true. With the default false,
      // the server's default view applies.
      val view = if (sharingAuthorized) "&view=sharing_authorized" else ""
      val json =
        requestJson(
          method = "GET",
          baseUrl = baseUrl,
          path = scopedPath("/memory-facts", account) + view,
          accessToken = account.accessToken,
        )
      // Facts are read from the "items" array, and a missing key passes null to the converter.
      json.optJSONArray("items").toStableMemoryFacts()
    }

  suspend fun recordNavigationClick(baseUrl: String, account: AccountIdentity, target: NavigationDestination) {
    withContext(Dispatchers.IO) {
      // The helper's result is discarded, so this call only reports failure by throwing.
      recordNavigationClickRequest(account, target, baseUrl)
    }
  }

  /**
   * The caller supplies the HTTP method and a full path, which is not passed through scopedPath.
   * The base URL and token come from owner, and the read timeout is extended to 90 seconds.
   */
  suspend fun conversationInteractionRequest(
    owner: ConversationInteractionContext,
    method: String,
    path: String,
    body: JSONObject,
  ): InteractionRequestResult =
    withContext(Dispatchers.IO) {
      try {
        // requestJson returns only the body, so every call that does not throw is recorded as
        // status 200, whatever code the server actually sent.
        InteractionRequestResult(
          statusCode = 200,
          body =
            requestJson(
              method = method,
              baseUrl = owner.baseUrl,
              path = path,
              body = body,
              accessToken = owner.account.accessToken,
              readTimeoutMillis = 90_000,
            ),
        )
      } catch (error: RuntimeHttpException) {
        // An HTTP failure keeps the server's status code. Its response text is parsed as JSON, and
        // an empty object is used if that fails, so callers always get a non-null body. Other
        // exception types still propagate.
        InteractionRequestResult(
          statusCode = error.statusCode,
          body = runCatching { JSONObject(error.responseText) }.getOrElse { JSONObject() },
        )
      }
    }

  suspend fun syncStatus(
    baseUrl: String,
    account: AccountIdentity,
    androidDeviceId: String,
    androidDeviceName: String,
  ): AccountSyncStatus =
    withContext(Dispatchers.IO) {
      val params =
        listOf(
          "device_id" to androidDeviceId,
          "device_name" to androidDeviceName,
          "platform" to "android",
        )
      // Every key and value is URL-encoded and joined, giving a suffix such as
      // "&device_id=abc&device_name=My%20Phone&platform=android".
      val path =
        scopedPath("/sync/status", account) + "&" +
          params.joinToString("&") { (key, value) -> "${encode(key)}=${encode(value)}" }
      val json =
        requestJson(
          method = "GET",
          baseUrl = baseUrl,
          path = path,
          accessToken = account.accessToken,
        )
      // optJSONObject and optJSONArray return null for absent keys, which the safe calls below
      // depend on.
      val sync = json.optJSONObject("sync")
      val currentUser = json.optJSONObject("current_user")
      val devices = json.optJSONArray("devices")
      // lastSyncAt takes the first non-null value from sync and then current_user, checking the
      // snake_case key before the camelCase one. deviceCount uses current_user.device_count when
      // that key exists, otherwise the length of the devices array, otherwise 0. For example, with
      // no current_user and three devices, the count is 3.
      AccountSyncStatus(
        lastSyncAt =
          sync?.optStringOrNull("last_sync_at")
            ?: sync?.optStringOrNull("lastSyncAt")
            ?: currentUser?.optStringOrNull("last_sync_at")
            ?: currentUser?.optStringOrNull("lastSyncAt"),
        deviceCount =
          currentUser
            ?.takeIf { it.has("device_count") }
            ?.optInt("device_count", devices?.length() ?: 0)
            ?: devices?.length()
            ?: 0,
      )
    }

  suspend fun importMemoryText(
    baseUrl: String,
    account: AccountIdentity,
    sourceName: String,
    text: String,
  ): MemoryImportResult =
    withContext(Dispatchers.IO) {
      importMemoryTextRequest(sourceName, account, text, baseUrl)
    }

  suspend fun applyMemoryImport(
    baseUrl: String,
    account: AccountIdentity,
    jobId: String,
  ): Boolean =
    withContext(Dispatchers.IO) {
      applyMemoryImportRequest(account, jobId, baseUrl)
    }

  suspend fun actOnMemoryReview(
    baseUrl: String,
    account: AccountIdentity,
    reviewId: String,
    action: String,
    reason: String,
  ): Boolean =
    withContext(Dispatchers.IO) {
      // The helper takes these arguments in a different order from this method's parameters.
      actOnMemoryReviewRequest(action, reason, baseUrl, reviewId, account)
    }

  suspend fun actOnMemoryFact(
    baseUrl: String,
    account: AccountIdentity,
    factId: String,
    action: String,
    reason: String,
  ): Boolean =
    withContext(Dispatchers.IO) {
      actOnMemoryFactRequest(account, factId, action, reason, baseUrl)
    }

  suspend fun deleteMemoryImport(
    baseUrl: String,
    account: AccountIdentity,
    jobId: String,
  ): Boolean =
    withContext(Dispatchers.IO) {
      // The server must send "ok": true for this to return true. A missing key counts as failure.
      requestJson(
        method = "DELETE",
        baseUrl = baseUrl,
        path = scopedPath("/memory-imports/${encode(jobId)}", account),
        accessToken = account.accessToken,
      ).optBoolean("ok", false)
    }

  suspend fun loginAccount(
    baseUrl: String,
    accountName: String,
    password: String,
    androidDeviceId: String,
    androidDeviceName: String,
    termsAccepted: Boolean,
  ): AccountIdentity =
    withContext(Dispatchers.IO) {
      // Unlike the account-bound calls, login needs no AccountIdentity or token. The identity it
      // returns supplies the account and accessToken that later calls use.
      loginAccountRequest(accountName, password, androidDeviceId, androidDeviceName, termsAccepted, baseUrl)
    }

  suspend fun registerInviteAccount(
    baseUrl: String,
    accountName: String,
    password: String,
    inviteCode: String,
    androidDeviceId: String,
    androidDeviceName: String,
    termsAccepted: Boolean,
  ): AccountIdentity =
    withContext(Dispatchers.IO) {
      // Registration also returns a fresh AccountIdentity and additionally passes the invite code
      // through to the helper.
      registerInviteAccountRequest(
        accountName,
        password,
        inviteCode,
        androidDeviceId,
        androidDeviceName,
        termsAccepted,
        baseUrl,
      )
    }

  suspend fun requestSmsAuthCode(
    baseUrl: String,
    phone: String,
    androidDeviceId: String,
    androidDeviceName: String,
  ): VerificationCodeRequest =
    withContext(Dispatchers.IO) {
      // Requesting an SMS code needs only the phone number and device details, with no account or
      // token.
      requestSmsAuthCodeRequest(phone, androidDeviceId, androidDeviceName, baseUrl)
    }

}
