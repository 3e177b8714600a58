package com.obtenor.android

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * The chat tab page: the modes (choosing one prefills the draft) and the history button, then the
 * conversation (welcome guide, starter guide, messages, the reply on its way, the send-failed card),
 * the sticker panel, the voice status and the input row. A guide prompt fills a blank draft at once
 * and asks before replacing a typed one. The history sheet switches, renames, pins and deletes sessions; deleting asks first.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ChatTab(model: AvatarViewModel, tokens: AppThemeTokens) {
    val isEnglish = uiText("zh", "en") == "en"
    val uiState = CompanionChatUiState(
        messages = model.messages.toList(),
        pendingInput = model.pendingInput,
        companionStatus = model.modeHint,
        voiceStatus = model.voiceStatus,
        isSending = model.isSending,
        chatError = model.chatError,
        pendingConfirmation = model.pendingConfirmation,
        accountMode = model.accountMode,
        guestState = model.guestState(),
    )
    val guideReplacement = remember { mutableStateOf("") }
    val selectedChatAsset = remember { mutableStateOf<ChatAssetBrief?>(null) }
    val memorySelectionMessage = remember { mutableStateOf<ChatMessage?>(null) }
    val historyOpen = remember { mutableStateOf(false) }
    val searchQuery = remember { mutableStateOf("") }
    val editingSessionId = remember { mutableStateOf<String?>(null) }
    val editingTitle = remember { mutableStateOf("") }
    val pendingDeleteSessionId = remember { mutableStateOf<String?>(null) }
    val listState = rememberLazyListState()
    val context = LocalContext.current
    val confirmAfterNotificationPermission = remember { mutableStateOf(false) }
    val notificationLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        model.refreshNotificationPermissionStatus()
        if (granted && confirmAfterNotificationPermission.value) model.confirmPendingAction()
    }

    LaunchedEffect(model.activeChatSessionId) { model.refreshChatWelcome() }
    DisposableEffect(model) { ChatPageInputDispose(model) }
    CoarseLocationPermissionRequest(model)
    LaunchedEffect(model.chatScrollRequestNonce, uiState.messages.size, model.isSending, model.chatError) {
        if (listState.layoutInfo.totalItemsCount > 0) listState.animateScrollToItem(listState.layoutInfo.totalItemsCount - 1)
    }

    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            listOf(uiText("小伴", "Companion"), uiText("提醒", "Reminder"), uiText("目标", "Goal")).forEach { mode ->
                FilterChip(selected = uiState.companionStatus == mode, onClick = { model.selectMode(mode) }, label = { Text(mode) })
            }
            Spacer(Modifier.weight(1f))
            ChatIconButton(AppIcon.History, chatHistoryTitleText(), tokens) { historyOpen.value = true }
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth().pointerInput(model) { awaitEachGesture { watchLongPress(model) } }, state = listState, verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (model.chatWelcomeVisible) {
                item { with(ChatPageWelcomeItem(tokens, model, model.companionDisplayName, uiState, guideReplacement)) { Content() } }
            }
            if (model.showChatStarterGuide) {
                item {
                    ChatStarterGuide(
                        companionName = model.companionDisplayName,
                        tokens = tokens,
                        isEnglish = isEnglish,
                        onFillDraft = { prompt ->
                            if (model.pendingInput.isBlank()) model.pendingInput = prompt else guideReplacement.value = prompt
                        },
                        onOpenMemory = { model.selectedTab = AppTab.Memory },
                        onDismiss = model::dismissChatStarterGuide,
                    )
                }
            }
            val content = ChatPageItemContent(uiState.messages, model, tokens, selectedChatAsset, memorySelectionMessage)
            items(uiState.messages.size, key = { uiState.messages[it].id }) { index -> content.invoke(this, index) }
            if (uiState.isSending) {
                item { ChatTypingIndicatorItem(model, tokens).invoke(this) }
            }
            uiState.pendingConfirmation?.let { pending ->
                item { ChatPendingConfirmationItem(pending, model, notificationLauncher, context, tokens, confirmAfterNotificationPermission).invoke(this) }
            }
            uiState.chatError?.let { error ->
                item { ChatSendFailedItem(error, tokens).invoke(this) }
            }
        }
        ConversationInteractionHost(model.conversationInteractions, tokens)
        if (model.chatStickerSheetOpen) ChatStickerSheet(model, tokens)
        Text(uiState.voiceStatus, color = tokens.muted, style = MaterialTheme.typography.bodySmall)
        Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            ChatIconButton(AppIcon.Laugh, uiText("表情", "Stickers"), tokens) {
                model.chatStickerSheetOpen = !model.chatStickerSheetOpen
            }
            SoftInputField(
                value = model.pendingInput,
                onValueChange = { model.pendingInput = it },
                label = uiText("和${model.companionDisplayName}说点什么", "Message ${model.companionDisplayName}"),
                tokens = tokens,
                modifier = Modifier.weight(1f).onFocusChanged { model.chatInputFocused = it.isFocused },
                singleLine = false,
            )
            ChatVoiceButton(model, tokens)
            ChatIconButton(AppIcon.Send, uiText("发送", "Send"), tokens, enabled = model.pendingInput.isNotBlank() && !model.isSending) {
                model.sendMessage()
            }
        }
    }

    if (guideReplacement.value.isNotEmpty()) {
        AlertDialog(
            onDismissRequest = { guideReplacement.value = "" },
            title = { Text(uiText("替换输入框里的内容？", "Replace your draft?")) },
            text = { Text(guideReplacement.value) },
            confirmButton = {
                TextButton(onClick = {
                    model.pendingInput = guideReplacement.value
                    guideReplacement.value = ""
                }) { ChatGuideReplaceContinueLabel(tokens).invoke(this) }
            },
            dismissButton = { TextButton(onClick = { guideReplacement.value = "" }) { ChatGuideReplaceCancelLabel(tokens).invoke(this) } },
        )
    }
    if (historyOpen.value) {
        ModalBottomSheet(onDismissRequest = { historyOpen.value = false }, containerColor = tokens.panel) {
            val query = searchQuery.value.trim()
            ChatHistorySheetContent(
                model = model,
                tokens = tokens,
                filteredSessions = model.chatSessions.filter {
                    query.isEmpty() || it.title.contains(query, true) || it.lastMessagePreview.contains(query, true)
                },
                onSelectSession = { id ->
                    model.switchChatSession(id)
                    historyOpen.value = false
                },
                searchQuery = searchQuery,
                editingSessionId = editingSessionId,
                editingTitle = editingTitle,
                pendingDeleteSessionId = pendingDeleteSessionId,
            )
        }
    }
    pendingDeleteSessionId.value?.let { id -> ChatSessionDeleteDialog(model, tokens, id, pendingDeleteSessionId) }
    memorySelectionMessage.value?.let { message -> ChatMemorySelectionDialog(message, model, memorySelectionMessage) }
}
