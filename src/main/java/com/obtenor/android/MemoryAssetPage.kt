package com.obtenor.android

/**
 * Declaration order fixes each entry's ordinal.
 */
private enum class MemoryAssetPage {
    Categories,
    InterestCards,
    InterestBookmarks,
    Imports,
    PendingReviews
}
