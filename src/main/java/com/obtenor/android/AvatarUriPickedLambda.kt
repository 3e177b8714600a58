/*
 * Captures a view model, a picked Uri and three MutableState holders, and forwards them to
 * onAvatarUriPicked when invoked with no arguments.
 */
package com.obtenor.android

import android.net.Uri

import androidx.compose.runtime.MutableState

/** Handles a picked avatar image uri with the captured view model and states. */
class AvatarUriPickedLambda(
val viewModel: AvatarViewModel,
val uri: Uri,
val state: MutableState<*>,
val state1: MutableState<*>,
val state2: MutableState<*>
) : Function0<Unit> {
override fun invoke() {
// The state holders are passed as the same objects, so values written to them inside
// onAvatarUriPicked are seen by every other holder of those references.
onAvatarUriPicked(viewModel, uri, state, state1, state2)
}
}
