package com.obtenor.android

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The avatar file at avatarPath, round and cropped, loaded off the main thread; the bundled round
 * avatar stands in until it loads or when it cannot be read.
 */
@Composable
fun AvatarImage(avatarPath: String?, size: Dp, contentDescription: String?) {
    val bitmap by produceState<ImageBitmap?>(null, avatarPath) {
        value = withContext(Dispatchers.IO) { loadAvatarBitmap(avatarPath) }
    }
    val modifier = Modifier.size(size).clip(CircleShape)
    bitmap?.let { Image(it, contentDescription, modifier, contentScale = ContentScale.Crop) }
        ?: Image(painterResource(AvatarPairs[0]), contentDescription, modifier, contentScale = ContentScale.Crop)
}
