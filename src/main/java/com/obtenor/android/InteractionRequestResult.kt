/*
 * Pairs an integer status code with a parsed JSON object body.
 */
package com.obtenor.android

import org.json.JSONObject

internal data class InteractionRequestResult(
    val status: Int,
    val body: JSONObject,
) {
}
