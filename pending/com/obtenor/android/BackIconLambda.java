/*
 * Draws a 24 dp left-arrow icon in the theme's muted colour, with a label in Chinese or English
 * chosen through the captured flag. The untyped invoke casts the composer, unboxes the flag
 * integer and forwards both to the typed invoke, which either emits the icon or skips it.
 */
package com.obtenor.android;

import androidx.compose.foundation.layout.SizeKt;
import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.KeyboardArrowLeftKt;
import androidx.compose.material3.IconKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.unit.Dp;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

final class BackIconLambda implements Function2 {
    final AppThemeTokens tokens;
    final boolean isEnglish;

    BackIconLambda(AppThemeTokens tokens, boolean isEnglish) {
        this.tokens = tokens;
        this.isEnglish = isEnglish;
    }

    @Override
    public Object invoke(Object composer, Object changed) {
        invoke((Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(Composer composer, int changed) {
        // When the low two bits equal 2 and the composer is skipping, the previous icon is kept.
        // For example, changed = 2 gives 2 & 3 = 2, so the icon may be skipped, while changed = 1
        // gives 1, so it is always drawn.
        if ((changed & 3) != 2 || !composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-768492552, changed, -1, "com.obtenor.android.NamingOnboarding.<anonymous>.<anonymous>.<anonymous>.<anonymous> (NamingOnboarding.kt:128)");
            }
            // The localized label is passed as the icon's content description.
            IconKt.Icon_ww6aTOc(KeyboardArrowLeftKt.getKeyboardArrowLeft(Icons.INSTANCE.getDefault()), NamingOnboardingKt.namingOnboardingText(this.isEnglish, "返回", "Back"), SizeKt.size_3ABfNKs((Modifier) Modifier.Companion_2, Dp.constructor_impl(24)), this.tokens.getMuted_0d7_KjU(), composer, 384, 0);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
    }
}
