package com.obtenor.android

import android.Manifest
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The Web-login QR scan page, by phase: the camera permission request, the camera (the bundled
 * scanner card, with the way to paste the content instead), the pasted content, the browser's
 * details to approve, and the outcome. Close stops the scan; a login the server already accepted stays accepted.
 */
@Composable
internal fun qrScanContent(model: AvatarViewModel, tokens: AppThemeTokens) {
    val snapshot = model.qrScanUi
    val manualText = remember(snapshot.attempt) { mutableStateOf("") }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { model.onQrCameraPermissionResult(it) }
    BackHandler(onBack = model::stopQrScanner)
    LaunchedEffect(model.qrCameraPermissionRequestNonce) {
        if (model.takeQrPermissionLaunch()) permission.launch(Manifest.permission.CAMERA)
    }
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        SectionTitle(uiText("扫码登录网页版", "Sign in on the Web by QR"), model.qrLoginStatus, tokens)
        model.qrLoginError?.let { Text(it, color = tokens.error, style = MaterialTheme.typography.bodyMedium) }
        when (snapshot.phase) {
            QrScanPhase.Camera -> {
                Box(Modifier.fillMaxWidth().weight(1f)) {
                    key(snapshot.attempt) {
                        BundledQrScannerCard(
                            { model.isQrScanCurrent(snapshot.attempt, QrScanPhase.Camera) },
                            { model.resolveQrLoginPayload(it, snapshot.attempt) },
                            { model.qrScannerFailed(snapshot.attempt, it) },
                            { model.qrLoginStatus = it },
                            tokens, false, model::stopQrScanner,
                        )
                    }
                }
                ActionButton(uiText("粘贴扫码内容", "Paste scan content"), false, tokens) {
                    model.useManualQrInput(snapshot.attempt)
                }
            }
            QrScanPhase.Manual -> {
                SoftInputField(manualText.value, { manualText.value = it }, uiText("网页扫码内容", "Web scan content"), tokens)
                ActionButton(uiText("识别", "Recognize"), true, tokens) { model.resolveQrLoginPayload(manualText.value, snapshot.attempt) }
            }
            QrScanPhase.Confirming -> model.qrLoginPayload?.let { payload ->
                Text(
                    uiText(
                        "登录设备：${payload.requestDeviceName ?: "网页"} · 核对码 ${payload.verificationCode ?: "—"}",
                        "Device: ${payload.requestDeviceName ?: "Web"} · check code ${payload.verificationCode ?: "—"}",
                    ),
                    color = tokens.text,
                )
                ActionButton(uiText("确认登录", "Approve login"), true, tokens) { model.approveQrLoginPayload(snapshot.attempt, payload) }
            }
            else -> Unit
        }
        ActionButton(if (snapshot.phase == QrScanPhase.Finished) uiText("完成", "Done") else uiText("关闭", "Close"), false, tokens) {
            model.stopQrScanner()
        }
    }
}
