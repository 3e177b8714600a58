package com.obtenor.android

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.text.TextStyle

/**
 * Text style of the labels inside small buttons and controls.
 */
@Composable
@ReadOnlyComposable
fun compactControlText(): TextStyle = MaterialTheme.typography.labelLarge
