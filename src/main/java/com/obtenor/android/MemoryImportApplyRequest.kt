/*
 * Wraps the model's applyPendingMemoryImport call as a no-argument click handler.
 */
package com.obtenor.android

internal class MemoryImportApplyRequest(
    private val model: AvatarViewModel,
) : () -> Unit {
    override fun invoke() {
        model.applyPendingMemoryImport()
    }
}
