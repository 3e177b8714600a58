/*
 * Shows the read-only page that a chat link opens, choosing the layout by destination. Sharing is
 * handed whole to MemorySharingPage. Reminders and facts become title and detail rows in a lazy
 * list. All data is read from the view model's navigation state. Refresh calls
 * openConversationDestination again with the same request. The back gesture and the Back button
 * both call closeConversationNavigationReadOnly.
 */
package com.obtenor.android

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The read-only view that an in-chat navigation link opens above the current tab: the sharing
 * permissions, the confirmed facts or the reminders. Back returns to the tab the link was followed
 * from; Refresh reloads the view.
 */
@Composable
internal fun ConversationNavigationReadOnly(request: NavigationDestination, model: AvatarViewModel, tokens: AppThemeTokens) {
    // This is registered before any branch, so the system back gesture closes the page for every
    // destination, including the sharing page.
    BackHandler(onBack = model::closeConversationNavigationReadOnly)
    // The sharing permissions list; revoking goes through the view model's sharing controller.
    if (request == NavigationDestination.Sharing) {
        // The sharing page gets its revoke progress and errors from memoryFactSharing: the busy
        // ids, a batch flag and the errors.
        MemorySharingPage(
            facts = model.navigationFacts,
            loading = model.navigationReadOnlyLoading,
            status = model.navigationLoadStatus,
            tokens = tokens,
            onBack = model::closeConversationNavigationReadOnly,
            onRefresh = { model.openConversationDestination(request) },
            revokingIds = model.memoryFactSharing.busyIds,
            revoking = model.memoryFactSharing.batchBusy,
            errors = model.memoryFactSharing.errors,
            onRevoke = model::revokeMemorySharing,
        )
        // Returning here keeps the generic list below from also drawing under the sharing page.
        return
    }
    // Confirmed facts come from the navigation's own read; reminders from the overview.
    val rows = if (request == NavigationDestination.Reminders) {
        // Deleted reminders are dropped. The detail is the due time, else the note, else an empty
        // string.
        model.reminders.filter { it.status != "deleted" }.map { it.title to (it.dueAt ?: it.note.orEmpty()) }
    } else {
        // Any destination other than Reminders shows navigationFacts as title and value pairs.
        model.navigationFacts.map { it.title to it.value }
    }
    Surface(Modifier.fillMaxSize(), color = tokens.background) {
        LazyColumn(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    CompactSecondaryButton(uiText("返回", "Back"), tokens, model::closeConversationNavigationReadOnly)
                    // Refresh is disabled while navigationReadOnlyLoading is true, so it cannot be
                    // tapped again until the load ends.
                    CompactSecondaryButton(uiText("刷新", "Refresh"), tokens, { model.openConversationDestination(request) }, enabled = !model.navigationReadOnlyLoading)
                }
            }
            item { Text(uiText(request.chinese, request.english), color = tokens.text, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold) }
            // A blank status adds no line.
            if (model.navigationLoadStatus.isNotBlank()) item { Text(model.navigationLoadStatus, color = tokens.muted) }
            // The empty note waits for loading to end, so it does not appear while a load is still
            // running.
            if (rows.isEmpty() && !model.navigationReadOnlyLoading) {
                item { Text(uiText("这里还没有内容。", "Nothing here yet."), color = tokens.muted) }
            }
            // Items have no key, so rows are tracked by their position in rows.
            items(rows) { (title, detail) ->
                AppCard(tokens) {
                    Text(title, color = tokens.text, fontWeight = FontWeight.Bold)
                    // A blank detail is left out, so a reminder with no due time and no note shows
                    // its title alone.
                    if (detail.isNotBlank()) Text(detail, color = tokens.muted, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
