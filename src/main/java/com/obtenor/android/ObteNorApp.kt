package com.obtenor.android

import androidx.compose.runtime.Composable

/**
 * Placeholder until the app shell lands from the main branch.
 */
@Composable
fun ObteNorApp(model: AvatarViewModel) {}
