/*
 * Collects the consent choices in two local flags, shows them as two ConsentLine rows and hands
 * both to model.acceptLegal on submit. A policy link swaps the whole form for an in-app document
 * page until that page's Back clears the open URL. The ticks are held in remember state above that
 * swap, so they survive a trip to a document and back. While the model reports a submission in
 * progress, both lines and the button are disabled. The button also stays off until the required
 * line is ticked.
 */
package com.obtenor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The required legal consent before anything else runs: terms and privacy (required) and the
 * experience-improvement consent (optional), each linking to its document in [InAppPolicyPage].
 * Submitting calls acceptLegal; the root starts the consented services once it is recorded.
 */
@Composable
fun LegalConsentScreen(model: AvatarViewModel, tokens: AppThemeTokens) {
    // Both consents start unticked each time this screen enters composition. Neither is read back
    // from the model, so nothing shows as pre-accepted.
    var required by remember { mutableStateOf(false) }
    var improvement by remember { mutableStateOf(false) }
    // URL of the policy document being read, or null while the consent form is shown.
    var openUrl by remember { mutableStateOf<String?>(null) }
    val busy = model.isSubmittingLegalConsent
    // Maps a link key to its document: "terms" to the About section, "privacy" to the privacy
    // policy, and any other key to the Privacy section. A null URL from documentUrl leaves the
    // form on screen.
    val onPolicy: (String) -> Unit = { key ->
        openUrl = documentUrl(
            when (key) {
                "terms" -> AccountSection.About
                "privacy" -> AccountSection.PrivacyPolicy
                else -> AccountSection.Privacy
            },
        )
    }
    Surface(Modifier.fillMaxSize(), color = tokens.background) {
        // Copied to a local val because openUrl is a delegated state property, which cannot be
        // smart-cast to non-null for the call below.
        val url = openUrl
        if (url != null) {
            InAppPolicyPageWithBack(url, tokens) { openUrl = null }
            // Returns early so the form is not composed underneath the document page.
            return@Surface
        }
        Column(
            Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(uiText("服务协议与隐私政策", "Terms and Privacy"), color = tokens.text, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Text(
                if (model.legalPolicyUpdatePending) {
                    uiText("协议已更新，请阅读并同意新版本后继续使用。", "Our policies were updated. Read and accept the new version to continue.")
                } else {
                    uiText("使用前请阅读并同意服务协议和隐私政策。", "Please read and accept the Terms of Service and Privacy Policy before you start.")
                },
                color = tokens.muted,
                lineHeight = 22.sp,
            )
            // Both lines share the busy lock and the link handler. Only the second is flagged as
            // the experience consent.
            ConsentLine(required, { required = it }, tokens, enabled = !busy, onPolicy = onPolicy)
            ConsentLine(improvement, { improvement = it }, tokens, enabled = !busy, isExperience = true, onPolicy = onPolicy)
            model.legalConsentError?.let { Text(it, color = tokens.error) }
            // Enabled only when the required consent is ticked and nothing is submitting, so this
            // button never calls acceptLegal with required set to false. The improvement choice is
            // passed as it stands, whether ticked or not.
            Button(
                { model.acceptLegal(required, improvement) },
                enabled = required && !busy,
                modifier = Modifier.fillMaxWidth().heightIn(min = 54.dp),
                colors = ButtonDefaults.buttonColors(tokens.inverse, tokens.inverseText),
            ) { Text(if (busy) uiText("提交中…", "Submitting…") else uiText("同意并继续", "Agree and continue")) }
        }
    }
}
