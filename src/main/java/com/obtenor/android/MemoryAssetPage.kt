/*
 * Lists five selectable pages, from categories through pending reviews.
 */
package com.obtenor.android

internal enum class MemoryAssetPage {
    Categories,
    InterestCards,
    InterestBookmarks,
    Imports,
    PendingReviews
}
