/*
 * Holds every argument for qrScanContent as a property. When invoked with a Composer and an Int,
 * it calls qrScanContent with all of them in declaration order, followed by those two values.
 * Nothing is computed or changed, so the same call can be repeated with identical captured inputs.
 */
package com.obtenor.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/** Re-invokes the QR scan content with the captured arguments on recomposition. */
class QrScanContentLambda(
val snapshot: QrScanSnapshot,
val payload: QrLoginPayload?,
val label: String,
val label1: String,
val label2: String,
val onResult: (Any?) -> Unit,
val tokens: AppThemeTokens,
val onBack: () -> Unit,
val onRetry: () -> Unit,
val onSelect: (Any?) -> Unit,
val onChange: (Any?) -> Unit,
val onClose: (Any?) -> Unit,
val onConfirm: () -> Unit,
val onCancel: () -> Unit,
val onDismiss: () -> Unit,
val onOpen: () -> Unit,
val content: @Composable() () -> Unit,
val label3: Int,
val index: Int,
val scale: Int
) : Function2<Composer?, Int, Unit> {
override fun invoke(p1: Composer?, p2: Int) {
// The order here must match qrScanContent's parameter list exactly, because many neighbouring
// parameters share a type. The trailing Int properties label3, index and scale go before p1 and
// p2.
qrScanContent(
snapshot,
payload,
label,
label1,
label2,
onResult,
tokens,
onBack,
onRetry,
onSelect,
onChange,
onClose,
onConfirm,
onCancel,
onDismiss,
onOpen,
content,
label3,
index,
scale,
p1,
p2
)
}
}
