/*
 * Builds a composable avatar photo picker. It returns a tap handler that shows a one-time
 * disclosure dialog, records in private shared preferences that the user agreed, and then opens
 * the system image-only photo picker. Each launch is tagged with the owner it was opened for. The
 * result callback forwards a URI only when that tag still matches the current owner. If launching
 * throws, the tag is cleared and an "unavailable" dialog is shown instead.
 */
package com.obtenor.android

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
fun rememberAvatarPhotoPicker(
    owner: String,
    tokens: AppThemeTokens,
    onSelected: (Uri) -> Unit
): () -> Unit {
    val context = LocalContext.current
    val preferences = remember(context) {
        context.getSharedPreferences("avatar-photo-disclosure", Context.MODE_PRIVATE)
    }
    // Keyed on owner, so a pending dialog resets when the owner changes.
    var showExplain by remember(owner) { mutableStateOf(false) }
    var showUnavailable by remember(owner) { mutableStateOf(false) }
    // Not keyed on owner, so the tag survives an owner change and the callback can detect the
    // mismatch.
    var pendingOwner by remember { mutableStateOf<String?>(null) }
    // The launcher callback is registered once, so it reads the latest owner and onSelected
    // through these holders rather than stale captures.
    val currentOwner = rememberUpdatedState(owner)
    val currentOnSelected = rememberUpdatedState(onSelected)
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        val launchedOwner = pendingOwner
        // Cleared before the check so a later result never reuses this launch's tag. For example,
        // if the picker opens for "A" and the owner becomes "B" before the result arrives, "A" !=
        // "B" and the URI is dropped.
        pendingOwner = null
        // Drop a result that belongs to a picker opened for another owner.
        if (uri != null && launchedOwner == currentOwner.value) {
            currentOnSelected.value(uri)
        }
    }
    // On Continue, the flag is saved before launching, so later taps skip the dialog even if this
    // launch fails.
    if (showExplain) {
        AvatarPhotoDisclosure(
            tokens = tokens,
            onCancel = { showExplain = false },
            onContinue = {
                showExplain = false
                preferences.edit().putBoolean("explained-v1", true).apply()
                launchPicker(owner, launcher, { pendingOwner = it }, { showUnavailable = true })
            }
        )
    }
    if (showUnavailable) {
        AlertDialog(
            onDismissRequest = { showUnavailable = false },
            title = {
                Text(uiText("暂时无法打开相册", "Photos unavailable"), color = tokens.text)
            },
            text = {
                Text(
                    uiText(
                        "请稍后重试，当前头像不会改变。",
                        "Try again later. Your current appearance is unchanged."
                    ),
                    color = tokens.text
                )
            },
            confirmButton = {
                TextButton(onClick = { showUnavailable = false }) {
                    Text(uiText("知道了", "OK"), color = tokens.inverse)
                }
            },
            shape = ContinuousRoundedCornerShape(24.dp),
            containerColor = tokens.surface
        )
    }
    // The handler checks the stored flag on every tap. Before the user has agreed, it only raises
    // the disclosure dialog.
    return {
        if (preferences.getBoolean("explained-v1", false)) {
            launchPicker(owner, launcher, { pendingOwner = it }, { showUnavailable = true })
        } else showExplain = true
    }
}

private fun launchPicker(
    owner: String,
    launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    setOwner: (String?) -> Unit,
    showUnavailable: () -> Unit
) {
    // The tag must be set before launch, because the picker's result is delivered to a callback
    // that reads it.
    setOwner(owner)
    try {
        launcher.launch(
            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
        )
    } catch (e: RuntimeException) {
        // The tag is reset so a stray result can't match, and the user sees the unavailable dialog
        // instead of silence.
        setOwner(null)
        showUnavailable()
    }
}

/**
 * Shows the disclosure with OK and Cancel buttons. Dismissing outside the dialog counts as Cancel,
 * and the caller decides what Continue stores.
 */
@Composable
fun AvatarPhotoDisclosure(
    tokens: AppThemeTokens,
    onCancel: () -> Unit,
    onContinue: () -> Unit
) {
    // Both buttons keep a minimum height of 48dp.
    AlertDialog(
        onDismissRequest = onCancel,
        title = {
            Text(
                uiText("头像照片说明", "Photo access")
            )
        },
        text = {
            Text(
                uiText(
                    "我们需要访问你选择的照片以更换头像。",
                    "We need access to the photo you choose to change your avatar."
                )
            )
        },
        confirmButton = {
            Button(
                onClick = onContinue,
                modifier = Modifier.heightIn(min = 48.dp),
                shape = CircleShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = tokens.inverse,
                    contentColor = tokens.inverseText
                )
            ) {
                Text(uiText("知道了", "OK"))
            }
        },
        dismissButton = {
            TextButton(
                onClick = onCancel,
                modifier = Modifier.heightIn(min = 48.dp),
                shape = CircleShape
            ) {
                Text(uiText("取消", "Cancel"), color = tokens.text)
            }
        },
        shape = ContinuousRoundedCornerShape(24.dp),
        containerColor = tokens.surface,
        titleContentColor = tokens.text,
        textContentColor = tokens.text
    )
}
