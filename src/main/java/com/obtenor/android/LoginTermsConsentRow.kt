package com.obtenor.android

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role

/**
 * The consent a sign-in or registration form needs: a checkbox and the terms it accepts; the whole row toggles. The form
 * stays disabled, or sends the refusal, until it is ticked.
 */
@Composable
fun LoginTermsConsentRow(checked: Boolean, onCheckedChange: (Boolean) -> Unit, tokens: AppThemeTokens) {
    Row(Modifier.toggleable(checked, role = Role.Checkbox, onValueChange = onCheckedChange), verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked, null, colors = CheckboxDefaults.colors(checkedColor = tokens.inverse, uncheckedColor = tokens.muted))
        Text(
            uiText("我已阅读并同意《用户协议》和《隐私政策》", "I have read and agree to the Terms and the Privacy Policy"),
            color = tokens.muted,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * The same row bound to a consent state: ticking writes straight into state.
 */
@Composable
fun LoginTermsConsentRow(state: MutableState<Boolean>, tokens: AppThemeTokens) {
    LoginTermsConsentRow(state.value, { state.value = it }, tokens)
}
