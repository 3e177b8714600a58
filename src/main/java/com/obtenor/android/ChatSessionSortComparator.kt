package com.obtenor.android

/**
 * Pinned sessions come first; within each group the most recently updated session leads.
 */
internal fun chatSessionSortComparator(): Comparator<ChatSession> =
    compareByDescending<ChatSession> { it.pinned }.thenByDescending { it.updatedAt }
