package com.obtenor.android

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember

/**
 * Asks for coarse location each time the view model raises locationPermissionRequestNonce (a
 * message that needs the location is waiting); the answer replays or drops that message.
 */
@Composable
internal fun CoarseLocationPermissionRequest(model: AvatarViewModel) {
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission(), model::onLocationPermissionResult)
    // The last nonce already asked for, so coming back to the chat does not ask again.
    val askedNonce = remember { intArrayOf(model.locationPermissionRequestNonce) }
    LaunchedEffect(model.locationPermissionRequestNonce) {
        if (model.locationPermissionRequestNonce != askedNonce[0]) {
            askedNonce[0] = model.locationPermissionRequestNonce
            launcher.launch(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
    }
}
