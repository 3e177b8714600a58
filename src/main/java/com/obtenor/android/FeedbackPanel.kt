/*
 * Keeps the feedback form in holders that are local to this composable: a category key, the
 * details, the contact, three opt-in flags and an optional screenshot. Submit passes them to
 * model.submitBetaFeedback. The screenshot comes from the system photo picker, and the picker's
 * result callback reads the chosen image through readFeedbackScreenshot. While
 * model.isSubmittingFeedback is true, the switches and both buttons are disabled.
 * model.feedbackStatus, shown at the bottom, reports how the last attempt went.
 */
package com.obtenor.android

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * Feedback, complaint or report form: a category, the details, an optional contact and the opt-in
 * attachments. A screenshot is picked from the gallery and travels as base64; Submit hands all of
 * it to submitBetaFeedback, which clears the form only once the server accepted it.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FeedbackPanel(model: AvatarViewModel, tokens: AppThemeTokens) {
    // The context is captured during composition because the picker callback runs outside
    // composition and cannot read LocalContext.
    val context = LocalContext.current
    // The category holds a key, not a label: chips show the localized label, but the key such as
    // "suggestion" is what gets submitted.
    val type = remember { mutableStateOf("suggestion") }
    val content = remember { mutableStateOf("") }
    val contact = remember { mutableStateOf("") }
    // Flag indexes follow the order of the switch labels below: 0 is follow-up contact, 1 is
    // diagnostics and 2 is recent chat. Submit passes them in that same order.
    val options = remember { List(3) { mutableStateOf(false) } }
    // These holders use remember, not rememberSaveable, so anything typed or picked is lost when
    // the activity is recreated.
    val screenshot = remember { mutableStateOf<FeedbackScreenshotPayload?>(null) }
    // A cancelled pick delivers a null uri, which leaves any current screenshot unchanged.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) screenshot.value = readFeedbackScreenshot(context, uri)
    }
    AppCard(tokens) {
        SectionTitle(uiText("问题类型", "Category"), uiText("建议、故障、投诉或举报", "Suggestion, issue, complaint or report"), tokens)
        // FlowRow wraps the four chips onto a new line when they do not fit in one row.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf(
                "suggestion" to uiText("建议", "Suggestion"),
                "bug" to uiText("故障", "Issue"),
                "complaint" to uiText("投诉", "Complaint"),
                "report" to uiText("举报", "Report"),
            ).forEach { (key, label) ->
                FilterChip(selected = type.value == key, onClick = { type.value = key }, label = { Text(label) })
            }
        }
        // Input is cut to 4000 characters on every change, so a 4500-character paste keeps only
        // its first 4000.
        SoftInputField(content.value, { content.value = it.take(4000) }, uiText("详细内容", "Details"), tokens, singleLine = false, minHeight = 120.dp)
        // Contact is capped the same way, at 200 characters.
        SoftInputField(contact.value, { contact.value = it.take(200) }, uiText("联系方式（可选）", "Contact (optional)"), tokens)
        listOf(
            uiText("允许客服联系我", "Allow follow-up contact"),
            uiText("附带诊断信息", "Attach diagnostics"),
            uiText("附带最近对话", "Attach recent chat"),
        ).forEachIndexed { index, label ->
            ProactivePreferenceSwitch(label, options[index].value, !model.isSubmittingFeedback, tokens) { options[index].value = it }
        }
        // Details go to the button that fills the width left over; the screenshot button keeps its
        // natural width.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // One button toggles the screenshot: with none attached it opens the image-only
            // picker, and with one attached it removes it. FeedbackScreenshotLabel shows which of
            // the two a tap will do.
            OutlinedButton(
                onClick = {
                    if (screenshot.value == null) {
                        picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    } else {
                        screenshot.value = null
                    }
                },
                enabled = !model.isSubmittingFeedback,
            ) { FeedbackScreenshotLabel(screenshot) }
            Button(
                onClick = {
                    model.submitBetaFeedback(
                        type.value, content.value, contact.value, options[0].value, options[1].value, options[2].value,
                        screenshot.value,
                    ) {
                        // The success callback clears only the details and the screenshot.
                        // Category, contact and the three flags stay set for the next report.
                        content.value = ""
                        screenshot.value = null
                    }
                },
                enabled = !model.isSubmittingFeedback,
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(containerColor = tokens.inverse, contentColor = tokens.inverseText),
            ) { FeedbackSubmitLabel(model) }
        }
        // The attachment line appears only while a screenshot is held and shows its original file
        // name.
        screenshot.value?.let {
            Text(uiText("已附截图：${it.originalName}", "Screenshot attached: ${it.originalName}"), color = tokens.muted, style = MaterialTheme.typography.bodySmall)
        }
        Text(model.feedbackStatus, color = tokens.muted, style = MaterialTheme.typography.bodySmall)
    }
}
