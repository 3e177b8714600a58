/*
 * Applies the theme background colour to the window behind a composable after each successful
 * composition, and picks bar icon contrast from that colour's luminance. The window is found by
 * checking the view, then each ancestor, for a dialog window provider. If none is found, it falls
 * back to the Activity reached by unwrapping the context chain. If neither exists, nothing
 * changes.
 */
package com.obtenor.android

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.View
import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat

/**
 * Paints the window background and the system bars in the theme's background colour and picks
 * light or dark bar icons to match it.
 */
@Composable
internal fun ThemeSystemBars(
  tokens: AppThemeTokens,
  forDialog: Boolean = false,
) {
  val view = LocalView.current
  // Layout previews have no real window to style, so the effect is skipped there.
  if (view.isInEditMode) return
  SideEffect {
    val activity = view.context.activityContext()
    val activityWindow = activity?.window
    // The dialog window wins when found, and the ancestor walk ends at the root, whose parent is
    // null.
    val dialogWindow =
      (view as? DialogWindowProvider)?.window
        ?: generateSequence(view.parent) { it.parent }
          .filterIsInstance<DialogWindowProvider>()
          .firstOrNull()
          ?.window
    val window = dialogWindow ?: activityWindow ?: return@SideEffect
    // Calling with forDialog outside any dialog skips these window changes, but the Activity
    // window still gets the colours below.
    if (dialogWindow != null && forDialog) {
      // Opaque, undimmed dialog window that draws its own system bar backgrounds.
      window.setBackgroundDrawable(ColorDrawable(tokens.background.toArgb()))
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
      window.clearFlags(
        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or
          WindowManager.LayoutParams.FLAG_DIM_BEHIND,
      )
      window.setDimAmount(0f)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        window.isStatusBarContrastEnforced = false
      }
    }
    // Example: a white background has luminance 1.0, which is above 0.5, so the light appearance
    // requests dark icons.
    val light = tokens.background.luminance() > 0.5f
    // In dialog mode both the Activity window and the dialog window get the themed bars.
    val targets = if (forDialog) listOfNotNull(activityWindow, dialogWindow).distinct() else listOf(window)
    targets.forEach { targetWindow ->
      targetWindow.setBackgroundDrawable(ColorDrawable(tokens.background.toArgb()))
      WindowCompat.getInsetsController(targetWindow, targetWindow.decorView).apply {
        isAppearanceLightStatusBars = light
        isAppearanceLightNavigationBars = light
      }
      targetWindow.statusBarColor = tokens.background.toArgb()
      targetWindow.navigationBarColor = tokens.background.toArgb()
    }
  }
}

private fun Context.activityContext(): Activity? {
  var context = this
  while (context !is Activity) {
    // Returns null on a non-wrapper context or one wrapping itself, which would otherwise loop
    // forever.
    if (context !is ContextWrapper || context.baseContext === context) return null
    context = context.baseContext
  }
  return context
}
