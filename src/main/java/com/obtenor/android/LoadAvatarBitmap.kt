/*
 * Decodes an image file into a Compose bitmap; a null path, a failed decode or a thrown exception
 * all give null.
 */
package com.obtenor.android

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

internal suspend fun loadAvatarBitmap(path: String?): ImageBitmap? = runCatching {
    path?.let(BitmapFactory::decodeFile)?.asImageBitmap()
}.getOrNull()
