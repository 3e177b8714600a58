package com.obtenor.android

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * An avatar picture: the image at path once loaded, the bundled waterdrop avatar until then.
 */
@Composable
fun AvatarCatalogImage(path: String?, title: String, modifier: Modifier = Modifier) {
    val bitmap by produceState<ImageBitmap?>(null, path) {
        // Clearing first means a bitmap from the previous path is never shown while the new one
        // loads; the bundled drawable stands in until then.
        value = null
        value = withContext(Dispatchers.IO) { loadAvatarBitmap(path) }
    }
    val imageModifier = modifier.clip(ContinuousRoundedCornerShape(20.dp))
    // The bundled drawable is also used whenever loading yields null.
    bitmap?.let { Image(it, title, imageModifier, contentScale = ContentScale.Fit) }
        ?: Image(
            painterResource(R.drawable.banivi_avatar_waterdrop_square_512),
            title,
            imageModifier,
            contentScale = ContentScale.Fit,
        )
}
