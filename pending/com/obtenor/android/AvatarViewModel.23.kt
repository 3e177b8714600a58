/*
 * Runs the view model's network actions on viewModelScope through one RuntimeClient and reports
 * each outcome by setting status and state properties instead of returning values. Each action
 * reads the base URL, account identity and user inputs before launching, so the coroutine works
 * with the values present when it was called. Busy flags are raised before launch and cleared in
 * finally blocks, so a thrown error still releases them. Companion-state responses are applied
 * only if the account generation and chat owner are unchanged when they arrive. A successful LLM
 * test also triggers a health refresh.
 */
package com.obtenor.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import java.util.UUID

class AvatarViewModel(application: Application) : AndroidViewModel(application) {
    private val runtimeClient = RuntimeClient()
    /**
     * Companion-state requests take a snapshot of this value when they start and apply their
     * result only if it is still equal when the response arrives.
     */
    private var accountDataGeneration = 0L
    /**
     * onSubmitted is called only after the feedback itself was accepted, even when the screenshot
     * upload then fails. It is never called when submission throws.
     */
    fun submitBetaFeedback(
      type: String,
      content: String,
      contact: String,
      allowFollowUp: Boolean,
      attachDiagnostics: Boolean,
      attachRecentContext: Boolean,
      screenshot: FeedbackScreenshotPayload? = null,
      onSubmitted: (FeedbackSubmitResult) -> Unit,
    ) {
    	// Trimming first means whitespace-only content is rejected here and never sent.
    	val normalizedContent = content.trim()
        if (normalizedContent.isBlank()) {
          feedbackStatus = uiText(
            "请先填写反馈内容。",
            "Enter feedback details first.",
          )
          return
        }
        // The blank check runs before this guard, so blank input still updates the status while a
        // submission is in flight.
        if (isSubmittingFeedback) return
        isSubmittingFeedback = true
        feedbackStatus = uiText("正在提交反馈...", "Submitting feedback...")
        val identity = currentAccount()
        val diagnostics = feedbackDiagnostics()
        val recentContext = feedbackRecentContext()
        val androidId = stableAndroidDeviceId()
        // A new random ID is made on every call, so calling again after a failure sends a
        // different client submission ID.
        val submissionId = "android-${UUID.randomUUID()}"
        viewModelScope.launch {
          try {
            // Content is capped at 4000 characters and the trimmed contact at 200. Any exception
            // thrown here skips the screenshot and goes to the catch block.
            val result =
              runtimeClient.submitFeedback(
                baseUrl = runtimeBaseUrl,
                type = type,
                content = normalizedContent.take(4000),
                contact = contact.trim().take(200),
                allowFollowUp = allowFollowUp,
                attachDiagnostics = attachDiagnostics,
                attachRecentContext = attachRecentContext,
                diagnostics = diagnostics,
                recentContext = recentContext,
                identity = identity,
                accountMode = accountMode,
                androidId = androidId,
                clientSubmissionId = submissionId,
              )
            // A screenshot failure never fails the whole submission: runCatching turns it into a
            // value that only changes the status text.
            val screenshotError =
              if (screenshot != null) {
                runCatching {
                  val uploaded =
                    runtimeClient.uploadFeedbackScreenshot(
                      baseUrl = runtimeBaseUrl,
                      feedbackId = result.feedbackId,
                      mimeType = screenshot.mimeType,
                      imageBase64 = screenshot.imageBase64,
                      originalName = screenshot.originalName,
                      accessToken = identity.accessToken,
                    )
                  // check turns a false return into an IllegalStateException, so a rejected upload
                  // and a thrown error are handled the same way.
                  check(uploaded) { "feedback_screenshot_upload_failed" }
                }.exceptionOrNull()
              } else {
                null
              }

            onSubmitted(result)
            // For an ISO-style timestamp, replacing 'T' and keeping 16 characters leaves the date
            // plus hours and minutes. A null value becomes empty, and the time clause is then left
            // out.
            val createdAt = result.createdAt?.replace('T', ' ')?.take(16).orEmpty()
            feedbackStatus =
              if (screenshotError == null) {
                uiText(
                  "已收到您的反馈。编号：${result.feedbackId}" +
                    if (createdAt.isBlank()) "" else "；提交时间：$createdAt",
                  "Your submission was received. ID: ${result.feedbackId}" +
                    if (createdAt.isBlank()) "" else "; submitted: $createdAt",
                )
              } else {
                uiText(
                  "反馈已收到，编号：${result.feedbackId}；截图上传失败。如需补充证据，请发送至 support@mail.example。",
                  "The submission was received as ${result.feedbackId}, but the screenshot upload failed. Send additional evidence to support@mail.example.",
                )
              }
          } catch (error: Throwable) {
            // The server or client error message is shown as is when present. The generic text is
            // used only when the message is null.
            feedbackStatus = error.message ?: uiText("反馈、投诉或举报提交失败。", "Submission failed.")
          } finally {
            isSubmittingFeedback = false
          }
        }
    }

    fun testLlmConnection(
      enabled: Boolean,
      mode: String,
      baseUrl: String,
      modelName: String,
    ) {
    	llmTestStatus = uiText("正在测试大模型联通...", "Testing LLM connection...")
        val targetUrl = runtimeBaseUrl
        val identity = currentAccount()
        // When the router is disabled or the mode is blank, the test falls back to mode "llm".
        val testMode = if (enabled && mode.isNotBlank()) mode else "llm"
        val testBaseUrl = baseUrl.trim()
        val testModel = modelName.trim()
        viewModelScope.launch {
          // Unlike identity, guestState() and stableAndroidDeviceId() are evaluated inside the
          // coroutine.
          runCatching {
            runtimeClient.testLlmConnection(
              baseUrl = targetUrl,
              identity = identity,
              accountMode = accountMode,
              guestState = if (isGuestMode) guestState() else null,
              androidId = stableAndroidDeviceId(),
              routerConfigMode = testMode,
              routerBaseUrl = testBaseUrl,
              routerModel = testModel,
              deviceContext = deviceContext,
            )
          }
            .onSuccess { result ->
              llmTestStatus =
                if (result.llmUsed == true) {
                  uiText("大模型已验证联通", "LLM connectivity verified")
                } else {
                  // A null or blank reason is shown as "unknown".
                  val reason = result.llmReason?.takeIf { it.isNotBlank() } ?: "unknown"
                  uiText("本次未实际调用大模型：$reason", "LLM was not actually used: $reason")
                }
              // Health is refreshed only after a successful test, never after a failure.
              refreshHealth()
            }
            .onFailure {
              val reason = it.message ?: uiText("大模型连接测试失败。", "LLM connection test failed.")
              llmTestStatus = uiText("大模型连接测试失败：$reason", "LLM connection test failed: $reason")
            }
        }
    }

    fun refreshHealth() {
        val baseUrl = runtimeBaseUrl
        checkingHealth = true
        healthError = null
        viewModelScope.launch {
          try {
            // On failure the previous health value is kept; only healthError changes.
            health = runtimeClient.health(baseUrl)
          } catch (error: Throwable) {
            healthError = error.message
          } finally {
            checkingHealth = false
          }
        }
    }

    fun refreshCompanionState() {
      // In guest mode all companion state is cleared and no request is made.
      if (isGuestMode) {
        companionState = null
        companionStateError = null
        companionStateNotice = null
        refreshingCompanionState = false
        return
      }

      val baseUrl = runtimeBaseUrl
      val identity = currentAccount()
      val ownerKey = chatOwnerKey()
      val generation = accountDataGeneration
      refreshingCompanionState = true
      companionStateError = null
      viewModelScope.launch {
        try {
          val state = runtimeClient.companionState(baseUrl, identity)
          // Results that arrive after the account or chat owner changed are dropped.
          if (generation == accountDataGeneration && ownerKey == chatOwnerKey()) {
            companionState = state
          }
        } catch (error: Throwable) {
          // The local fallback and the error are applied only if the request is still current.
          if (generation == accountDataGeneration && ownerKey == chatOwnerKey()) {
            companionState = buildLocalCompanionStateFallback()
            companionStateError = error.message
          }
        } finally {
          // The flag is cleared even when a stale result was dropped.
          refreshingCompanionState = false
        }
      }
    }

    /**
     * Builds a summary from local data. The reminder count includes reminders with a null status
     * or one of pending, confirmed or scheduled. The review count adds 1 for a pending memory job
     * to the pending reviews, so a pending job plus 2 pending reviews gives 3.
     */
    private fun buildLocalCompanionStateFallback(): CompanionState {
      val focus = focusedActiveGoal(goals)
      return CompanionState(
        health?.ok == true,
        health?.ok == true,
        health?.personaVersion,
        focus?.title,
        focus?.nextStep,
        reminders.count { it.status == null || it.status in setOf("pending", "confirmed", "scheduled") },
        (if (memoryOverview?.pendingJobId != null) 1 else 0) +
          memoryReviews.count { it.status == null || it.status == "pending" },
        focus?.nextStep,
        "calm",
        proactivePausedLocal,
        true,
        memoryOverview != null,
        "not_supported",
        listOf(
          uiText(
            "服务暂未提供完整的陪伴状态，当前显示汇总信息。",
            "Full companion status is not available from the service yet. Showing a summary.",
          ),
        ),
        null,
      )
    }

    fun sendMessage() {
      val trimmedInput = pendingInput.trim()
      // Empty input or an in-flight send returns without changing anything.
      if (trimmedInput.isEmpty() || isSending) return
      val localNavigationRequest =
        runtimeAccessPolicy.navigationEnabled &&
          isNavigationTransportCandidate(trimmedInput)
      // Local navigation requests skip the guest and generation checks. The starter guide is
      // dismissed only once sending will go ahead.
      if (!localNavigationRequest && !ensureGuestCanSend()) return
      if (!localNavigationRequest && !ensureGenerationAllowed()) return
      dismissChatStarterGuide()
      sendRuntimeMessage(trimmedInput, null)
    }

}
