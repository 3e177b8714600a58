package com.obtenor.android

import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

/**
 * Shows the policy document at url inside the app: its address, then the page in a WebView.
 */
@Composable
fun InAppPolicyPage(url: String) {
    Column(Modifier.fillMaxSize()) {
        Text(url, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), fontSize = 12.sp)
        AndroidView(factory = { WebView(it).apply { loadUrl(url) } }, modifier = Modifier.fillMaxSize())
    }
}

/**
 * [InAppPolicyPage] as a whole screen under a Back button; Back, or the system back, calls onBack.
 */
@Composable
fun InAppPolicyPageWithBack(url: String, tokens: AppThemeTokens, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    Column(Modifier.fillMaxSize().background(tokens.background).safeDrawingPadding()) {
        TextButton(onBack) { Text(uiText("返回", "Back"), color = tokens.inverse) }
        InAppPolicyPage(url)
    }
}
