/*
 * Provides the one navigation action without arguments, from sign-in to game selection, as a
 * static factory; the private constructor prevents instances.
 */
package com.braromex.svcapture.ui.auth;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.braromex.svcapture.R;

public class SignInFragmentDirections {
  private SignInFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionSignInFragmentToSelectGameFragment() {
    return new ActionOnlyNavDirections(R.id.action_signInFragment_to_selectGameFragment);
  }
}
