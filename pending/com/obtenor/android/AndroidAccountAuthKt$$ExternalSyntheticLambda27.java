/*
 * Captures an auth refresh callback, five Compose mutable state holders, a focus manager and a
 * code-context state so they can be run later as a function with no arguments. Calling invoke
 * passes all seven captured values, in constructor order, to a static method on
 * AndroidAccountAuthKt and returns that method's result unchanged.
 */
package com.obtenor.android;

import androidx.compose.runtime.MutableState;
import androidx.compose.ui.focus.FocusManager;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function4;

public final class AndroidAccountAuthKt$$ExternalSyntheticLambda27 implements Function0 {
   public final Function4 refreshAuth;
   public final MutableState accountBusiness;
   public final MutableState accountEmail;
   public final MutableState accountCode;
   public final MutableState accountPassword;
   public final FocusManager focusManager;
   public final MutableState codeContext;

   public AndroidAccountAuthKt$$ExternalSyntheticLambda27(Function4 refreshAuth, MutableState accountBusiness, MutableState accountEmail, MutableState accountCode, MutableState accountPassword, FocusManager focusManager, MutableState codeContext) {
      this.refreshAuth = refreshAuth;
      this.accountBusiness = accountBusiness;
      this.accountEmail = accountEmail;
      this.accountCode = accountCode;
      this.accountPassword = accountPassword;
      this.focusManager = focusManager;
      this.codeContext = codeContext;
   }

   @Override
   public final Object invoke() {
      // Nothing is computed here, so the result comes entirely from that method, and the argument
      // order must keep matching its parameter list.
      return AndroidAccountAuthKt.$r8$lambda$EBoe3gHkfGKhLMpjvAO6Dw8c19o(refreshAuth, accountBusiness, accountEmail, accountCode, accountPassword, focusManager, codeContext);
   }
}
