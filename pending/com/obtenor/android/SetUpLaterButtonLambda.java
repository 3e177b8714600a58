/*
 * Supplies the label of a text button that offers to postpone setup, shown in the muted theme
 * colour at 16 sp. The untyped invoke casts the row scope and composer, unboxes the flags and
 * forwards them to the typed invoke.
 */
package com.obtenor.android;

import androidx.compose.foundation.layout.RowScope;
import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.unit.TextUnitKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;

final class SetUpLaterButtonLambda implements Function3 {
    final AppThemeTokens tokens;
    final boolean isEnglish;

    SetUpLaterButtonLambda(AppThemeTokens tokens, boolean isEnglish) {
        this.tokens = tokens;
        this.isEnglish = isEnglish;
    }

    @Override
    public Object invoke(Object scope, Object composer, Object changed) {
        invoke((RowScope) scope, (Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(RowScope $this$TextButton, Composer composer, int changed) {
        // Throws if the row scope receiver is null, before any composition work starts.
        Intrinsics.checkNotNullParameter($this$TextButton, "$this$TextButton");
        // Here the skip test masks the flags with 17 and compares the result with 16. When they
        // match and the composer is skipping, skipToGroupEnd reuses the earlier label.
        if ((changed & 17) != 16 || !composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(379196243, changed, -1, "com.obtenor.android.NamingOnboarding.<anonymous>.<anonymous>.<anonymous>.<anonymous> (NamingOnboarding.kt:133)");
            }
            TextKt.Text__4IGK_g(NamingOnboardingKt.namingOnboardingText(this.isEnglish, "稍后设置", "Set up later"), null, this.tokens.getMuted_0d7_KjU(), TextUnitKt.getSp(16), null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 3072, 0, 131058);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
    }
}
