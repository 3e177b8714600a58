package com.obtenor.android

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource

/**
 * Draws an AppIcon's drawable in the given tint. It is decorative: the text beside it carries the
 * meaning, so it has no content description. The size comes from modifier.
 */
@Composable
fun AppVectorIcon(
    icon: AppIcon,
    tint: Color,
    modifier: Modifier = Modifier,
) {
    Icon(
        painter = painterResource(icon.resId),
        contentDescription = null,
        modifier = modifier,
        tint = tint,
    )
}
