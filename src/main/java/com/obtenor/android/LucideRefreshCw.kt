package com.obtenor.android

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource

/**
 * The Lucide "refresh-cw" glyph as an [ImageVector], from the same drawable as [AppIcon.RefreshCw].
 */
internal val LucideRefreshCw: ImageVector
    @Composable get() = ImageVector.vectorResource(R.drawable.ic_lucide_refresh_cw)
