/*
 * Renders the memory import card: a status line, two text fields and two buttons, followed by the
 * pending review items. Each text field reads its value from the model and writes every edit
 * straight back to it. The buttons' click handlers and labels are built from the same model.
 * Button enablement reads flags on the model and `model.memoryOverview`, while the review lists
 * read the `overview` parameter, so the two can reflect different overviews.
 */
package com.obtenor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * `pendingSummaryFallback` is used only for the pending summary; facts and questions have fixed
 * fallback strings.
 */
@Composable
internal fun MemoryImportCardContent(
    model: AvatarViewModel,
    tokens: AppThemeTokens,
    overview: MemoryOverview?,
    pendingSummaryFallback: String,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The status value is localized before display rather than shown raw.
        Text(model.memoryImportStatus.localizedMemoryImportStatus(), color = tokens.muted)
        // The field's value comes back from `model.memorySourceName`, so what it shows is whatever
        // the model holds after the assignment.
        SoftInputField(
            value = model.memorySourceName,
            onValueChange = { model.memorySourceName = it },
            label = uiText("来源名称", "Source name"),
            tokens = tokens,
            modifier = Modifier.fillMaxWidth(),
        )
        // Multi-line with a 132 dp minimum height, so longer pasted text has room before the field
        // grows.
        SoftInputField(
            value = model.memoryImportText,
            onValueChange = { model.memoryImportText = it },
            label = uiText("记忆文本", "Memory text"),
            tokens = tokens,
            modifier = Modifier.fillMaxWidth(),
            singleLine = false,
            minHeight = 132.dp,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Disabled while `model.isImportingMemory` is true, so a generate cannot be triggered
            // again while one is marked as running.
            Button(
                onClick = MemoryImportGenerateRequest(model),
                enabled = !model.isImportingMemory,
                shape = ContinuousRoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = tokens.inverse, contentColor = tokens.inverseText),
            ) {
                // The label is an object built from the model and invoked inside the button
                // content.
                MemoryImportGenerateLabel(model).run { invoke() }
            }
            // Applying needs a pending import job on the model's current overview.
            TextButton(
                onClick = MemoryImportApplyRequest(model),
                enabled = !model.isApplyingMemory && !model.memoryOverview?.pendingJobId.isNullOrBlank(),
                colors = ButtonDefaults.textButtonColors(contentColor = tokens.text),
            ) {
                MemoryImportApplyLabel(model).run { invoke() }
            }
        }
        // Shown only when both the overview and its pending summary are non-null.
        overview?.pendingReviewSummary?.let {
            Text(
                text = uiText(
                    "待审摘要：${it.localizedRuntimeText(pendingSummaryFallback)}",
                    "Pending summary: ${it.localizedRuntimeText(pendingSummaryFallback)}",
                ),
                color = tokens.text,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // At most four facts are shown, numbered from 1; with six facts, only "1" through "4"
        // appear.
        overview?.proposedFacts?.take(4)?.forEachIndexed { index, fact ->
            Text(
                text = uiText(
                    "候选事实 ${index + 1}：${fact.localizedRuntimeText("waiting for review")}",
                    "Candidate fact ${index + 1}: ${fact.localizedRuntimeText("waiting for review")}",
                ),
                color = tokens.text,
            )
        }
        // Same pattern capped at three; a null or empty list renders nothing.
        overview?.openQuestions?.take(3)?.forEachIndexed { index, question ->
            Text(
                text = uiText(
                    "待确认 ${index + 1}：${question.localizedRuntimeText("review source question")}",
                    "Needs confirmation ${index + 1}: ${question.localizedRuntimeText("review source question")}",
                ),
                color = tokens.text,
            )
        }
    }
}
