/*
 * Hosts the navigation graph and keeps the AV configuration current. Each time navigation reaches
 * the game-selection screen, it asks MainViewModel to fetch the configuration. A successful fetch
 * is cached as JSON in PreferenceManager; a failed fetch falls back to that cache when one exists,
 * and the user sees an error dialog either way.
 */
package com.braromex.svcapture.ui;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import com.google.gson.Gson;
import com.braromex.svcapture.R;
import com.braromex.svcapture.Util;
import com.braromex.svcapture.model.AVConfiguration;
import com.braromex.svcapture.repository.PreferenceManager;
import com.braromex.svcapture.util.AV;

public class MainActivity extends FragmentActivity {

    private static final String TAG = "SVCapture";
    private MainViewModel mainViewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // NewInstanceFactory builds MainViewModel through its no-argument constructor, and the
        // provider returns the same instance across configuration changes.
        mainViewModel = new ViewModelProvider(this, new ViewModelProvider.NewInstanceFactory()).get(MainViewModel.class);

        NavController navController = ((NavHostFragment) getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment)).getNavController();

        // Fires on every arrival at the game-selection screen, including returns to it, so the
        // configuration is fetched again on each visit.
        navController.addOnDestinationChangedListener((controller, destination, arguments) -> {
           if(destination.getId() == R.id.selectGameFragment) {
               mainViewModel.loadAVConfiguration();
           }
        });

        observeAvConfigurationData();
    }

    private void observeAvConfigurationData() {
        // With the activity as lifecycle owner, the callback runs only while the activity is at
        // least started and is removed when it is destroyed.
        mainViewModel.getAVConfiguration().observe(this, resource -> {
            switch(resource.status){
                case SUCCESS:
                    PreferenceManager.getInstance(this).saveLastAVConfiguration(resource.data);
                    break;

                case ERROR:
                    loadCachedAVConfiguration(resource.message);
                    break;

                // Any other status leaves both the cache and the AV singleton unchanged.
                default:
                    break;
            }
        });
    }

    private void loadCachedAVConfiguration(String message){
        Util.log(TAG, message);
        // With no cached configuration there is nothing to fall back to, so only the error message
        // is shown.
        if(TextUtils.isEmpty(PreferenceManager.getInstance(this).getLastAVConfiguration())){
            new AlertDialog.Builder(this).setTitle("AV List Error")
                    .setMessage(message)
                    .setPositiveButton("OK", (dialog, which) -> dialog.dismiss()).create().show();
        } else {
            String lastAVConfiguration = PreferenceManager.getInstance(this).getLastAVConfiguration();
            // Parses the cached JSON back into an AVConfiguration and installs it in the AV
            // singleton, the same place a successful fetch puts it.
            AV.getInstance().setAvConfiguration(new Gson().fromJson(lastAVConfiguration, AVConfiguration.class));
            message += "\nWe will attempt to load a cached configuration.";
            new AlertDialog.Builder(this).setTitle("AV List Error")
                    .setMessage(message)
                    .setPositiveButton("OK", (dialog, which) -> dialog.dismiss()).create().show();
        }
    }
}
