/*
 * Static factories that wrap the splash screen's two navigation action ids in argument-free
 * NavDirections, ready to pass to NavController.navigate.
 */
package com.braromex.svcapture.ui;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.braromex.svcapture.R;

public class SplashFragmentDirections {
  /**
   * The private constructor leaves the static factories as the only way to use this class.
   */
  private SplashFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionSplashFragmentToSignInFragment() {
    return new ActionOnlyNavDirections(R.id.action_splashFragment_to_signInFragment);
  }

  @NonNull
  public static NavDirections actionSplashFragmentToSelectGameFragment() {
    return new ActionOnlyNavDirections(R.id.action_splashFragment_to_selectGameFragment);
  }
}
