/*
 * Renders a screen that lists memory facts with their sharing permissions and lets the user revoke
 * sharing one at a time or in a batch, always through a confirmation dialog. MemorySharingPage
 * keeps only local UI state: selection mode, the checked ids, the ids awaiting confirmation, the
 * batch just submitted and a receipt notice. The caller supplies the facts, the loading and status
 * flags, and the revoke progress. Control runs from the Select toggle to the row checkboxes, then
 * the Revoke button, then the dialog, then onRevoke. Once the caller's busy signals clear, an
 * effect counts the outcome into the notice. The content height is capped by the visible window
 * height, which is measured from view-tree layout callbacks.
 */
package com.obtenor.android

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Revoke progress comes only from the caller through revokingIds, revoking and errors. This
 * composable never changes facts itself; it only reports chosen ids through onRevoke.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun MemorySharingPage(
    facts: List<StableMemoryFact>,
    loading: Boolean,
    status: String,
    tokens: AppThemeTokens,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    revokingIds: Set<String> = emptySet(),
    revoking: Boolean = false,
    errors: Map<String, String> = emptyMap(),
    onRevoke: (List<String>) -> Unit = {}
) {
    // Turns on the per-row checkboxes, the select-all row and the bottom revoke bar.
    var selecting by remember { mutableStateOf(false) }
    // May hold stale ids between compositions; the effect below trims it to the selectable set.
    var selected by remember { mutableStateOf(emptySet<String>()) }
    // While non-null the confirmation dialog is shown. It holds either the whole selection or the
    // single id requested from a row.
    var pending by remember { mutableStateOf<List<String>?>(null) }
    // Holds the batch passed to onRevoke until the caller reports it is no longer busy, so the
    // result can be counted afterwards.
    var submitted by remember { mutableStateOf(emptyList<String>()) }
    var notice by remember { mutableStateOf("") }
    // Either the batch flag or any per-id revoke in flight counts as busy, and most controls
    // disable while it holds.
    val busy = revoking || revokingIds.isNotEmpty()
    val viewportHeight = sharingWindowViewportHeight()
    // Only facts whose sharing is non-null and enabled can be selected or revoked; a fact with
    // null sharing is listed but never selectable.
    val selectable = facts.filter { fact -> fact.sharing?.enabled == true }.map(StableMemoryFact::id).toSet()
    // Effect keys are compared by equality, so the set rebuilt on each composition restarts the
    // effect only when its contents change.
    LaunchedEffect(selectable, busy, errors, submitted) {
        // For example, selected {a, b, c} and selectable {a, c} gives {a, c}, so facts that are
        // already revoked drop out of the selection.
        selected = selected intersect selectable
        if (submitted.isNotEmpty() && !busy) {
            // Ids that still have an error or are still shared were not revoked.
            val failed = submitted.count { id -> errors.containsKey(id) || id in selectable }
            // For example, with submitted [a, b, c], b present in errors and c still shared,
            // failed is 2 and revoked is 1. An id that is both in errors and still shared counts
            // once.
            val revoked = submitted.size - failed
            notice = if (failed == 0) {
                uiText("已撤销 $revoked 条授权，原始记忆已保留。", "Revoked $revoked permissions. Original memories are retained.")
            } else {
                uiText("已撤销 $revoked 条，$failed 条未完成，请核对后重试。", "Revoked $revoked; $failed were not completed. Review before retrying.")
            }
            // Clearing the batch stops the same result from being counted again. It also changes a
            // key, so the effect runs once more with nothing to report.
            submitted = emptyList()
        }
        // Leaves selection mode once nothing is left to select, but not during a revoke, so the
        // progress text stays visible until the batch finishes.
        if (selectable.isEmpty() && !busy) {
            selecting = false
        }
    }
    ThemeSystemBars(tokens, true)
    Box(
        Modifier
            .fillMaxSize()
            .background(tokens.background)
            .safeDrawingPadding()
            .semantics {
                // Exposes the testTag values below as resource ids to UI automation.
                testTagsAsResourceId = true
            },
        contentAlignment = Alignment.TopCenter
    ) {
        // The height cap applies only after the viewport has been measured; before that the column
        // simply fills its parent. heightIn comes before fillMaxSize so that the cap limits the
        // fill.
        Column(
            Modifier
                .widthIn(max = 640.dp)
                .then(viewportHeight?.let { height -> Modifier.heightIn(max = height) } ?: Modifier)
                .fillMaxSize()
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                SharingToolbarIcon(R.drawable.ic_lucide_arrow_left, uiText("返回", "Back"), tokens, onClick = onBack)
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(3.dp)
                ) {
                    Text(
                        text = uiText("分享授权", "Sharing permissions"),
                        color = tokens.text,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 31.sp,
                        letterSpacing = 0.sp,
                        modifier = Modifier
                            .testTag("sharing-heading")
                            .semantics { heading() }
                    )
                    // Loading takes precedence over a status message, and a status message takes
                    // precedence over the count. The polite live region lets accessibility
                    // services announce each change.
                    Text(
                        text = when {
                            loading -> uiText("正在读取…", "Loading…")
                            status.isNotBlank() -> uiText("暂未同步", "Not synced")
                            else -> uiText("${facts.size} 条记忆", "${facts.size} memories")
                        },
                        color = tokens.muted,
                        fontSize = 13.sp,
                        lineHeight = 18.sp,
                        letterSpacing = 0.sp,
                        modifier = Modifier
                            .testTag("sharing-count")
                            .semantics { liveRegion = LiveRegionMode.Polite }
                    )
                }
                // Refresh is blocked while a load or a revoke runs, so the list cannot be replaced
                // during a batch.
                SharingToolbarIcon(
                    R.drawable.ic_lucide_refresh_cw,
                    uiText("刷新", "Refresh"),
                    tokens,
                    enabled = !loading && !busy,
                    onClick = onRefresh
                )
            }
            // The selection header appears only when there is at least one fact to show.
            if (facts.isNotEmpty()) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    if (selecting) {
                        // Select-all counts as checked only when the selection equals the
                        // selectable set exactly. Checking it takes every selectable id, and
                        // unchecking it clears the selection.
                        Row(
                            Modifier
                                .toggleable(
                                    value = selected == selectable,
                                    enabled = !busy && !loading,
                                    role = Role.Checkbox,
                                    onValueChange = { checked ->
                                        selected = if (checked) selectable else emptySet()
                                    }
                                )
                                .padding(end = 12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // onCheckedChange is null so the clickable Row handles the tap and
                            // exposes a single checkbox node to accessibility.
                            Checkbox(
                                checked = selected == selectable,
                                onCheckedChange = null,
                                enabled = !busy && !loading,
                                colors = CheckboxDefaults.colors(
                                    checkedColor = tokens.inverse,
                                    uncheckedColor = tokens.muted,
                                    checkmarkColor = tokens.inverseText
                                )
                            )
                            Text(uiText("全选", "Select all"), color = tokens.text, fontSize = 14.sp, letterSpacing = 0.sp)
                        }
                    } else {
                        Text(uiText("授权列表", "Authorized memories"), color = tokens.muted, fontSize = 14.sp, letterSpacing = 0.sp)
                    }
                    // Entering or leaving selection mode always starts from an empty selection and
                    // hides the last receipt.
                    TextButton(
                        onClick = {
                            selecting = !selecting
                            selected = emptySet()
                            notice = ""
                        },
                        enabled = !busy && !loading && selectable.isNotEmpty()
                    ) {
                        Text(
                            text = uiText(if (selecting) "完成" else "选择", if (selecting) "Done" else "Select"),
                            color = if (busy || loading || selectable.isEmpty()) tokens.muted else tokens.inverse,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium,
                            letterSpacing = 0.sp
                        )
                    }
                }
            }
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(start = 20.dp, top = 0.dp, end = 20.dp, bottom = 28.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                item(key = "privacy") {
                }
                // The receipt from the last finished batch stays until the user toggles selection
                // mode or confirms another revoke.
                if (notice.isNotBlank()) {
                    item(key = "receipt") {
                        Text(notice, color = tokens.muted, fontSize = 13.sp)
                    }
                }
                // Hidden while loading so that an old status does not show alongside a fresh load.
                if (status.isNotBlank() && !loading) {
                    item(key = "error") {
                        Text(status, color = tokens.text, fontSize = 13.sp)
                    }
                }
                if (loading && facts.isEmpty()) {
                    item(key = "loading") {
                    }
                } else if (!loading && status.isBlank() && facts.isEmpty()) {
                    item(key = "empty") {
                    }
                }
                // Rows are keyed by fact id, so item state follows the fact when the list changes
                // order or loses items.
                items(facts, key = { fact -> fact.id }) { fact ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        if (selecting) {
                            // A row whose fact is not shared stays visible but its checkbox is
                            // disabled.
                            Checkbox(
                                checked = fact.id in selected,
                                onCheckedChange = { checked ->
                                    selected = if (checked) selected + fact.id else selected - fact.id
                                },
                                enabled = (fact.id in selectable) && !busy && !loading
                            )
                        }
                        // The row counts as busy during a batch or while its own id is being
                        // revoked. The first callback adds this row's id to the selection; the
                        // second opens the dialog for just this fact.
                        SharingItemContent(fact, tokens, pending.orEmpty(), selected, false, loading, busy || fact.id in revokingIds, errors, selectable, { id -> selected = selected + id }, { pending = listOf(it.id) })
                    }
                }
            }
            if (selecting) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 14.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // While busy, the count is replaced by progress text; the effect keeps
                    // selection mode open until the batch ends.
                    Text(
                        text = if (busy) {
                            uiText("正在逐条撤销授权…", "Revoking permissions…")
                        } else {
                            uiText("已选 ${selected.size} 条", "${selected.size} selected")
                        },
                        color = tokens.muted,
                        fontSize = 13.sp,
                        lineHeight = 18.sp,
                        letterSpacing = 0.sp
                    )
                    // Only opens the dialog; nothing is revoked until the user confirms.
                    Button(
                        onClick = { pending = selected.toList() },
                        enabled = selected.isNotEmpty() && !busy && !loading,
                        shape = CircleShape,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = tokens.inverse,
                            contentColor = tokens.inverseText,
                            disabledContainerColor = tokens.soft,
                            disabledContentColor = tokens.muted
                        ),
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .testTag("sharing-revoke-selected")
                    ) {
                        Text(uiText("撤销", "Revoke"))
                    }
                }
            }
        }
    }
    // Targets are filtered again against the current selectable set. For example, if pending is
    // [a, b] and b stopped being shared meanwhile, the title reads "Revoke 1 permissions?" and
    // only a is sent.
    pending?.let { requested ->
        val targets = requested.filter { id -> id in selectable }
        // Confirm clears pending to close the dialog and records submitted before calling
        // onRevoke, so the result effect can count the batch. Dismiss or Cancel leaves the
        // selection unchanged.
        AlertDialog(
            onDismissRequest = { pending = null },
            modifier = Modifier
                .semantics { testTagsAsResourceId = true }
                .testTag("sharing-revoke-dialog"),
            title = {
                Text(
                    uiText("撤销 ${targets.size} 条授权？", "Revoke ${targets.size} permissions?"),
                    fontSize = 20.sp,
                    letterSpacing = 0.sp,
                    modifier = Modifier
                        .testTag("sharing-revoke-title")
                )
            },
            text = {
                Text(uiText("仅撤销分享授权，原始记忆不会被删除。", "Only sharing permissions are revoked; original memories are not deleted."))
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        pending = null
                        notice = ""
                        submitted = targets
                        onRevoke(targets)
                    },
                    enabled = targets.isNotEmpty() && !busy && !loading,
                    modifier = Modifier
                        .testTag("sharing-revoke-confirm")
                ) { Text(uiText("确认", "Confirm")) }
            },
            dismissButton = {
                TextButton(onClick = { pending = null }) { Text(uiText("取消", "Cancel")) }
            },
            containerColor = tokens.surface,
            textContentColor = tokens.muted,
            titleContentColor = tokens.text
        )
    }
}

// Height of the visible window area below the top safe-drawing inset, or null until measured.
@Composable
private fun sharingWindowViewportHeight(): Dp? {
    // The state is keyed to the host view, so a new view starts unmeasured.
    val view = LocalView.current
    val density = LocalDensity.current
    val visibleHeight = remember(view) { mutableStateOf<Int?>(null) }
    // The layout listener remeasures after every layout pass. The direct call supplies a first
    // value without waiting for the next pass, and onDispose detaches the listener so it stops
    // writing to the forgotten state.
    DisposableEffect(view) {
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            refreshViewport(view, visibleHeight)
        }
        view.viewTreeObserver.addOnGlobalLayoutListener(listener)
        refreshViewport(view, visibleHeight)
        onDispose {
            view.viewTreeObserver.removeOnGlobalLayoutListener(listener)
        }
    }
    // The top safe-drawing inset is in pixels, matching the measured height.
    val topInset = WindowInsets.safeDrawing.getTop(density)
    val height = visibleHeight.value ?: return null
    // For example, a height of 2000 px with a 100 px inset gives 1900 px converted to dp. The
    // floor of 1 keeps the cap positive.
    return with(density) {
        (height - topInset).coerceAtLeast(1).toDp()
    }
}

/**
 * Writes into state the distance from the view's top on screen to the bottom of the visible
 * display frame.
 */
private fun refreshViewport(view: View, state: MutableState<Int?>) {
    // A detached view leaves the previous value, or null, unchanged.
    if (!view.isAttachedToWindow) {
        return
    }
    val frame = Rect()
    val location = IntArray(2)
    view.getWindowVisibleDisplayFrame(frame)
    view.getLocationOnScreen(location)
    // A zero-height frame is ignored. For example, a frame bottom of 1800 with the view top at 60
    // stores 1740. Writing an equal value does not trigger recomposition, because mutable state
    // compares values structurally.
    if (frame.height() > 0) {
        state.value = (frame.bottom - location[1]).coerceAtLeast(1)
    }
}

/**
 * Draws a round icon button whose tooltip appears on pointer hover rather than on long press.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SharingToolbarIcon(
    icon: Int,
    label: String,
    tokens: AppThemeTokens,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    val tooltipState = rememberTooltipState()
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    // Each change of hover or enabled restarts the effect, which cancels a show still running. A
    // disabled button therefore dismisses its tooltip even while it is hovered.
    LaunchedEffect(hovered, enabled) {
        if (hovered && enabled) {
            tooltipState.show()
        } else {
            tooltipState.dismiss()
        }
    }
    TooltipBox(
        positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
        tooltip = { PlainTooltip(containerColor = tokens.inverse, contentColor = tokens.inverseText) { Text(label) } },
        state = tooltipState
    ) {
        Surface(
            shape = CircleShape,
            color = tokens.surface
        ) {
            // The same interaction source feeds the hover state above, so hovering the button
            // drives the tooltip. The label doubles as the icon's content description.
            IconButton(
                onClick = onClick,
                enabled = enabled,
                interactionSource = source
            ) {
                Icon(
                    painter = painterResource(icon),
                    contentDescription = label,
                    tint = tokens.text
                )
            }
        }
    }
}
