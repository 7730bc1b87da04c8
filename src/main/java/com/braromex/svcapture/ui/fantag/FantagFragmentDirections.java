/*
 * Provides navigation directions for the two actions that leave the capture screen, to sign-in and
 * to diagnostics, neither of which carries arguments. The fragment navigates with the same action
 * ids directly.
 */
package com.braromex.svcapture.ui.fantag;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.braromex.svcapture.R;

public class FantagFragmentDirections {
    private FantagFragmentDirections() {
    }

    @NonNull
    public static NavDirections actionFantagFragmentToSignInFragment() {
        return new ActionOnlyNavDirections(R.id.action_fantagFragment_to_signInFragment);
    }

    @NonNull
    public static NavDirections actionFantagFragmentToDiagnosticsFragment() {
        return new ActionOnlyNavDirections(R.id.action_fantagFragment_to_diagnosticsFragment);
    }
}
