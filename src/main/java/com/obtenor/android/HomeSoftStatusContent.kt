/*
 * Shows a status pill with the online labels when model.health?.ok is true. Otherwise it shows the
 * offline labels, and that includes the case where health is null.
 */
package com.obtenor.android

import androidx.compose.runtime.Composable

@Composable
fun HomeSoftStatusContent(model: AvatarViewModel, tokens: AppThemeTokens) {
    SoftStatusPill(
        label = uiText(
            if (model.health?.ok == true) "\u670d\u52a1\u5728\u7ebf" else "\u670d\u52a1\u79bb\u7ebf",
            if (model.health?.ok == true) "Service online" else "Service offline"
        ),
        tokens = tokens
    )
}
