package com.obtenor.android

/**
 * What the release check reports when the server has no release: the installed version, not ok,
 * with nothing to download.
 */
fun fallbackAndroidReleaseInfo(): AndroidReleaseInfo = AndroidReleaseInfo(
    ok = false,
    versionName = BuildConfig.VERSION_NAME,
    versionCode = BuildConfig.VERSION_CODE,
    apkUrl = "",
    sha256 = "",
    publishedAt = "",
    forceUpdate = false,
    releaseNotes = emptyList(),
)
