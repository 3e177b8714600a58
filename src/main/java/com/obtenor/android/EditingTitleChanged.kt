package com.obtenor.android

import androidx.compose.runtime.MutableState

/**
 * Keeps the typed title while a row is renamed.
 */
internal class EditingTitleChanged(private val editingTitle: MutableState<String>) : (String) -> Unit {
    override fun invoke(title: String) {
        editingTitle.value = title
    }
}
