package com.obtenor.android

// Local origins are never accepted.
fun avatarLocalOriginAllowed(url: String, baseUrl: String?): Boolean {
    return false
}
