/*
 * Renders a full-width footer note about continuing on a free account, in the muted theme colour
 * at 12 sp with an 18 sp line height. Both language versions go to namingOnboardingText along with
 * the captured isEnglish flag. The untyped invoke unboxes its arguments before calling the typed
 * one.
 */
package com.obtenor.android;

import androidx.compose.foundation.layout.PaddingKt;
import androidx.compose.foundation.layout.SizeKt;
import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.unit.Dp;
import androidx.compose.ui.unit.TextUnitKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

final class KeepUsingFooterLambda implements Function2 {
    final AppThemeTokens tokens;
    final boolean isEnglish;

    KeepUsingFooterLambda(AppThemeTokens tokens, boolean isEnglish) {
        this.tokens = tokens;
        this.isEnglish = isEnglish;
    }

    @Override
    public Object invoke(Object composer, Object changed) {
        invoke((Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(Composer composer, int changed) {
        // The text is skipped only when (changed & 3) equals 2 and the composer reports skipping;
        // otherwise it is emitted again.
        if ((changed & 3) != 2 || !composer.getSkipping()) {
            // Trace start and end run only while tracing is active, and they stay paired around
            // the Text call.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1666597, changed, -1, "com.obtenor.android.NamingOnboarding.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (NamingOnboarding.kt:152)");
            }
            // The padding is 12 dp horizontally and 10 dp vertically inside the full-width bounds.
            TextKt.Text__4IGK_g(NamingOnboardingKt.namingOnboardingText(this.isEnglish, "免费账户可持续使用，聊天额度见账户页。", "Keep using your free account. View your chat allowance in Account."), PaddingKt.padding_VpY3zN4(SizeKt.fillMaxWidth$default((Modifier) Modifier.Companion_2, 0.0F, 1, null), Dp.constructor_impl(12), Dp.constructor_impl(10)), this.tokens.getMuted_0d7_KjU(), TextUnitKt.getSp(12), null, null, null, 0L, null, null, TextUnitKt.getSp(18), 0, false, 0, 0, null, null, composer, 3120, 6, 130032);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
    }
}
