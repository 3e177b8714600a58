package com.obtenor.android

/**
 * The text stored for a sticker message ("sticker:" and the sticker key); a bubble with role
 * "sticker" reads the key back from it.
 */
fun stickerPayload(key: String): String = "sticker:$key"
