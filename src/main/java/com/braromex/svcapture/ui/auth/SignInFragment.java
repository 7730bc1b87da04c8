/*
 * Runs the sign-in screen: it takes a typed email and password, or signs in automatically with the
 * user name from PreferenceManager and the password from CachedLogin, and passes them to
 * SignInViewModel.login. The fragment observes the view model's LiveData and maps its loading,
 * error and success states onto the button, the progress bar and a snackbar. On success it saves
 * the user, records the login, navigates to game selection and sets up the video SDK. When
 * shouldShowCloudEnvironmentSelection is true, a spinner also lets the user pick a cloud host,
 * which becomes the base URL for Retrofit.
 */
package com.braromex.svcapture.ui.auth;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.snackbar.Snackbar;
import com.braromex.svcapture.R;
import com.braromex.svcapture.SVCaptureApplication;
import com.braromex.svcapture.Util;
import com.braromex.svcapture.api.NetworkManager;
import com.braromex.svcapture.model.User;
import com.braromex.svcapture.repository.PreferenceManager;
import com.braromex.svcapture.util.CachedLogin;

import java.util.Arrays;
import java.util.List;

public class SignInFragment extends Fragment implements AdapterView.OnItemSelectedListener {
    private SignInViewModel mViewModel;
    private AppCompatEditText emailEditText;
    private AppCompatEditText passwordEditText;
    private Button signInButton;
    private ProgressBar progressBar;
    private AppCompatTextView versionLabel;
    private NavController navController;
    private String userName;
    private String password;
    private View selectServerView;
    private AppCompatSpinner serverSpinner;
    /**
     * Starts false and nothing in this class changes it, so the server picker, the logo shift and
     * the URL override in onItemSelected run only when it is set to true.
     */
    private boolean shouldShowCloudEnvironmentSelection = false;
    private List<String> servers;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sign_in_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mViewModel = new ViewModelProvider(this, new ViewModelProvider.NewInstanceFactory()).get(SignInViewModel.class);
        // The observer is bound to the view lifecycle owner, which exists from onViewCreated on,
        // and it is attached before the automatic login below.
        observeLiveData();
        navController = NavHostFragment.findNavController(this);
        emailEditText = view.findViewById(R.id.emailEditText);
        passwordEditText = view.findViewById(R.id.passwordEditText);
        signInButton = view.findViewById(R.id.signInButton);
        signInButton.setOnClickListener(btn -> validateAndLogin());

        progressBar = view.findViewById(R.id.progressBar);
        versionLabel = view.findViewById(R.id.versionLabel);
        userName = PreferenceManager.getInstance(requireContext()).getUserName();
        // The cached password is kept in the password field so that onLoginSuccessful saves it
        // after an automatic sign-in, the same way it does after a typed one.
        password = new CachedLogin(requireContext()).password();
        // Automatic sign-in starts only when both the saved user name and the cached password are
        // non-empty.
        if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password))
            mViewModel.login(userName, password, true);
        serverSpinner = view.findViewById(R.id.serverSpinner);
        selectServerView = view.findViewById(R.id.selectServerView);
        serverSpinner.setOnItemSelectedListener(this);
        servers = Arrays.asList("app.capture-cloud.example", "validate.capture-cloud.example", "eval.capture-cloud.example", "test.capture-cloud.example");
        versionLabel.setText(Util.versionLabelText());
        if(shouldShowCloudEnvironmentSelection){
            setUpServerSelectionView();
            ImageView logoView = view.findViewById(R.id.logo);
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) logoView.getLayoutParams();
            // Taking 0.05 off the vertical bias moves the logo up, for example from 0.5 to 0.45,
            // to make room for the visible picker; requestLayout applies the changed params.
            params.verticalBias -= 0.05f;
            logoView.requestLayout();
        }
    }

    /**
     * If Util rejects either value, a toast is shown and no request is made; both values stay in
     * the fields that onLoginSuccessful later saves.
     */
    private void validateAndLogin() {
        userName = emailEditText.getText().toString();
        password = passwordEditText.getText().toString();
        if (!Util.isValidEmail(userName) || !Util.isValidPassword(password)) {
            Toast.makeText(requireContext(), "Invalid Input.Field can't be empty", Toast.LENGTH_SHORT).show();
            return;
        }

        mViewModel.login(userName, password, false);
    }

    private void observeLiveData() {
        mViewModel.getLoginLiveData().observe(getViewLifecycleOwner(), resource -> {
            switch (resource.status) {
                case ERROR:
                    onError(resource.message);
                    break;
                case LOADING:
                    showLoading(true);
                    break;
                case SUCCESS:
                    onLoginSuccessful(resource.data);
                    break;
            }
        });
    }

    /**
     * Only onError turns loading off; on success the screen navigates away instead.
     */
    private void showLoading(boolean b) {
        signInButton.setEnabled(!b);
        if (b) progressBar.setVisibility(View.VISIBLE);
        else progressBar.setVisibility(View.GONE);
    }

    private void onError(String errorMessage) {
        Snackbar.make(emailEditText, errorMessage, Snackbar.LENGTH_SHORT).show();
        showLoading(false);
    }

    /**
     * Saves whichever password was last used, typed or cached, before navigating; CachedLogin is
     * updated and the video SDK set up only after a successful login.
     */
    private void onLoginSuccessful(User user) {

        PreferenceManager.getInstance(requireActivity()).saveUserPrefence(user.getUsername(),
                user.getId(), user.getOrganization_id(), password);
        navController.navigate(R.id.action_signInFragment_to_selectGameFragment);
        new CachedLogin(requireContext()).markSuccessfulLogin(userName, password);
        // initializing VideoSDK once user is logged in successfully.
        ((SVCaptureApplication) getActivity().getApplication()).setupVideoSDK();

    }

    /**
     * Selects the entry whose host is contained in the saved override URL, for example index 2 for
     * a URL built from the third host; no override selects the first host, and an override
     * matching no host also leaves index 0.
     */
    private void setUpServerSelectionView(){
        if(!shouldShowCloudEnvironmentSelection) return;
        selectServerView.setVisibility(View.VISIBLE);
        int defaultSelection = 0;
        String base = PreferenceManager.getInstance(requireContext()).getOverriddenBaseCloudURL();
        if(!TextUtils.isEmpty(base)){
            for (int i =0; i<servers.size();i++){
                if(base.contains(servers.get(i))){
                    defaultSelection = i;
                    break;
                }
            }
        }else{
            defaultSelection = servers.indexOf("app.capture-cloud.example");
        }
        serverSpinner.setAdapter(new ArrayAdapter<>(requireContext(),
                R.layout.spinner_item,servers));
        // indexOf gives -1 when the host is not in the list; the spinner then keeps its default
        // selection.
        if(defaultSelection != -1)
        {
            serverSpinner.setSelection(defaultSelection);
        }
    }


    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        if(shouldShowCloudEnvironmentSelection){
            String baseUrl = String.format("%s://%s","https",servers.get(serverSpinner.getSelectedItemPosition()));
            PreferenceManager.getInstance(requireContext()).saveOverriddenBaseCloudURL(baseUrl);
            versionLabel.setText(Util.versionLabelText());
            NetworkManager.getInstance().configureRetrofit();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
