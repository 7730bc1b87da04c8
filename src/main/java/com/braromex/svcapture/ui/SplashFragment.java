/*
 * Shows a splash layout and navigates to the sign-in screen two seconds after its view is created.
 */
package com.braromex.svcapture.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import com.braromex.svcapture.R;

public class SplashFragment extends Fragment {

    private NavController navController;
    /**
     * Kept in a single field so that onDestroyView removes exactly the Runnable that was posted.
     * navController is read only when the Runnable runs, after onViewCreated has set it.
     */
    private final Runnable toSignIn = () -> navController.navigate(R.id.action_splashFragment_to_signInFragment);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.splash_fragment_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        navController = NavHostFragment.findNavController(this);
        // Queued on the view's handler with a 2000 ms delay, so removing the callback before then
        // cancels the navigation.
        view.postDelayed(toSignIn, 2000);
    }

    @Override
    public void onDestroyView() {
        // A view destroyed by a rotation drops its pending move; the new view posts its own.
        getView().removeCallbacks(toSignIn);
        super.onDestroyView();
    }
}
