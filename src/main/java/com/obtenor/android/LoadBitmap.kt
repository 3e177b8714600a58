package com.obtenor.android

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Decodes a cached image file for display, the same way as loadAvatarBitmap: null for a null
 * path, an unreadable file or any failure.
 */
internal suspend fun loadBitmap(path: String?): ImageBitmap? = loadAvatarBitmap(path)
