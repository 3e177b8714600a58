package com.obtenor.android

import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Decodes one camera frame with the ML Kit scanner; results come back on callbackExecutor. Frames
 * are skipped once a code was taken or the scanner stopped. The first non-blank QR text is handed on
 * once; three failed frames in a row end the camera scan with an error (the paste path stays). The
 * frame is closed when ML Kit is done with it, so CameraX delivers the next one.
 */
internal fun analyzeQrImageProxy(
    imageProxy: ImageProxy,
    scanner: BarcodeScanner,
    callbackExecutor: Executor,
    hasResolved: AtomicBoolean,
    frameCounter: AtomicInteger,
    failureCounter: AtomicInteger,
    isAlive: () -> Boolean,
    onPayload: (String) -> Unit,
    onError: (String) -> Unit,
    onStatus: (String) -> Unit,
) {
    val image = imageProxy.image
    if (image == null || hasResolved.get() || !isAlive()) {
        imageProxy.close()
        return
    }
    val frame = frameCounter.incrementAndGet()
    scanner.process(InputImage.fromMediaImage(image, imageProxy.imageInfo.rotationDegrees))
        .addOnSuccessListener(callbackExecutor) { barcodes ->
            failureCounter.set(0)
            val raw = barcodes.firstNotNullOfOrNull { it.rawValue?.takeIf(String::isNotBlank) }
            if (raw != null && isAlive() && hasResolved.compareAndSet(false, true)) {
                onPayload(raw)
            } else if (raw == null && frame % 90 == 0 && isAlive()) {
                onStatus(uiText("仍在寻找二维码，请让二维码完整进入取景框。", "Still looking for the QR code. Keep the whole code inside the frame."))
            }
        }
        .addOnFailureListener(callbackExecutor) { error ->
            if (failureCounter.incrementAndGet() >= 3 && isAlive() && hasResolved.compareAndSet(false, true)) {
                onError(
                    uiText(
                        "二维码识别失败，可重试或粘贴网页扫码内容。",
                        "QR recognition failed: ${error.message ?: "unknown error"}. You can still paste the Web scan payload.",
                    ),
                )
            }
        }
        .addOnCompleteListener(callbackExecutor) { imageProxy.close() }
}
