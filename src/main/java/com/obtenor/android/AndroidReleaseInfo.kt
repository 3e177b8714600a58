/*
 * Carries the fields of one release record; downloadPageUrl is the only field with a default, an
 * empty string when omitted.
 */
package com.obtenor.android

data class AndroidReleaseInfo(
    val ok: Boolean,
    val versionName: String,
    val versionCode: Int,
    val apkUrl: String,
    val sha256: String,
    val publishedAt: String,
    val forceUpdate: Boolean,
    val releaseNotes: List<String>,
    val downloadPageUrl: String = ""
)
