/*
 * Shows a labeled strip of sampled companion name suggestions as pill buttons, with a refresh
 * button beside the label. The sampled list lives in saveable local state keyed by language. The
 * refresh button replaces that list with a new sample built using the current list. Tapping a pill
 * only reports its name through onPick, and the caller's value decides which pill is highlighted.
 */
package com.obtenor.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun CompanionNameSuggestionRow(
    value: String,
    enabled: Boolean,
    tokens: AppThemeTokens,
    onPick: (String) -> Unit,
) {
    // True only when uiText("zh", "en") yields "zh", so the sample pool follows whichever language
    // the labels are shown in.
    val isZh = uiText("zh", "en") == "zh"
    // Keying on isZh drops the saved list and samples again when the language flips; otherwise the
    // list survives recomposition and configuration changes. Wrapping it in ArrayList keeps the
    // value storable by rememberSaveable's default saver.
    var suggestions by rememberSaveable(isZh) {
        mutableStateOf(ArrayList(CompanionNameSuggestions.sample(isZh)))
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                uiText("给小伴的名字灵感", "Name inspiration"),
                modifier = Modifier.weight(1f),
                color = tokens.muted,
                style = MaterialTheme.typography.labelLarge,
            )
            TextButton(
                onClick = { suggestions = ArrayList(CompanionNameSuggestions.sample(isZh, suggestions)) },
                enabled = enabled,
                shape = CircleShape,
                colors = ButtonDefaults.textButtonColors(
                    contentColor = tokens.text,
                ),
                modifier = Modifier.heightIn(min = 48.dp),
            ) {
                Icon(
                    imageVector = LucideRefreshCw,
                    contentDescription = uiText("换一批", "Refresh options"),
                    modifier = Modifier.size(15.dp),
                )
            }
        }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Exact string equality with value picks the highlighted pill, which gets inverse
            // colors and border; if value is not among the samples, no pill is highlighted.
            // Picking never changes suggestions.
            suggestions.forEach { name ->
                OutlinedButton(
                    onClick = { onPick(name) },
                    enabled = enabled,
                    shape = CircleShape,
                    colors = ButtonDefaults.outlinedButtonColors(
                        containerColor = if (name == value) tokens.inverse else tokens.soft,
                        contentColor = if (name == value) tokens.inverseText else tokens.text,
                    ),
                    border = BorderStroke(1.dp, if (name == value) tokens.inverse else tokens.border),
                    modifier = Modifier.heightIn(min = 48.dp),
                ) {
                    Text(name)
                }
            }
        }
    }
}
