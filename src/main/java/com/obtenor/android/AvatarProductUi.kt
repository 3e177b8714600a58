/*
 * Holds one avatar product's listing state, with optional preview and display images and offer
 * fields.
 */
package com.obtenor.android

data class AvatarProductUi(
    val id: String,
    val version: Int,
    val title: String,
    val price: Int,
    val available: Boolean,
    val deliverable: Boolean,
    val preview: AvatarResource?,
    val display: AvatarResource?,
    val effectiveCost: Int? = null,
    val offerRevision: Int? = null,
)
