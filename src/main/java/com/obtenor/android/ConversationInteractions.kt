/*
 * Renders interactions defined at runtime (guided forms, proposals and summaries) and sends the
 * user's actions back as action names with optional JSON answers or a proposal id.
 * ConversationInteractionHost follows controller.contextKey: on each change it clears the
 * controller, refreshes when a key exists, lists the entries and opens controller.selected in a
 * dialog whose card forwards actions to controller.act. ConversationInteractionCard keeps local
 * form state keyed by snapshot id and version. Before it emits "answer", answerError validates
 * that state. Every other control is gated by envelope.allows together with the snapshot status. A
 * timer loop in the card re-reads the clock so the expiry state and status label update on screen.
 */
@file:OptIn(ExperimentalMaterial3Api::class, ExperimentalComposeUiApi::class)

package com.obtenor.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog as WindowDialog
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import kotlin.math.abs
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject


/**
 * Expiry is tested before status, so an expired snapshot reads "Expired" whatever its status; any
 * status not listed, such as "collecting", falls through to "In progress".
 */
private fun interactionStatus(snapshot: ConversationInteractionSnapshot, now: Instant): String = when {
    snapshot.expired(now) -> uiText("已过期", "Expired")
    snapshot.status == "completed" -> uiText("已完成", "Completed")
    snapshot.status == "cancelled" -> uiText("已取消", "Cancelled")
    snapshot.status == "paused" -> uiText("已暂停", "Paused")
    snapshot.status == "committing" -> uiText("正在保存", "Saving")
    snapshot.status == "ready" -> uiText("待确认", "Ready for review")
    else -> uiText("待补充", "In progress")
}

/**
 * Icon-only button; the icon, tokens and label are handed to InteractionIconContent for drawing,
 * and enabled=false blocks the action.
 */
@Composable
private fun InteractionIcon(
    icon: Int,
    label: String,
    tokens: AppThemeTokens,
    enabled: Boolean = true,
    action: () -> Unit
) {
    IconButton(onClick = action, enabled = enabled) {
        InteractionIconContent(icon, tokens, label)
    }
}

@Composable
internal fun ConversationInteractionHost(
    controller: ConversationInteractionController,
    tokens: AppThemeTokens
) {
    // Every read of contextKey ties this composable to the controller's current conversation
    // context.
    val key = controller.contextKey
    // Runs again on each key change, including a change to null, so entries from the previous
    // context are cleared; refresh is only requested when a new key exists.
    LaunchedEffect(key) {
        controller.clear()
        key?.let { controller.refresh() }
    }
    // The early return comes after the effect is registered, so a null key still clears the
    // controller but renders nothing.
    if (key == null) return
    // Both values are remembered per key, so switching context collapses the list and resets
    // paging.
    var expanded by remember(key) { mutableStateOf(false) }
    // The list starts with 3 items and each "More" adds 5: with 10 entries it shows 3, then 8,
    // then all 10, at which point 10 > 13 is false and the button disappears.
    var visibleCount by remember(key) { mutableStateOf(3) }

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The header and list appear only when there is something to show, either entries or an
        // error.
        if (controller.entries.isNotEmpty() || controller.error != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { expanded = !expanded }, modifier = Modifier.weight(1f)) {
                    Text(
                        uiText("待继续事项 (${controller.entries.size})", "Drafts (${controller.entries.size})"),
                        color = tokens.text
                    )
                }
                // Refresh is disabled while the controller is busy, so a second request cannot
                // start on top of one in flight.
                InteractionIcon(
                    icon = R.drawable.ic_lucide_refresh_cw,
                    label = uiText("刷新", "Refresh"),
                    tokens = tokens,
                    enabled = !controller.busy,
                    action = { controller.refresh() }
                )
            }
            if (expanded) {
                // The list is capped at 180dp and scrolls, so a long list cannot push the rest of
                // the screen away.
                Column(Modifier.heightIn(max = 180.dp).verticalScroll(rememberScrollState())) {
                    controller.entries.take(visibleCount).forEach { snapshot ->
                        TextButton(
                            onClick = { controller.open(snapshot.id) },
                            enabled = !controller.busy,
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text(snapshot.title, modifier = Modifier.weight(1f), color = tokens.text)
                            // The time is taken at composition, so the "Expired" label only
                            // changes when this list recomposes.
                            Text(
                                interactionStatus(snapshot, Instant.now()),
                                color = tokens.muted,
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                    }
                    if (controller.entries.size > visibleCount) {
                        TextButton(onClick = { visibleCount += 5 }) {
                            Text(uiText("更多", "More"), color = tokens.text)
                        }
                    }
                }
            }
        }
        // The error is shown here only while no dialog is open; with a selection, the dialog's
        // card receives the same error through its error parameter.
        controller.error?.takeIf { controller.selected == null }?.let { message ->
            Text(message, color = tokens.muted, style = MaterialTheme.typography.bodySmall)
        }
    }

    // A dialog is shown for as long as controller.selected is non-null; dismissing it or pressing
    // Close calls controller.dismiss.
    controller.selected?.let { envelope ->
        WindowDialog(onDismissRequest = controller::dismiss) {
            // Alpha is forced to 1 so the dialog surface is opaque even if the theme surface color
            // is translucent.
            Surface(shape = ContinuousRoundedCornerShape(24.dp), color = tokens.surface.copy(alpha = 1f)) {
                Column(
                    Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    // checkExpiry=true lets the card compute read-only state from the clock;
                    // without it the card would always be read-only and show no controls.
                    ConversationInteractionCard(
                        envelope = envelope,
                        tokens = tokens,
                        busy = controller.busy,
                        checkExpiry = true,
                        error = controller.error
                    ) { action, answers, proposalId ->
                        controller.act(action, answers, proposalId)
                    }
                    // Close is disabled while busy, so the dialog cannot be closed through this
                    // button while an action is in flight.
                    CompactSecondaryButton(
                        label = uiText("关闭", "Close"),
                        tokens = tokens,
                        onClick = controller::dismiss,
                        enabled = !controller.busy,
                        modifier = Modifier.padding(horizontal = 16.dp)
                    )
                }
            }
        }
    }
}

/** Renders an interaction inside a chat message, with an entry to reopen drafts that are still editable. */
@Composable
internal fun ConversationInteractionMessage(
    envelope: ConversationInteractionEnvelope,
    controller: ConversationInteractionController,
    tokens: AppThemeTokens,
    summaryMode: Boolean = false
) {
    // In summary mode a summary-type snapshot collapses to its status label; any other type
    // renders the full card with its summary text hidden.
    if (summaryMode && envelope.snapshot.componentType == "summary") {
        Text(
            interactionStatus(envelope.snapshot, Instant.now()),
            color = tokens.muted,
            style = MaterialTheme.typography.labelSmall
        )
    } else {
        // The card keeps its default checkExpiry=false here, so it is always read-only and shows
        // no action controls; editing happens through the Open button.
        ConversationInteractionCard(envelope = envelope, tokens = tokens, showSummary = !summaryMode)
    }
    // Open is offered only when a conversation context exists and the snapshot is not read-only;
    // it loads the draft through controller.open.
    if (controller.contextKey != null && !envelope.snapshot.readOnly()) {
        TextButton(onClick = { controller.open(envelope.snapshot.id) }, enabled = !controller.busy) {
            Text(uiText("打开", "Open"))
        }
    }
}

/**
 * Turns a stored answer into editable text: a missing key or JSON null gives "", an array such as
 * ["a","b"] gives "a, b", and any other value, such as the number 3.5, gives its toString, "3.5".
 */
private fun fieldValue(snapshot: ConversationInteractionSnapshot, field: InteractionField): String {
    val raw = snapshot.answers().opt(field.id)
    return when {
        raw == null || raw == JSONObject.NULL -> ""
        raw is JSONArray -> (0 until raw.length()).map { raw.optString(it) }.joinToString(", ")
        else -> raw.toString()
    }
}

/**
 * Checks fields in their declared order and returns the message for the first failing field, or
 * null when all pass; each message names the field label.
 */
private fun answerError(
    fields: List<InteractionField>,
    values: Map<String, String>,
    choices: Map<String, Set<String>>
): String? {
    for (field in fields) {
        val text = values[field.id].orEmpty().trim()
        val set = choices[field.id].orEmpty()
        // For multi_choice fields, being filled in means the selection set is non-empty; for every
        // other type it means the trimmed text is non-empty.
        val missing = if (field.type == "multi_choice") set.isEmpty() else text.isEmpty()
        if (field.required && missing) return uiText("请填写：${field.label}", "Required: ${field.label}")
        // An optional field left empty is not validated further.
        if (text.isEmpty() && set.isEmpty()) continue
        // number needs a finite value of at most 1e12 in size, so "1e13" fails; date and time must
        // both parse and match the strict pattern, so "09:30:15" parses but fails the HH:mm regex;
        // a choice must equal an option id; text lengths match the input limits of 5000 and 500.
        val valid = when (field.type) {
            "number" -> text.toDoubleOrNull()?.let { it.isFinite() && abs(it) <= 1e12 } == true
            "date" -> runCatching { LocalDate.parse(text); text.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) }.getOrDefault(false)
            "time" -> runCatching { LocalTime.parse(text); text.matches(Regex("(?:[01]\\d|2[0-3]):[0-5]\\d")) }.getOrDefault(false)
            "single_choice" -> field.options.any { it.id == text }
            "multi_choice" -> set.all { id -> field.options.any { it.id == id } }
            "longtext" -> text.length <= 5000
            else -> text.length <= 500
        }
        // Only the first invalid field is reported; the user fixes it and submits again to see the
        // next one.
        if (!valid) return uiText("请检查：${field.label}", "Check: ${field.label}")
    }
    return null
}

/** Renders a runtime-defined guided form without hard-coded field names. */
@Composable
fun ConversationInteractionCard(
    envelope: ConversationInteractionEnvelope,
    tokens: AppThemeTokens,
    busy: Boolean = false,
    checkExpiry: Boolean = false,
    error: String? = null,
    embedded: Boolean = false,
    feedback: String? = null,
    showSummary: Boolean = true,
    onAction: (String, JSONObject?, String?) -> Unit = { _, _, _ -> }
) {
    // All local state below is keyed on id and version, so a new version from the server discards
    // edits made on the previous one.
    val snapshot = envelope.snapshot
    // The time is held in state so that advancing it recomposes the card and re-evaluates expiry.
    var now by remember(snapshot.id, snapshot.version) { mutableStateOf(Instant.now()) }
    // Sleeps until expiresAt, but never longer than 60s or shorter than 1ms, then refreshes now:
    // with 150s left it waits 60s, 60s and then 30s before the loop sees expiry and stops.
    LaunchedEffect(snapshot.id, snapshot.version) {
        while (!snapshot.expired(now)) {
            val remaining = Duration.between(now, snapshot.expiresAt).toMillis()
            delay(remaining.coerceIn(1L, 60000L))
            now = Instant.now()
        }
    }
    // Without checkExpiry the card is always read-only, which hides every action control.
    val readOnly = if (checkExpiry) snapshot.readOnly(now) else true
    // Input is editable only while the snapshot is collecting, not read-only and no action is in
    // flight.
    val editable = !readOnly && snapshot.status == "collecting" && !busy
    // Seeded from the saved answers; multi_choice fields also get a joined string here, but their
    // selection is tracked in selectedChoices.
    val formValues = remember(snapshot.id, snapshot.version, checkExpiry) {
        mutableStateOf(snapshot.fields.associate { it.id to fieldValue(snapshot, it) })
    }
    // Every field gets an entry, and a field whose answer is not a JSON array maps to an empty
    // set.
    val selectedChoices = remember(snapshot.id, snapshot.version, checkExpiry) {
        mutableStateOf(snapshot.fields.associate { field ->
            val array = snapshot.answers().optJSONArray(field.id) ?: JSONArray()
            field.id to (0 until array.length()).map { array.optString(it) }.toSet()
        })
    }
    // Holds the local validation message; it is cleared on every edit and on each new version.
    val inputError = remember(snapshot.id, snapshot.version) { mutableStateOf<String?>(null) }
    val shape = ContinuousRoundedCornerShape(16.dp)
    // The test tag includes the snapshot id and is exposed as a resource id, so UI tests can find
    // each card.
    val visualModifier = Modifier
        .fillMaxWidth()
        .testTag("interaction-card-${snapshot.id}")
        .semantics { testTagsAsResourceId = true }
    // selected is the state captured at render time: for multi_choice a selected option is removed
    // and any other option is added; for single choice the choice id is written, so tapping the
    // current radio leaves it selected.
    fun toggleChoice(field: InteractionField, selected: Boolean, choice: InteractionChoice) {
        inputError.value = null
        if (field.type == "multi_choice") {
            val old = selectedChoices.value[field.id].orEmpty()
            selectedChoices.value =
                selectedChoices.value + (field.id to if (selected) old - choice.id else old + choice.id)
        } else {
            formValues.value = formValues.value + (field.id to choice.id)
        }
    }

    // Validation runs first and stops the submit with a message; only valid state becomes an
    // "answer" action.
    fun submitAnswers() {
        inputError.value = answerError(snapshot.fields, formValues.value, selectedChoices.value)
        if (inputError.value != null) return
        val answers = JSONObject()
        snapshot.fields.forEach { field ->
            val text = formValues.value[field.id].orEmpty().trim()
            val selected = selectedChoices.value[field.id].orEmpty()
            // Optional empty fields are left out, except text, longtext, date and time fields,
            // which are sent as empty strings; an empty optional number or choice is omitted.
            if (!field.required && text.isEmpty() && selected.isEmpty() &&
                field.type !in setOf("text", "longtext", "date", "time")
            ) return@forEach
            answers.put(
                field.id,
                when (field.type) {
                    "multi_choice" -> JSONArray(field.options.filter { it.id in selected }.map { it.id })
                    "number" -> text.toDoubleOrNull() ?: JSONObject.NULL
                    else -> text
                }
            )
        }
        // An answer carries no proposal id.
        onAction("answer", answers, null)
    }
    // Only the tech theme outside embedded use gets the glass surface; everywhere else the
    // modifier adds nothing.
    val panel = Modifier
        .then(visualModifier)
        .then(
            if (tokens.isTech && !embedded) {
                Modifier.techGlassSurface(tokens, shape, true)
            } else {
                Modifier
            }
        )
    // The tech theme and embedded use both get a transparent surface with no shadow, leaving the
    // look to the glass modifier or the host.
    Surface(
        modifier = panel,
        shape = shape,
        color = if (tokens.isTech || embedded) Color.Transparent else tokens.background,
        shadowElevation = if (tokens.isTech || embedded) 0.dp else 5.dp
    ) {
        Column(
            Modifier.padding(
                horizontal = if (embedded) 24.dp else 20.dp,
                vertical = 20.dp
            ),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(snapshot.title, color = tokens.text, style = MaterialTheme.typography.titleSmall)
            Text(interactionStatus(snapshot, now), color = tokens.muted, style = MaterialTheme.typography.labelSmall)

            // A summary component in "ready" status hides its fields and shows only the summary
            // and proposals.
            val visibleFields = snapshot.fields.takeIf {
                snapshot.status != "ready" || snapshot.componentType != "summary"
            }.orEmpty()
            visibleFields.forEach { field ->
                if (readOnly || snapshot.status != "collecting") {
                    val value = fieldValue(snapshot, field)
                    val label = if (field.type != "multi_choice") {
                        // A single value is shown as the matching option label when one exists;
                        // otherwise the raw stored text is shown.
                        field.options.firstOrNull { it.id == value }?.label ?: value
                    } else {
                        // Each stored id is mapped to its option label, and ids with no matching
                        // option are shown as they are.
                        val ids = snapshot.answers().optJSONArray(field.id) ?: JSONArray()
                        (0 until ids.length()).map { index ->
                            field.options.firstOrNull { it.id == ids.optString(index) }?.label ?: ids.optString(index)
                        }.joinToString(", ")
                    }
                    Text("${field.label}: $label", color = tokens.text, style = MaterialTheme.typography.bodyMedium)
                } else {
                    // Required fields are marked with a trailing asterisk.
                    Text(
                        "${field.label}${if (field.required) " *" else ""}",
                        color = tokens.text,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    if (field.type == "single_choice" || field.type == "multi_choice") {
                        field.options.forEach { choice ->
                            val selected = if (field.type == "multi_choice") {
                                choice.id in selectedChoices.value[field.id].orEmpty()
                            } else {
                                formValues.value[field.id] == choice.id
                            }
                            // The whole row is clickable and runs the same toggle as the control,
                            // so tapping the label works too.
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .clickable(enabled = editable) { toggleChoice(field, selected, choice) },
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                if (field.type == "multi_choice") {
                                    Checkbox(
                                        checked = selected,
                                        onCheckedChange = { toggleChoice(field, selected, choice) },
                                        enabled = editable,
                                        colors = CheckboxDefaults.colors(
                                            checkedColor = tokens.inverse,
                                            checkmarkColor = tokens.inverseText
                                        )
                                    )
                                } else {
                                    RadioButton(
                                        selected = selected,
                                        onClick = { toggleChoice(field, selected, choice) },
                                        enabled = editable,
                                        colors = RadioButtonDefaults.colors(
                                            selectedColor = tokens.inverse,
                                            unselectedColor = tokens.muted
                                        )
                                    )
                                }
                                Text(
                                    choice.label,
                                    modifier = Modifier.weight(1f),
                                    color = tokens.text,
                                    style = MaterialTheme.typography.bodyMedium
                                )
                            }
                        }
                    } else {
                        val value = formValues.value[field.id].orEmpty()
                        // These limits are the same ones answerError checks; take() truncates
                        // pasted input so stored text never exceeds them.
                        val maxLength = if (field.type == "longtext") 5000 else 500
                        OutlinedTextField(
                            value = value,
                            onValueChange = { input ->
                                inputError.value = null
                                formValues.value = formValues.value + (field.id to input.take(maxLength))
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("interaction-field-${field.id}"),
                            enabled = editable,
                            placeholder = { Text(field.label) },
                            keyboardOptions = KeyboardOptions(
                                keyboardType = if (field.type == "number") KeyboardType.Decimal else KeyboardType.Text
                            ),
                            singleLine = field.type != "longtext",
                            minLines = if (field.type == "longtext") 3 else 1,
                            shape = ContinuousRoundedCornerShape(16.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedTextColor = tokens.text,
                                unfocusedTextColor = tokens.text,
                                focusedBorderColor = tokens.inverse,
                                unfocusedBorderColor = tokens.border,
                                cursorColor = tokens.inverse
                            )
                        )
                    }
                }
            }

            if (snapshot.proposals.isNotEmpty()) {
                // Starts on the proposal the server marks as selected; indexOfFirst returns -1
                // when there is none, which coerces to tab 0.
                val selectedIndex = remember(snapshot.id, snapshot.version) {
                    mutableStateOf(snapshot.proposals.indexOfFirst {
                        it.id == snapshot.selectedProposalId
                    }.coerceAtLeast(0))
                }
                ScrollableTabRow(
                    selectedTabIndex = selectedIndex.value,
                    containerColor = Color.Transparent,
                    contentColor = tokens.text,
                    edgePadding = 0.dp
                ) {
                    snapshot.proposals.forEachIndexed { index, proposal ->
                        Tab(
                            selected = index == selectedIndex.value,
                            onClick = { selectedIndex.value = index },
                            selectedContentColor = tokens.selectedText,
                            unselectedContentColor = tokens.muted,
                            text = { Text(proposal.title, style = navigationTabText()) }
                        )
                    }
                }
                // The index is reset with each id and version, so it always comes from the same
                // proposal list it was built on.
                val proposal = snapshot.proposals[selectedIndex.value]
                MarkdownMessageText(proposal.content, tokens)
                // Selecting a proposal requires a writable card, a status other than paused and
                // server permission; the button is disabled for the proposal already in use.
                if (!readOnly && snapshot.status != "paused" && envelope.allows("select_proposal")) {
                    TextButton(
                        onClick = { onAction("select_proposal", null, proposal.id) },
                        enabled = !busy && proposal.id != snapshot.selectedProposalId,
                        shape = CircleShape
                    ) {
                        Text(
                            if (proposal.id == snapshot.selectedProposalId) {
                                uiText("当前采用", "Selected")
                            } else {
                                uiText("采用此提案", "Use this proposal")
                            },
                            color = if (proposal.id == snapshot.selectedProposalId) tokens.selectedText else tokens.text
                        )
                    }
                }
            }
            if (showSummary && snapshot.summaryText.isNotBlank()) {
                MarkdownMessageText(snapshot.summaryText, tokens)
            }
            // The save target is labelled only before completion and only when the summary does
            // not already begin with the bold save-to marker.
            snapshot.saveTarget?.takeIf {
                snapshot.status != "completed" && !snapshot.summaryText.startsWith("**保存到**：")
            }?.let { target ->
                val label = when (target) {
                    "reminder" -> uiText("提醒", "Reminder")
                    "goal" -> uiText("目标", "Goal")
                    "life_note" -> uiText("生活记录", "Life note")
                    "memory_review" -> uiText("待审核记忆", "Memory review")
                    else -> null
                }
                // Unknown save targets map to null and show no line.
                label?.let {
                    Text(
                        uiText("保存至：$it", "Save to: $it"),
                        color = tokens.muted,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            // The presence of result_ref in the JSON form of the snapshot is used to tell that a
            // completed interaction produced a saved result.
            val hasResult = snapshot.toJson().optJSONObject("result_ref") != null
            // Non-blank feedback is shown unless it repeats the summary after trimming; otherwise
            // a completed snapshot with a result gets a default message, with its own wording for
            // memory_review.
            val message = feedback?.takeIf { it.isNotBlank() && it.trim() != snapshot.summaryText.trim() }
                ?: if (snapshot.status == "completed" && hasResult) {
                    if (snapshot.saveTarget == "memory_review") {
                        uiText("已生成待审核记忆草稿，请在待审核列表中确认内容。", "Memory draft created. Review it in pending memories.")
                    } else {
                        uiText("已保存，可以在对应页面查看。", "Saved. You can view it on the corresponding page.")
                    }
                } else null
            // The local validation error takes precedence over the error passed in from outside.
            message?.let { MarkdownMessageText(it, tokens, tokens.muted) }
            (inputError.value ?: error)?.let {
                Text(it, color = tokens.text, style = MaterialTheme.typography.bodySmall)
            }
            if (busy) {
                CircularProgressIndicator(Modifier.size(22.dp), color = tokens.inverse, strokeWidth = 2.dp)
            }
            // All action controls are hidden when the card is read-only, which includes every card
            // rendered with checkExpiry=false.
            if (!readOnly) {
                val primaryModifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .heightIn(min = 40.dp)
                val primaryPadding = PaddingValues(
                    horizontal = 20.dp,
                    vertical = 8.dp
                )
                // Submit needs both an editable state and server permission for "answer".
                if (editable && envelope.allows("answer")) {
                    Button(
                        onClick = ::submitAnswers,
                        modifier = primaryModifier.testTag("interaction-submit"),
                        shape = CircleShape,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = tokens.inverse,
                            contentColor = tokens.inverseText
                        ),
                        contentPadding = primaryPadding
                    ) {
                        Text(
                            uiText("提交", "Submit"),
                            fontWeight = FontWeight.Medium,
                            style = compactControlText()
                        )
                    }
                }
                // Confirm depends on snapshot.canConfirm() as well as permission, and is disabled
                // while busy.
                if (snapshot.canConfirm() && envelope.allows("confirm")) {
                    Button(
                        onClick = { onAction("confirm", null, null) },
                        modifier = primaryModifier.testTag("interaction-confirm"),
                        enabled = !busy,
                        shape = CircleShape,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = tokens.inverse,
                            contentColor = tokens.inverseText
                        ),
                        contentPadding = primaryPadding
                    ) {
                        Text(
                            uiText("确认保存", "Confirm save"),
                            fontWeight = FontWeight.Medium,
                            style = compactControlText()
                        )
                    }
                }
                // Resume is offered only for paused snapshots.
                if (snapshot.status == "paused" && envelope.allows("resume")) {
                    TextButton(
                        onClick = { onAction("resume", null, null) },
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        enabled = !busy,
                        shape = CircleShape
                    ) {
                        Text(uiText("恢复", "Resume"), color = tokens.text, style = compactControlText())
                    }
                }
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.Top
                ) {
                    // Edit and Pause are hidden while paused, leaving Resume; Cancel stays
                    // available in every status the server allows it for.
                    if (snapshot.status != "paused") {
                        if (envelope.allows("edit")) {
                            InteractionIcon(
                                icon = R.drawable.ic_lucide_pen_line,
                                label = uiText("修改", "Edit"),
                                tokens = tokens,
                                enabled = !busy
                            ) { onAction("edit", null, null) }
                        }
                        if (envelope.allows("pause")) {
                            TextButton(
                                onClick = { onAction("pause", null, null) },
                                enabled = !busy,
                                shape = CircleShape
                            ) {
                                Text(uiText("暂停", "Pause"), color = tokens.text, style = compactControlText())
                            }
                        }
                    }
                    if (envelope.allows("cancel")) {
                        InteractionIcon(
                            icon = R.drawable.ic_lucide_trash_2,
                            label = uiText("取消事项", "Cancel draft"),
                            tokens = tokens,
                            enabled = !busy
                        ) { onAction("cancel", null, null) }
                    }
                }
                // Direct answer sends the action with no payload and is shown whenever the server
                // allows it on a writable card.
                if (envelope.allows("direct_answer")) {
                    TextButton(
                        onClick = { onAction("direct_answer", null, null) },
                        enabled = !busy,
                        shape = CircleShape
                    ) {
                        Text(uiText("直接回答", "Answer directly"), color = tokens.text, style = compactControlText())
                    }
                }
            }
        }
    }
}
