/*
 * Holds every argument of one onboarding screen call so that the same call can be replayed. The
 * constructor stores sixteen values in final fields. invoke passes them in declaration order to
 * NamingOnboardingKt.namingOnboardingLambda, together with the composer and the incoming flag
 * value, and returns that call's result unchanged.
 */
package com.obtenor.android;

import androidx.compose.runtime.Composer;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

// Re-invokes the onboarding composable with its captured arguments when it is recomposed.
public final class NamingOnboardingKtExternalSyntheticLambda5 implements Function2 {
    public final String firstText;
    public final int number;
    public final String secondText;
    public final String thirdText;
    public final String fourthText;
    public final Function2 firstContent;
    public final boolean firstFlag;
    public final boolean secondFlag;
    public final boolean thirdFlag;
    public final String fifthText;
    public final AppThemeTokens tokens;
    public final boolean fourthFlag;
    public final Function2 secondContent;
    public final Function0 action;
    /**
     * These flags are fixed at construction and are separate from the flags supplied to each
     * invoke call.
     */
    public final int changed;
    public final int defaults;

    public NamingOnboardingKtExternalSyntheticLambda5(String firstText, int number, String secondText,
            String thirdText, String fourthText, Function2 firstContent, boolean firstFlag, boolean secondFlag,
            boolean thirdFlag, String fifthText, AppThemeTokens tokens, boolean fourthFlag, Function2 secondContent,
            Function0 action, int changed, int defaults) {
        this.firstText = firstText;
        this.number = number;
        this.secondText = secondText;
        this.thirdText = thirdText;
        this.fourthText = fourthText;
        this.firstContent = firstContent;
        this.firstFlag = firstFlag;
        this.secondFlag = secondFlag;
        this.thirdFlag = thirdFlag;
        this.fifthText = fifthText;
        this.tokens = tokens;
        this.fourthFlag = fourthFlag;
        this.secondContent = secondContent;
        this.action = action;
        this.changed = changed;
        this.defaults = defaults;
    }

    @Override
    public final Object invoke(Object composer, Object changedFlags) {
        // The argument order must match namingOnboardingLambda exactly. Several neighbouring
        // values share a type, such as the runs of Strings and booleans, so swapping two of them
        // still compiles. The second argument is cast to Integer, so any other Number type throws
        // ClassCastException.
        return NamingOnboardingKt.namingOnboardingLambda(this.firstText, this.number, this.secondText, this.thirdText,
                this.fourthText, this.firstContent, this.firstFlag, this.secondFlag, this.thirdFlag, this.fifthText,
                this.tokens, this.fourthFlag, this.secondContent, this.action, this.changed, this.defaults,
                (Composer) composer, (Integer) changedFlags);
    }
}
