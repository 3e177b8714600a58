/*
 * Carries an import outcome: a success flag plus an optional job id and summary.
 */
package com.obtenor.android

data class MemoryImportResult(
    val ok: Boolean,
    val jobId: String?,
    val summary: String?
)
