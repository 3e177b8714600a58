/*
 * Draws a consent row: a checkbox inside a wider touch box, then a wrapping sentence whose prefix
 * also toggles the checkbox and whose underlined links report a policy key to the caller. Every
 * visible string comes from uiText, which is given a Chinese and an English variant. isExperience
 * swaps the terms-and-privacy pair for a single improvement-consent link. The caller owns the
 * checked state, and each toggle path hands the negated value to onChange.
 */
package com.obtenor.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp

/**
 * The opt-in is needed for FlowRow.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ConsentLine(
    checked: Boolean,
    onChange: (Boolean) -> Unit,
    tokens: AppThemeTokens,
    enabled: Boolean = true,
    isExperience: Boolean = false,
    onPolicy: (String) -> Unit,
) {
    // The English prefix ends with a space and the Chinese one does not, because the FlowRow below
    // adds no spacing between its pieces.
    val prefix = uiText(
        if (isExperience) "我同意加入" else "我已阅读并同意",
        if (isExperience) "I agree to " else "I have read and agree to ",
    )
    val terms = uiText("服务协议", "Terms of Service")
    val privacy = uiText("隐私政策", "Privacy Policy")
    val title = uiText("体验改进授权说明", "Experience Improvement Consent")
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Box(
            modifier = Modifier
                .width(28.dp)
                .heightIn(min = 48.dp)
                .semantics(mergeDescendants = false) {
                    // Screen readers announce the whole consent sentence for the checkbox
                    contentDescription = if (isExperience) {
                        "$prefix$title"
                    } else {
                        "$prefix$terms${uiText("和", " and ")}$privacy"
                    }
                }
                .toggleable(
                    value = checked,
                    enabled = enabled,
                    role = Role.Checkbox,
                    onValueChange = onChange,
                ),
            contentAlignment = Alignment.Center,
        ) {
            Checkbox(
                checked = checked,
                onCheckedChange = null,
                enabled = enabled,
                modifier = Modifier.size(20.dp),
                colors = CheckboxDefaults.colors(
                    checkedColor = tokens.inverse,
                    checkmarkColor = tokens.inverseText,
                ),
            )
        }
        // weight(1f) gives the sentence the rest of the row's width, and its pieces wrap to a new
        // line when they do not fit.
        FlowRow(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(0.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            // Tapping the prefix toggles the checkbox as well, and it does nothing while enabled
            // is false.
            Text(
                text = prefix,
                color = tokens.text,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier
                    .heightIn(min = 48.dp)
                    .clickable(enabled = enabled) { onChange(!checked) }
                    .wrapContentHeight(Alignment.CenterVertically),
            )
            // The keys "improvement", "terms" and "privacy" are the only values this row passes to
            // onPolicy.
            if (isExperience) {
                ConsentLink(title, tokens) { onPolicy("improvement") }
            } else {
                ConsentLink(terms, tokens) { onPolicy("terms") }
                // The connector word is not clickable, so a tap on it neither toggles the checkbox
                // nor opens a policy.
                Text(
                    text = uiText("和", " and "),
                    color = tokens.text,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier
                        .heightIn(min = 48.dp)
                        .wrapContentHeight(Alignment.CenterVertically),
                )
                ConsentLink(privacy, tokens) { onPolicy("privacy") }
            }
        }
    }
}

/**
 * Links ignore enabled, so the policies can still be opened while the checkbox is disabled.
 * onClickLabel gives accessibility services the link text as the action name, and the 48 dp
 * minimum height keeps the touch target large.
 */
@Composable
private fun ConsentLink(text: String, tokens: AppThemeTokens, onClick: () -> Unit) {
    Text(
        text = text,
        color = tokens.inverse,
        style = MaterialTheme.typography.bodyMedium,
        textDecoration = TextDecoration.Underline,
        modifier = Modifier
            .heightIn(min = 48.dp)
            .clickable(onClickLabel = text, onClick = onClick)
            .wrapContentHeight(Alignment.CenterVertically),
    )
}
