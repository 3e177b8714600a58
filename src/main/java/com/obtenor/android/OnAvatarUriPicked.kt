package com.obtenor.android

import android.net.Uri
import androidx.compose.runtime.MutableState

/**
 * Saves a picked gallery image as the custom avatar. The three state holders are the caller's
 * sheet flags; they are only read by the caller, so saving does not depend on them.
 */
internal fun onAvatarUriPicked(
    model: AvatarViewModel,
    uri: Uri,
    state: MutableState<*>,
    state1: MutableState<*>,
    state2: MutableState<*>,
) {
    model.saveCustomAvatar(uri)
}
