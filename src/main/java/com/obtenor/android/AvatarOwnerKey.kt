package com.obtenor.android

import java.security.MessageDigest

// Hex SHA-256 of the base URL (without trailing slashes) and the user id.
fun avatarOwnerKey(baseUrl: String, userId: String): String {
    // A fresh digest per call keeps separate callers from sharing digest state.
    val digest = MessageDigest.getInstance("SHA-256")
    // Trailing slashes are trimmed first, so "base/" and "base" both hash as "base|u1". The result
    // is always 64 lowercase hex characters.
    return digest.digest(
        "${baseUrl.trimEnd('/')}|$userId".toByteArray(Charsets.UTF_8),
    ).joinToString("") { "%02x".format(it) }
}
