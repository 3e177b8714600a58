/*
 * Turns an image at a content URI into a 512x512 JPEG in app-private storage and returns its
 * absolute path. The folder comes from the user id and memory scope, and each file gets a random
 * name. Every throw, including the requireNotNull checks, ends up as a failed Result.
 */
package com.obtenor.android

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

internal class SaveCustomAvatarResult(
    private val identity: AccountIdentity,
    private val model: AvatarViewModel,
    private val sourceUri: Uri,
    private val cropScale: Float,
) {
    fun save(): Result<String> = runCatching {
        val userKey = "${identity.userId}:${identity.memoryScope}"
        // A name-based UUID is the same for the same key, so each user-and-scope pair always maps
        // to one folder.
        val avatarFolder = UUID.nameUUIDFromBytes(userKey.toByteArray(Charsets.UTF_8))
        val profileDir = File(model.appContext.filesDir, "profile/$avatarFolder").apply { if (!exists()) mkdirs() }
        // The random part makes each save a new file, so no earlier file is overwritten.
        val output = File(profileDir, "custom-avatar-$avatarFolder-${UUID.randomUUID()}.jpg")
        val decodedBitmap = model.appContext.contentResolver.openInputStream(sourceUri).use { stream ->
            requireNotNull(stream) { "Unable to open selected image." }
            requireNotNull(BitmapFactory.decodeStream(stream)) { "Unable to decode selected image." }
        }
        // The scale is clamped to 1..3; for example, 4000x3000 at scale 2 gives a crop of 3000 / 2
        // = 1500. At least 1 keeps the size nonzero.
        val crop = (min(decodedBitmap.width, decodedBitmap.height) / cropScale.coerceIn(1f, 3f)).roundToInt().coerceAtLeast(1)
        // This centres the square: for the example, left = (4000 - 1500) / 2 = 1250 and top = 750.
        val left = ((decodedBitmap.width - crop) / 2).coerceAtLeast(0)
        val top = ((decodedBitmap.height - crop) / 2).coerceAtLeast(0)
        val cropped = Bitmap.createBitmap(decodedBitmap, left, top, crop, crop)
        val scaled = Bitmap.createScaledBitmap(cropped, 512, 512, true)
        FileOutputStream(output).use { scaled.compress(Bitmap.CompressFormat.JPEG, 92, it) }
        // createBitmap may return its source unchanged, so the comparisons keep a bitmap that is
        // still in use from being recycled.
        if (decodedBitmap != cropped && !decodedBitmap.isRecycled) decodedBitmap.recycle()
        if (cropped != scaled && !cropped.isRecycled) cropped.recycle()
        if (!scaled.isRecycled) scaled.recycle()
        output.absolutePath
    }
}
