/*
 * Tells drafts from a profile import apart from those raised by conversation review.
 */
package com.obtenor.android

enum class MemoryDraftKind {
    ImportProfile,
    ConversationReview
}
