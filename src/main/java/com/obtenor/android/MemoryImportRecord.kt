/*
 * Records one import job, whose status and creation time may be null.
 */
package com.obtenor.android

data class MemoryImportRecord(
    val jobId: String,
    val sourceName: String,
    val status: String?,
    val createdAt: String?
)
