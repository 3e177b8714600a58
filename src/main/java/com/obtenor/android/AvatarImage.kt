package com.obtenor.android

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

/**
 * The avatar file at avatarPath at the given size, as CustomAvatarImage shows it.
 */
@Composable
fun AvatarImage(avatarPath: String?, size: Dp, contentDescription: String?) =
    CustomAvatarImage(avatarPath, Modifier.size(size), contentDescription)
