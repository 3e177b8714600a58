/*
 * One review candidate with fact text, evidence, chips, optional status, category key and privacy
 * flag.
 */
package com.obtenor.android

data class MemoryReviewCandidate(
  val id: String,
  val title: String,
  val factText: String,
  val evidence: List<String>,
  val chips: List<String>,
  val status: String?,
  val categoryKey: String,
  val isPrivate: Boolean
)
