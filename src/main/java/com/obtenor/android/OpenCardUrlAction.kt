/*
 * Captures a Context so callers can open a card URL with only the string.
 */
package com.obtenor.android

import android.content.Context

internal class OpenCardUrlAction(
    private val context: Context
) : (String) -> Unit {
    override fun invoke(url: String) {
        openInterestCardUrl(context, url)
    }
}
