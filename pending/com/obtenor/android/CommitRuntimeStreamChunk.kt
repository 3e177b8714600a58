/*
 * Appends a streamed response chunk to the preview after that same commit check; a 470-character
 * preview plus a 20-character chunk keeps only the first 480 characters.
 */
package com.obtenor.android

internal fun commitRuntimeStreamChunk(
    model: AvatarViewModel,
    chunk: String,
    requestProtectionGeneration: Long,
    requestAccountGeneration: Long,
    requestAccount: AccountIdentity?,
    requestBaseUrl: String
) {
    if (model.sendRuntimeMessageCanCommitResponse(
            requestProtectionGeneration,
            requestAccountGeneration,
            requestAccount,
            requestBaseUrl
        )
    ) {
        // The streamed preview is capped at 480 characters.
        model.runtimeStreamPreview = (model.runtimeStreamPreview.orEmpty() + chunk).take(480)
    }
}
