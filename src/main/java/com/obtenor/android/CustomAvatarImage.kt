package com.obtenor.android

import androidx.compose.foundation.Image
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The user's own avatar file at path, sized by modifier, cropped round and loaded off the main
 * thread; decorative unless given a description. The bundled round avatar stands in while it loads
 * or when there is none.
 */
@Composable
fun CustomAvatarImage(path: String?, modifier: Modifier, contentDescription: String? = null) {
    val bitmap by produceState<ImageBitmap?>(null, path) {
        value = withContext(Dispatchers.IO) { loadAvatarBitmap(path) }
    }
    bitmap?.let { Image(it, contentDescription, modifier.clip(CircleShape), contentScale = ContentScale.Crop) }
        ?: Image(painterResource(AvatarPairs[0]), contentDescription, modifier.clip(CircleShape), contentScale = ContentScale.Crop)
}
