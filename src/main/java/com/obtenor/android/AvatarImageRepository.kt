/*
 * Downloads avatar PNGs described by an AvatarResource and caches them in the app cache directory,
 * named by hash. load reuses a cached file only if it passes the full size, digest and dimension
 * check. Otherwise it fetches the URL, caps the body size, verifies it the same way and moves it
 * into place through a temporary file.
 */
package com.obtenor.android

import android.content.Context
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AvatarImageRepository(context: Context) {
    private val directory = File(context.cacheDir, "official-avatars")

    /**
     * Matches on existence and length only, so the digest is not recomputed here.
     */
    fun cachedPath(resource: AvatarResource): String? = File(directory, "${resource.hash}.png")
        .takeIf { it.isFile && it.length() == resource.size.toLong() }
        ?.absolutePath

    suspend fun load(resource: AvatarResource): String = withContext(Dispatchers.IO) {
        directory.mkdirs()
        val target = File(directory, "${resource.hash}.png")
        if (
            target.exists() &&
            target.length() == resource.size.toLong() &&
            resource.isValid(target.readBytes())
        ) {
            return@withContext target.absolutePath
        }
        // Only https URLs pass, unless avatarLocalOriginAllowed accepts the URL with an empty
        // base.
        require(URI(resource.url).scheme == "https" || avatarLocalOriginAllowed(resource.url, "")) {
            "avatar_image_origin_invalid"
        }
        val connection = (URI(resource.url).toURL().openConnection() as HttpURLConnection).apply {
            // With redirects off, a 3xx reply fails the 200 check below instead of being followed.
            instanceFollowRedirects = false
            connectTimeout = 10_000
            readTimeout = 15_000
        }
        try {
            require(connection.responseCode == 200) { "avatar_image_unavailable" }
            // Parameters after ';' are dropped, so "image/png;x=1" still passes.
            require(connection.contentType?.substringBefore(';') == "image/png") { "avatar_image_invalid" }
            val bytes = connection.inputStream.use { input ->
                val buffer = ByteArray(8 * 1024)
                var total = 0
                val output = ByteArrayOutputStream()
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    total += read
                    // Aborts once the running total exceeds the declared size, so an oversized
                    // body is never fully buffered; with size 1000, a first read returning 8192
                    // bytes fails.
                    require(total <= resource.size) { "avatar_image_too_large" }
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
            require(resource.isValid(bytes)) { "avatar_image_invalid" }
            // The temp file sits beside target and is renamed onto it, so target never holds a
            // half-written image; the finally removes the temp file if writing or renaming fails.
            val partial = File.createTempFile("avatar-", ".tmp", directory)
            try {
                partial.writeBytes(bytes)
                check(partial.renameTo(target)) { "avatar_cache_failed" }
            } finally {
                partial.delete()
            }
            target.absolutePath
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Requires the exact byte count, a lowercase-hex SHA-256 equal to hash, and a bounds-only
     * decode reporting the declared width, height and PNG type.
     */
    private fun AvatarResource.isValid(bytes: ByteArray): Boolean {
        if (bytes.size != size || MessageDigest.getInstance("SHA-256").digest(bytes)
                .joinToString("") { "%02x".format(it) } != hash) {
            return false
        }
        return BitmapFactory.Options()
            .apply { inJustDecodeBounds = true }
            .run {
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, this)
                outWidth == width && outHeight == height && outMimeType == "image/png"
            }
    }
}
