/*
 * Locks privacy in the model on every broadcast received, without checking the intent's action.
 */
package com.obtenor.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ScreenOffReceiver(private val model: AvatarViewModel) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        model.lockPrivacyNow()
    }
}
