/*
 * Immutable snapshot of memory state: optional scope, import count, pending job details, proposed
 * facts, open questions and import records.
 */
package com.obtenor.android

data class MemoryOverview(
  val scope: String?,
  val importCount: Int,
  val pendingJobId: String?,
  val pendingSourceName: String?,
  val pendingReviewSummary: String?,
  val proposedFacts: List<String>,
  val openQuestions: List<String>,
  val imports: List<MemoryImportRecord> = emptyList()
)
