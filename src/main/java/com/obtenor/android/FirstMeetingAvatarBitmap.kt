/*
 * Loads an image file as a Compose ImageBitmap sized for display: a bounds-only decode reads the
 * dimensions, then a second decode applies a power-of-two sample size. Null or blank paths,
 * unreadable sizes, a failed decode and any thrown exception all yield null.
 */
package com.obtenor.android

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlin.math.max

fun loadFirstMeetingAvatarBitmap(avatarPath: String?): ImageBitmap? {
    val path = avatarPath
        ?.takeIf { it.isNotBlank() }
        ?: return null
    return runCatching {
        val bounds = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        BitmapFactory.decodeFile(path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        // Downsample by powers of two until the longer side is at most 512 px.
        val options = BitmapFactory.Options().apply {
            inSampleSize = 1
            // For a 3000x2000 image, integer division gives 3000, 1500, 750, then 375, so
            // inSampleSize ends at 8.
            while (max(bounds.outWidth, bounds.outHeight) / inSampleSize > 512) {
                inSampleSize *= 2
            }
        }
        BitmapFactory.decodeFile(path, options)?.asImageBitmap()
    }.getOrNull()
}
