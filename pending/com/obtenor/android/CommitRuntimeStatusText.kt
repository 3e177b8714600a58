/*
 * Applies a runtime status to the view model, localized, but only if the model confirms the
 * request's protection generation, account generation, account and base URL may still commit.
 */
package com.obtenor.android

internal fun commitRuntimeStatusText(
    model: AvatarViewModel,
    status: String,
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
        model.runtimeStatusText = model.localizedRuntimeStatus(status)
    }
}
