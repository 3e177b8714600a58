/*
 * Carries a failure code and an integer status; the code is also the message.
 */
package com.obtenor.android

class AvatarCommerceException(
    val code: String,
    val status: Int,
) : IllegalStateException(code)
