/*
 * A full-width row that acts as one switch. toggleable on the row takes every tap and reports the
 * flipped value to onCheckedChange, while the Switch only displays the state. The row has
 * Role.Switch for accessibility.
 */
package com.obtenor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/**
 * A labelled switch of the proactive settings. The whole row is the toggle target, so tapping the
 * label flips it too; a disabled row ignores taps.
 */
@Composable
internal fun ProactivePreferenceSwitch(
    label: String,
    checked: Boolean,
    enabled: Boolean,
    tokens: AppThemeTokens,
    onCheckedChange: (Boolean) -> Unit,
) {
    // toggleable passes !checked to the callback. The row shows the new state only once the caller
    // changes checked.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .toggleable(value = checked, enabled = enabled, role = Role.Switch, onValueChange = onCheckedChange),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the label all leftover width, pushing the switch to the end. The label
        // is muted while disabled.
        Text(
            label,
            modifier = Modifier.weight(1f),
            color = if (enabled) tokens.text else tokens.muted,
            style = MaterialTheme.typography.bodyMedium,
        )
        Switch(
            checked = checked,
            onCheckedChange = null,
            enabled = enabled,
            colors = SwitchDefaults.colors(checkedTrackColor = tokens.inverse, checkedThumbColor = tokens.inverseText),
        )
    }
}
