/*
 * Lazy-list item that draws the editorial header for the goal hub, with a trailing pill that
 * reports service status.
 */
package com.obtenor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.HomeEditorialHeaderItem(
    tokens: AppThemeTokens,
    model: AvatarViewModel
) {
    // The pill shows the online labels only when model.health is non-null and its ok is true. A
    // null health, or ok false, shows the offline labels.
    EditorialHeader(
        title = uiText("\u76ee\u6807\u4e2d\u5fc3", "Goal Hub"),
        subtitle = uiText("\u805a\u7126\u5c0f\u4f34\u6210\u957f", "focused companion growth"),
        tokens = tokens,
        trailing = { SoftStatusPill(uiText(if (model.health?.ok == true) "\u670d\u52a1\u5728\u7ebf" else "\u670d\u52a1\u79bb\u7ebf", if (model.health?.ok == true) "Service online" else "Service offline"), tokens) }
    )
}
