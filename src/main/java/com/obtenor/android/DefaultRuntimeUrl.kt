package com.obtenor.android

/**
 * The runtime server address used when "runtime_base_url" in the "avatar_code_android" preferences
 * holds nothing: empty, so until an address is stored there is no server to call.
 */
const val DEFAULT_RUNTIME_URL = ""
