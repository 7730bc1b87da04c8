/*
 * Provides the one navigation action without arguments, from diagnostics back to sign-in, as a
 * static factory; the private constructor prevents instances.
 */
package com.braromex.svcapture.ui.diagnostics;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.braromex.svcapture.R;

public class DiagnosticsFragmentDirections {
  private DiagnosticsFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionDiagnosticsFragmentToSignInFragment() {
    return new ActionOnlyNavDirections(R.id.action_diagnosticsFragment_to_signInFragment);
  }
}
