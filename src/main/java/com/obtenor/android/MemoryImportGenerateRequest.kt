/*
 * Wraps the model's importMemoryText call as a no-argument click handler.
 */
package com.obtenor.android

internal class MemoryImportGenerateRequest(
    private val model: AvatarViewModel,
) : () -> Unit {
    override fun invoke() {
        model.importMemoryText()
    }
}
