/*
 * Shows token and video-list results from DiagnosticsViewModel as text on a diagnostics screen.
 * Buttons request a token with or without forceRefresh, list videos, go back, or log out through
 * PreferenceManager and return to sign-in. Each Resource state sets the text and its colour: black
 * for loading and success, red with an "Error" prefix for failures.
 */
package com.braromex.svcapture.ui.diagnostics;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import com.braromex.svcapture.R;
import com.braromex.svcapture.Util;
import com.braromex.svcapture.repository.PreferenceManager;

public class DiagnosticsFragment extends Fragment {
    private NavController navController;
    private DiagnosticsViewModel mViewModel;
    private TextView diagnosticsInfo;
    private TextView versionLabel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.diagnostics_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        navController = NavHostFragment.findNavController(this);
        // These lambdas read mViewModel at click time; it is assigned in onActivityCreated, which
        // runs during setup before any click.
        view.findViewById(R.id.getNewToken).setOnClickListener(b -> mViewModel.getToken(true));
        view.findViewById(R.id.getToken).setOnClickListener(b -> mViewModel.getToken(false));
        view.findViewById(R.id.listVideos).setOnClickListener(b -> mViewModel.fetchVideos());
        diagnosticsInfo = view.findViewById(R.id.diagnosticsInfo);
        view.findViewById(R.id.back).setOnClickListener(v-> navController.popBackStack());
        // The preferences are updated through logOut before the sign-in screen is navigated to.
        view.findViewById(R.id.logout).setOnClickListener(v-> {
            PreferenceManager.getInstance(requireContext()).logOut();
            navController.navigate(R.id.action_diagnosticsFragment_to_signInFragment);
        });
        versionLabel = view.findViewById(R.id.versionLabel);
        versionLabel.setText(Util.versionLabelText());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Observation begins right after creation and is tied to the view lifecycle owner, which
        // exists once onViewCreated has run.
        mViewModel = new ViewModelProvider(this, new ViewModelProvider.NewInstanceFactory()).get(DiagnosticsViewModel.class);
        observeData();
    }

    private void observeData(){
        mViewModel.getDiagnosticsLiveData().observe(getViewLifecycleOwner(), resource -> {
            switch (resource.status){
                case ERROR:
                    onError(resource.message);
                    break;
                case LOADING:
                    loading();
                    break;
                case SUCCESS:
                    onSuccess(resource.data);
                    break;
            }
        });
    }

    private void onSuccess(String text){
        diagnosticsInfo.setText(text);
        diagnosticsInfo.setTextColor(Color.BLACK);
    }

    private void onError(String error){
        // A message m is shown in red as "Error : m".
        diagnosticsInfo.setText(String.format("Error : %s", error));
        diagnosticsInfo.setTextColor(Color.RED);
    }

    private void loading(){
        diagnosticsInfo.setText("Loading ...");
        diagnosticsInfo.setTextColor(Color.BLACK);
    }
}
