/*
 * Hands out ML Kit barcode scanner clients limited to QR codes, initialising ML Kit with the
 * application context on the first request only.
 */
package com.obtenor.android

import android.content.Context
import com.google.mlkit.common.MlKit
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode

internal object BundledQrScanner {
    /**
     * Only read and written inside the synchronized open, so two concurrent first calls cannot
     * both initialise.
     */
    private var initialized = false

    @Synchronized
    fun open(context: Context): BarcodeScanner {
        // ML Kit is initialised once, before the first scanner client is created.
        if (!initialized) {
            MlKit.initialize(context.applicationContext)
            initialized = true
        }
        // Each call builds a new client, which the caller owns and should close when done.
        return BarcodeScanning.getClient(
            BarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                .build(),
        )
    }
}
