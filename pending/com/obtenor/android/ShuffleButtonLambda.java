/*
 * Builds the content of a text button labelled Shuffle, or with its Chinese counterpart: a refresh
 * icon, a gap, then the label. The icon and the label share the muted theme colour. The untyped
 * invoke unboxes its arguments and then delegates to the typed one.
 */
package com.obtenor.android;

import androidx.compose.foundation.layout.RowScope;
import androidx.compose.foundation.layout.SizeKt;
import androidx.compose.foundation.layout.SpacerKt;
import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.RefreshKt;
import androidx.compose.material3.IconKt;
import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.unit.Dp;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;

final class ShuffleButtonLambda implements Function3 {
    final AppThemeTokens tokens;
    final boolean isEnglish;

    ShuffleButtonLambda(AppThemeTokens tokens, boolean isEnglish) {
        this.tokens = tokens;
        this.isEnglish = isEnglish;
    }

    @Override
    public Object invoke(Object scope, Object composer, Object changed) {
        invoke((RowScope) scope, (Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(RowScope $this$TextButton, Composer composer, int changed) {
        Intrinsics.checkNotNullParameter($this$TextButton, "$this$TextButton");
        // Drawing is skipped only when (changed & 17) equals 16 and the composer is skipping. Any
        // other flag value redraws all three elements; for example, 17 & 17 = 17.
        if ((changed & 17) != 16 || !composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1031455820, changed, -1, "com.obtenor.android.NamingOnboarding.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (NamingOnboarding.kt:204)");
            }
            // The icon is 18 dp square and has a null content description, which leaves the label
            // beside it as the only text.
            IconKt.Icon_ww6aTOc(RefreshKt.getRefresh(Icons.INSTANCE.getDefault()), null, SizeKt.size_3ABfNKs((Modifier) Modifier.Companion_2, Dp.constructor_impl(18)), this.tokens.getMuted_0d7_KjU(), composer, 432, 0);
            // A 6 dp horizontal spacer separates the icon from the label within the row.
            SpacerKt.Spacer(SizeKt.width_3ABfNKs((Modifier) Modifier.Companion_2, Dp.constructor_impl(6)), composer, 6);
            // The label keeps the default font size, unlike the 16 sp set-up-later label.
            TextKt.Text__4IGK_g(NamingOnboardingKt.namingOnboardingText(this.isEnglish, "换一批", "Shuffle"), null, this.tokens.getMuted_0d7_KjU(), 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131066);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
    }
}
