/*
 * Pairs base URL, owner key and generation; data-class equality compares all three.
 */
package com.obtenor.android

data class MemoryReviewRequestOwner(val baseUrl: String, val ownerKey: String, val generation: Long)
