/*
 * Runs the avatar save off the main thread and then applies its outcome to the view model. The
 * generation and owner key captured at construction are compared with the model's current values
 * after the IO work, so a result from an earlier account session is dropped.
 */
package com.obtenor.android

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SaveCustomAvatarJob(
    private val identity: AccountIdentity,
    private val model: AvatarViewModel,
    private val sourceUri: Uri,
    private val cropScale: Float,
    private val generation: Long,
    private val owner: String,
    private val preferenceKey: String,
) {
    suspend fun run() {
        // After this block, run continues on the caller's context, so the model changes below
        // happen there rather than on IO.
        val result = withContext(Dispatchers.IO) {
            SaveCustomAvatarResult(identity, model, sourceUri, cropScale).save()
        }
        result.onSuccess { path ->
            if (generation == model.accountDataGeneration && owner == avatarOwnerKey(model.runtimeBaseUrl, model.accountUserId) && !model.isGuestMode) {
                model.localAvatarPath = path
                // Both the in-memory path and the stored preference are set; apply() writes the
                // preference asynchronously.
                model.prefs.edit().putString(preferenceKey, path).apply()
                model.accountSaveStatus =
                    uiText(
                        "Profile photo updated. Stored on this device only.",
                        "Profile photo updated. Stored on this device only.",
                    )
            }
        }.onFailure { error ->
            if (generation == model.accountDataGeneration && owner == avatarOwnerKey(model.runtimeBaseUrl, model.accountUserId)) {
                val detail = error.message ?: "unable to read image"
                model.accountSaveStatus =
                    uiText(
                        "Profile photo update failed: $detail",
                        "Profile photo update failed: $detail",
                    )
            }
        }
    }
}
