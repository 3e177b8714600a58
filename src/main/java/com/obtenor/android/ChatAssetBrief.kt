/*
 * Plain immutable record of kind, title and detail strings for a chat asset.
 */
package com.obtenor.android

internal data class ChatAssetBrief(
    val kind: String,
    val title: String,
    val detail: String,
)
