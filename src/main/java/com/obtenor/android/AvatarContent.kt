/*
 * Loads the avatar bitmap on the IO dispatcher through produceState and draws it, cropped, over a
 * glass-backed square; until a bitmap arrives, the icon is shown instead.
 */
package com.obtenor.android

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The profile avatar: the saved photo when its file loads, otherwise the person icon on the soft
 * colour. A guest shows the icon too.
 */
@Composable
fun AvatarContent(guest: Boolean, avatarPath: String?, tokens: AppThemeTokens) {
    // Keyed on guest and avatarPath, so a change to either restarts loading. The produced value
    // itself is not reset on a key change, so the previous photo stays until the new load
    // finishes.
    val bitmap by produceState<ImageBitmap?>(null, guest, avatarPath) {
        // A guest skips the disk read and clears any earlier bitmap at once; a null result from
        // loadAvatarBitmap also falls back to the icon.
        value = if (guest) null else withContext(Dispatchers.IO) { loadAvatarBitmap(avatarPath) }
    }
    Box(Modifier.fillMaxSize().techGlassSurface(tokens, ContinuousRoundedCornerShape(28.dp), false), contentAlignment = Alignment.Center) {
        // Copied to a local because a delegated property cannot be smart-cast after the null
        // check.
        val image = bitmap
        if (image != null) {
            Image(image, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            AppVectorIcon(AppIcon.You, tokens.muted, Modifier.size(44.dp))
        }
    }
}
