package com.obtenor.android

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * The camera card of the QR scan page. It opens the bundled ML Kit scanner and a camera executor
 * for this scan and hands them, with the state slots and the latest callbacks, to
 * BundledQrScannerCameraContent. On leaving, it stops the analysis, unbinds the camera, drops the
 * posted focus steps and closes the scanner. Without a scanner only the frame is drawn.
 */
@Composable
internal fun BundledQrScannerCard(
    isActive: () -> Boolean,
    onPayload: (String) -> Unit,
    onError: (String) -> Unit,
    onStatus: (String) -> Unit,
    tokens: AppThemeTokens,
    showCloseButton: Boolean,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scanner = remember { runCatching { BundledQrScanner.open(context) }.getOrNull() }
    val alive = remember { AtomicBoolean(true) }
    val cameraExecutor = remember { Executors.newSingleThreadExecutor() }
    val delayedActions = remember { mutableListOf<Runnable>() }
    val counters = remember { Triple(AtomicBoolean(false), AtomicInteger(), AtomicInteger()) }
    val previewView = remember { mutableStateOf<PreviewView?>(null) }
    val cameraProvider = remember { mutableStateOf<ProcessCameraProvider?>(null) }
    val boundPreview = remember { mutableStateOf<Preview?>(null) }
    val boundAnalysis = remember { mutableStateOf<ImageAnalysis?>(null) }
    val cameraReady = remember { mutableStateOf(false) }
    DisposableEffect(Unit) {
        onDispose {
            alive.set(false)
            previewView.value?.let { view -> delayedActions.forEach(view::removeCallbacks) }
            boundAnalysis.value?.clearAnalyzer()
            cameraProvider.value?.unbind(*listOfNotNull(boundPreview.value, boundAnalysis.value).toTypedArray())
            cameraExecutor.shutdown()
            scanner?.close()
        }
    }
    BundledQrScannerCameraContent(
        scanner, alive, lifecycleOwner, rememberUpdatedState(isActive), context, cameraExecutor,
        ContextCompat.getMainExecutor(context), counters.first, counters.second, counters.third,
        rememberUpdatedState(onPayload), rememberUpdatedState(onError), rememberUpdatedState(onStatus), delayedActions,
        tokens, showCloseButton, onClose, previewView, cameraProvider, boundPreview, boundAnalysis, cameraReady,
    )()
}
