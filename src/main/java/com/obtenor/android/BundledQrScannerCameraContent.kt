/*
 * Shows a full-screen camera QR scanner in Compose. It embeds a CameraX PreviewView, binds a
 * preview and an image-analysis use case to the back camera, and sends every analysed frame to
 * analyzeQrImageProxy along with the ML Kit scanner. The constructor passes in all shared state:
 * MutableState holders receive the view, the provider, the bound use cases and a readiness flag,
 * and State-wrapped callbacks are read at the moment they are called. Each asynchronous step
 * checks scannerAlive again before it touches the camera or reports status. After binding, a timed
 * series of zoom and focus runnables is posted, while a Canvas draws the scan frame and an
 * optional close button sits on top.
 */
package com.obtenor.android

import android.content.Context
import android.util.Size
import android.view.MotionEvent
import androidx.camera.camera2.interop.Camera2Interop
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.google.mlkit.vision.barcode.BarcodeScanner
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Implements a composable function type, so an instance can be invoked directly as composable
 * content. It creates no state of its own: counters, flags, executors and the MutableState slots
 * it fills all come from the caller, who can observe them.
 */
internal class BundledQrScannerCameraContent(
    private val barcodeScanner: BarcodeScanner?,
    private val alive: AtomicBoolean,
    private val lifecycleOwner: LifecycleOwner,
    private val latestIsActive: State<() -> Boolean>,
    private val context: Context,
    private val cameraExecutor: ExecutorService,
    private val callbackExecutor: Executor,
    private val hasResolved: AtomicBoolean,
    private val frameCounter: AtomicInteger,
    private val failureCounter: AtomicInteger,
    private val latestPayload: State<(String) -> Unit>,
    private val latestError: State<(String) -> Unit>,
    private val latestStatus: State<(String) -> Unit>,
    private val delayedActions: MutableList<Runnable>,
    private val tokens: AppThemeTokens,
    private val showCloseButton: Boolean,
    private val onClose: () -> Unit,
    private val previewView: MutableState<PreviewView?>,
    private val cameraProvider: MutableState<ProcessCameraProvider?>,
    private val boundPreview: MutableState<Preview?>,
    private val boundAnalysis: MutableState<ImageAnalysis?>,
    private val cameraReady: MutableState<Boolean>,
) : @Composable () -> Unit {

    /**
     * Emits the UI and, as a side effect of the view factory, starts the asynchronous camera
     * setup. The camera is bound to lifecycleOwner, so the owner's lifecycle stops it, not
     * recomposition.
     */
    @Composable
    override fun invoke() {
            // Box children are drawn in order, so the Canvas frame and the close button are
            // painted over the camera preview.
            Box(modifier = Modifier.fillMaxSize()) {
                // When barcodeScanner is null, no PreviewView is created and no camera is opened.
                // Only the frame overlay and the optional close button appear.
                barcodeScanner?.let { scanner ->
                    val analyzerExecutor = cameraExecutor
                    // The analyzer runs on the camera executor. The callback executor is only
                    // handed on to analyzeQrImageProxy.
                    val mainExecutor = callbackExecutor
                    // The factory runs when AndroidView first creates its view, so the camera
                    // setup below happens once per created PreviewView and not on every
                    // recomposition.
                    AndroidView(
                        factory = { viewContext ->
                            PreviewView(viewContext).also { view ->
                                previewView.value = view
                                // FILL_CENTER crops the preview to fill the view. The view's
                                // meteringPointFactory takes this crop into account, so tap
                                // coordinates still map to the right sensor area.
                                view.scaleType = PreviewView.ScaleType.FILL_CENTER
                                // COMPATIBLE mode renders through a TextureView.
                                view.implementationMode = PreviewView.ImplementationMode.COMPATIBLE
                                // The provider arrives through a future, and its listener runs on
                                // the main executor of viewContext (passed at the end of
                                // addListener). That is why the view can be touched and state
                                // written inside it.
                                val future = ProcessCameraProvider.getInstance(viewContext)
                                future.addListener(
                                    {
                                        // The scanner may have been closed or deactivated while
                                        // the provider was resolving. Returning here skips get()
                                        // and all binding.
                                        if (!scannerAlive(alive, lifecycleOwner, context, latestIsActive)) {
                                            return@addListener
                                        }
                                        // Every failure from get(), the builders or
                                        // bindToLifecycle goes to onFailure. An early
                                        // return@runCatching counts as success, so it reports no
                                        // error.
                                        runCatching {
                                            val provider = future.get()
                                            // Checked again after get(), because get() can take
                                            // time and the scanner may have stopped meanwhile.
                                            if (!scannerAlive(alive, lifecycleOwner, context, latestIsActive)) {
                                                return@runCatching
                                            }
                                            // The provider is published before any use case is
                                            // built, so it stays recorded even if a later step
                                            // throws.
                                            cameraProvider.value = provider
                                            // Camera2Interop asks for continuous-picture autofocus
                                            // and automatic exposure on the preview stream.
                                            val preview = Preview.Builder()
                                                .apply {
                                                    Camera2Interop.Extender(this)
                                                        .setCaptureRequestOption(
                                                            android.hardware.camera2.CaptureRequest.CONTROL_AF_MODE,
                                                            android.hardware.camera2.CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
                                                        )
                                                        .setCaptureRequestOption(
                                                            android.hardware.camera2.CaptureRequest.CONTROL_AE_MODE,
                                                            android.hardware.camera2.CaptureRequest.CONTROL_AE_MODE_ON
                                                        )
                                                }
                                                .build()
                                                .also { previewUseCase ->
                                                    previewUseCase.setSurfaceProvider(view.surfaceProvider)
                                                }
                                            // The analysis stream targets 1440x1080 and uses the
                                            // same AF/AE options as the preview. KEEP_ONLY_LATEST
                                            // drops frames that arrive while the analyzer is busy,
                                            // so decoding always works on the newest frame instead
                                            // of a growing queue. The analyzer lambdas read
                                            // latestPayload, latestError and latestStatus at call
                                            // time, so replaced callbacks take effect without
                                            // rebinding.
                                            val analysis = ImageAnalysis.Builder()
                                                .setTargetResolution(Size(1440, 1080))
                                                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                                                .apply {
                                                    Camera2Interop.Extender(this)
                                                        .setCaptureRequestOption(
                                                            android.hardware.camera2.CaptureRequest.CONTROL_AF_MODE,
                                                            android.hardware.camera2.CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
                                                        )
                                                        .setCaptureRequestOption(
                                                            android.hardware.camera2.CaptureRequest.CONTROL_AE_MODE,
                                                            android.hardware.camera2.CaptureRequest.CONTROL_AE_MODE_ON
                                                        )
                                                }
                                                .build()
                                                .also { analysisUseCase ->
                                                    analysisUseCase.setAnalyzer(analyzerExecutor) { imageProxy ->
                                                        analyzeQrImageProxy(
                                                            imageProxy,
                                                            scanner,
                                                            mainExecutor,
                                                            hasResolved,
                                                            frameCounter,
                                                            failureCounter,
                                                            { scannerAlive(alive, lifecycleOwner, context, latestIsActive) },
                                                            { latestPayload.value.invoke(it) },
                                                            { latestError.value.invoke(it) },
                                                            { latestStatus.value.invoke(it) },
                                                        )
                                                    }
                                                }
                                            // This last check before binding clears the analyzer
                                            // and returns without writing boundPreview,
                                            // boundAnalysis or cameraReady. An unbound use case is
                                            // never published.
                                            if (!scannerAlive(alive, lifecycleOwner, context, latestIsActive)) {
                                                analysis.clearAnalyzer()
                                                return@runCatching
                                            }
                                            // The use cases are published before bindToLifecycle.
                                            // If binding throws, these slots still hold them while
                                            // cameraReady stays false.
                                            boundPreview.value = preview
                                            boundAnalysis.value = analysis
                                            // Binds to the back camera under lifecycleOwner. A
                                            // device without a usable back camera makes this
                                            // throw, which lands in onFailure.
                                            val camera = provider.bindToLifecycle(
                                                lifecycleOwner,
                                                CameraSelector.DEFAULT_BACK_CAMERA,
                                                preview,
                                                analysis,
                                            )
                                            // Set only after binding has returned a Camera.
                                            cameraReady.value = true
                                            // Linear zoom runs from 0 (widest) to 1 (maximum). The
                                            // timed steps below then move it 0.42 → 0.52 at 900 ms
                                            // → 0.32 at 1800 ms.
                                            camera.cameraControl.setLinearZoom(0.42f)

                                            // Runs an auto-focus/auto-exposure metering at the given view coordinates.
                                            fun focusAt(
                                                focusView: PreviewView,
                                                factoryView: PreviewView,
                                                camera: Camera,
                                                x: Float,
                                                y: Float,
                                                message: String? = null,
                                            ) {
                                                // Before layout, the view has zero width or height,
                                                // and a metering point from it would be meaningless.
                                                // In that case focusAt does nothing, including the
                                                // status message.
                                                if (scannerAlive(alive, lifecycleOwner, context, latestIsActive) &&
                                                    focusView.width > 0 &&
                                                    focusView.height > 0
                                                ) {
                                                    // Example: in a 1080x1920 view, the scheduled
                                                    // refocus uses x = 540 and y = 1920 × 0.52 = 998.4,
                                                    // just below the centre.
                                                    val point = factoryView.meteringPointFactory.createPoint(x, y)
                                                    // The action meters both focus and exposure at the
                                                    // point. After 3 seconds CameraX cancels it and the
                                                    // camera returns to the continuous AF/AE set on the
                                                    // use cases.
                                                    val action = FocusMeteringAction.Builder(
                                                        point,
                                                        FocusMeteringAction.FLAG_AF or FocusMeteringAction.FLAG_AE,
                                                    )
                                                        .setAutoCancelDuration(3L, TimeUnit.SECONDS)
                                                        .build()
                                                    // The returned future is not observed, so a rejected
                                                    // or failed metering goes unreported.
                                                    camera.cameraControl.startFocusAndMetering(action)
                                                    // Only calls that pass a message change the status.
                                                    // The silent scheduled refocuses leave the current
                                                    // text in place.
                                                    if (message != null) {
                                                        latestStatus.value.invoke(message)
                                                    }
                                                }
                                            }

                                            // Returning true for every event, including
                                            // ACTION_DOWN, is what lets the view keep receiving
                                            // the gesture up to ACTION_UP. Focusing happens once
                                            // per tap, when the finger lifts.
                                            view.setOnTouchListener { _, event ->
                                                if (event.action == MotionEvent.ACTION_UP) {
                                                    focusAt(
                                                        focusView = view,
                                                        factoryView = view,
                                                        camera = camera,
                                                        x = event.x,
                                                        y = event.y,
                                                        message = uiText(
                                                            "正在对焦二维码区域。",
                                                            "Focusing on the QR code area.",
                                                        ),
                                                    )
                                                    // Consuming the touch stream bypasses the view's
                                                    // normal click handling, so performClick is called
                                                    // to keep the click and its accessibility event.
                                                    view.performClick()
                                                }
                                                true
                                            }
                                            // Each action is wrapped so that scannerAlive is
                                            // checked when it runs, not when it is posted. A
                                            // runnable that fires after the scanner stops does
                                            // nothing.
                                            fun postScan(delayMillis: Long = 0L, action: () -> Unit) {
                                                val runnable = Runnable {
                                                    if (scannerAlive(alive, lifecycleOwner, context, latestIsActive)) {
                                                        action()
                                                    }
                                                }
                                                // Every posted runnable is appended to the shared
                                                // delayedActions list, so holders of that list can
                                                // reach it; this code makes five calls.
                                                delayedActions += runnable
                                                view.postDelayed(runnable, delayMillis)
                                            }

                                            // Delays are counted from this moment, because all
                                            // five runnables are posted together. With zero delay
                                            // this one runs after the listener returns, so its
                                            // message replaces the "camera is ready" status sent
                                            // below.
                                            postScan {
                                                focusAt(
                                                    focusView = view,
                                                    factoryView = view,
                                                    camera = camera,
                                                    x = view.width * 0.50f,
                                                    y = view.height * 0.52f,
                                                    message = uiText(
                                                        "已放大，正在对焦二维码区域。",
                                                        "Zoomed in and focusing on the QR code area.",
                                                    ),
                                                )
                                            }
                                            // At 900 ms, zoom steps up to 0.52 and focus is
                                            // triggered again at the same point without a message.
                                            postScan(900L) {
                                                camera.cameraControl.setLinearZoom(0.52f)
                                                focusAt(
                                                    focusView = view,
                                                    factoryView = view,
                                                    camera = camera,
                                                    x = view.width * 0.50f,
                                                    y = view.height * 0.52f,
                                                )
                                            }
                                            // At 1800 ms, zoom drops to 0.32, wider than the
                                            // starting 0.42, and focus is triggered again.
                                            postScan(1800L) {
                                                camera.cameraControl.setLinearZoom(0.32f)
                                                focusAt(
                                                    focusView = view,
                                                    factoryView = view,
                                                    camera = camera,
                                                    x = view.width * 0.50f,
                                                    y = view.height * 0.52f,
                                                )
                                            }
                                            // At 3000 ms, a final refocus runs at the 0.32 zoom
                                            // set before it.
                                            postScan(3000L) {
                                                focusAt(
                                                    focusView = view,
                                                    factoryView = view,
                                                    camera = camera,
                                                    x = view.width * 0.50f,
                                                    y = view.height * 0.52f,
                                                )
                                            }
                                            // At 5200 ms, a hint is shown whether or not a code
                                            // has been read in the meantime, provided the scanner
                                            // is still alive.
                                            postScan(5200L) {
                                                latestStatus.value.invoke(
                                                    uiText(
                                                        "如仍未识别，请点击二维码区域对焦，或将网页放大至 125% 以上。",
                                                        "If it is still not detected, tap the QR area. If the Web QR is small, zoom the browser above 125%.",
                                                    ),
                                                )
                                            }
                                            // Sent synchronously, before any posted runnable can
                                            // run.
                                            if (scannerAlive(alive, lifecycleOwner, context, latestIsActive)) {
                                                latestStatus.value.invoke(
                                                    uiText(
                                                        "相机已就绪，正在对焦二维码。",
                                                        "Camera is ready, zooming and focusing on the QR code.",
                                                    ),
                                                )
                                            }
                                        }.onFailure { error ->
                                            if (scannerAlive(alive, lifecycleOwner, context, latestIsActive)) {
                                                // Only the English text includes the exception
                                                // message, with a fallback when it is null. Nothing
                                                // is reported if the scanner is no longer alive.
                                                latestError.value.invoke(
                                                    uiText(
                                                        "暂时无法打开相机，可重试或粘贴网页扫码内容。",
                                                        "Could not open camera scanner: ${error.message ?: "unknown error"}. You can still paste the Web scan payload.",
                                                    ),
                                                )
                                            }
                                        }
                                    },
                                    ContextCompat.getMainExecutor(viewContext),
                                )
                            }
                        },
                        modifier = Modifier.fillMaxSize(),
                    )
                }
                // Corner brackets of the scan frame.
                Canvas(modifier = Modifier.fillMaxSize()) {
                    // The frame is a square whose side is 58% of the width, centred on both axes.
                    // Example: on a 1000x2000 px canvas, frameSize is 580, left is 210 and top is
                    // 710.
                    val frameSize = size.width * 0.58f
                    val left = (size.width - frameSize) / 2f
                    val top = (size.height - frameSize) / 2f
                    // Only this stroke's width is used; each drawLine call below receives it along
                    // with its own round cap.
                    val stroke = Stroke(
                        width = 5.dp.toPx(),
                        cap = StrokeCap.Round,
                    )
                    // Each bracket arm is 30 dp long, measured from the corner along the frame
                    // edge.
                    val cornerLength = 30.dp.toPx()
                    // Lines use the theme's inverse colour, so they contrast with the current
                    // theme.
                    val color = tokens.inverse

                    // Top-left bracket: a vertical arm and a horizontal arm that meet at (left,
                    // top).
                    drawLine(color, Offset(left, top + cornerLength), Offset(left, top), stroke.width, StrokeCap.Round)
                    drawLine(color, Offset(left, top), Offset(left + cornerLength, top), stroke.width, StrokeCap.Round)

                    // Top-right bracket, meeting at (left + frameSize, top).
                    drawLine(color, Offset(left + frameSize - cornerLength, top), Offset(left + frameSize, top), stroke.width, StrokeCap.Round)
                    drawLine(color, Offset(left + frameSize, top), Offset(left + frameSize, top + cornerLength), stroke.width, StrokeCap.Round)

                    // Bottom-left bracket, meeting at (left, top + frameSize).
                    drawLine(color, Offset(left, top + frameSize - cornerLength), Offset(left, top + frameSize), stroke.width, StrokeCap.Round)
                    drawLine(color, Offset(left, top + frameSize), Offset(left + cornerLength, top + frameSize), stroke.width, StrokeCap.Round)

                    // Bottom-right bracket, meeting at (left + frameSize, top + frameSize).
                    drawLine(color, Offset(left + frameSize - cornerLength, top + frameSize), Offset(left + frameSize, top + frameSize), stroke.width, StrokeCap.Round)
                    drawLine(color, Offset(left + frameSize, top + frameSize - cornerLength), Offset(left + frameSize, top + frameSize), stroke.width, StrokeCap.Round)
                }
                // The button text is fixed to white regardless of the theme, because it sits over
                // the camera image.
                if (showCloseButton) {
                    TextButton(
                        onClick = onClose,
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(bottom = 10.dp),
                        colors = ButtonDefaults.textButtonColors(contentColor = Color.White),
                    ) {
                        // uiText gets the Chinese and English labels and picks which one is shown.
                        Text(uiText("关闭", "Close"))
                    }
                }
            }
    }
}
