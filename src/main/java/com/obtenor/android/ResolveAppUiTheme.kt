package com.obtenor.android

/**
 * The theme restored at start from the "ui_theme" key; selectTheme writes the "ui_theme_set"
 * marker ("tech" or "legacy") beside it, and an unknown or missing key gives Warm.
 */
fun resolveAppUiTheme(storedTheme: String?, migrationMarker: String?): AppUiTheme =
    AppUiTheme.fromKey(storedTheme)
