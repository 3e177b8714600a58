package com.obtenor.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The label of one retention option on the interest-card page: how many days generated cards
 * are kept.
 */
@Composable
fun RetentionDaysLabel(days: Int) {
    Text(uiText("$days 天", if (days == 1) "1 day" else "$days days"), maxLines = 1)
}
