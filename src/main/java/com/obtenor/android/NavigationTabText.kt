package com.obtenor.android

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.text.TextStyle

/**
 * Text style of tab titles in tab rows.
 */
@Composable
@ReadOnlyComposable
fun navigationTabText(): TextStyle = MaterialTheme.typography.titleSmall
