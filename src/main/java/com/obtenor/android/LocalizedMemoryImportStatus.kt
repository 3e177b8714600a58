package com.obtenor.android

/**
 * The import status line as shown; the view model already writes it in the selected language.
 */
fun String.localizedMemoryImportStatus(): String = this
