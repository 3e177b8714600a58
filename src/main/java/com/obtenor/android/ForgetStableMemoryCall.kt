/*
 * Asks the runtime to forget one stable memory fact. If the same review owner is still current
 * afterwards, it invalidates cached fact reads, reports the outcome in the memory import status
 * and clears the fact's busy mark. A successful forget also refreshes the overview, companion,
 * naming and sharing-count state.
 */
package com.obtenor.android

internal class ForgetStableMemoryCall(
    private val owner: MemoryReviewRequestOwner,
    private val model: AvatarViewModel,
    private val factId: String,
    private val baseUrl: String,
    private val account: AccountIdentity,
    private val factTitle: String
) {
    suspend fun invoke() {
        // runCatching keeps a thrown request from skipping the owner check and the busy-mark
        // cleanup below.
        val outcome = runCatching {
            model.runtimeClient.actOnMemoryFact(
                baseUrl = baseUrl,
                account = account,
                factId = factId,
                action = "forget",
                reason = "android_memory_forget"
            )
        }
        // If the review owner changed while the request ran, the result is dropped and neither the
        // cache nor the busy set is touched.
        if (owner != model.memoryReviewRequestOwner()) return
        model.invalidateMemoryFactReads()
        outcome
            .onSuccess { forgotten ->
                if (forgotten) {
                    model.memoryImportStatus = uiText("$factTitle 已遗忘。", "$factTitle was forgotten.")
                    model.refreshOverview()
                    model.refreshCompanionState()
                    model.refreshNamingPreferences()
                    model.refreshSharingAuthorizedCount()
                } else {
                    model.memoryImportStatus = uiText("未能遗忘$factTitle。", "Service did not forget $factTitle.")
                }
            }
            .onFailure { error ->
                if (owner == model.memoryReviewRequestOwner()) {
                    model.memoryImportStatus = error.message ?: uiText("遗忘稳定记忆失败。", "Failed to forget stable memory.")
                }
            }
        // minus builds a new set without factId, which replaces the old one, so the busy mark ends
        // whether the call succeeded or failed.
        if (owner == model.memoryReviewRequestOwner()) model.busyStableMemoryFactIds = model.busyStableMemoryFactIds - factId
    }
}
