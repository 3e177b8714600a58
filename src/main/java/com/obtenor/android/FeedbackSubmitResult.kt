/*
 * Holds a submitted feedback's id plus an optional creation time and screenshot upload path.
 */
package com.obtenor.android

data class FeedbackSubmitResult(
    val feedbackId: String,
    val createdAt: String?,
    val screenshotUploadPath: String?,
)
