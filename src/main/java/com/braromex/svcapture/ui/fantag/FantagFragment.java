/*
 * Shows the screen from which a capture is started for the event passed in the navigation
 * arguments, and carries a card tap through to the capture library. Tapping the Moment or Play
 * Action card stores the capture mode and calls checkPermissionThenLaunch. That method either
 * launches at once or waits for onRequestPermissionsResult, which re-enters it on a full grant and
 * shows a dialog otherwise. Launching builds a capture Configuration from fixed settings plus
 * metadata, tags and a watermark from the ViewModel, which onActivityCreated builds around the
 * selected event. View setup also trims header and footer margins on small screens, and a popup
 * menu offers logout.
 */
package com.braromex.svcapture.ui.fantag;

import static android.content.res.Configuration.ORIENTATION_LANDSCAPE;
import static android.content.res.Configuration.ORIENTATION_PORTRAIT;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import com.braromex.svcapture.PermissionsHelper;
import com.braromex.svcapture.R;
import com.braromex.svcapture.Util;
import com.braromex.svcapture.model.Momentable;
import com.braromex.svcapture.repository.PreferenceManager;

import live.fantag.fantagcapture.FantagCapture;
import live.fantag.fantagcapture.config.Configuration;

public class FantagFragment extends Fragment {
    private static final String TAG = "FantagFragment";

    /**
     * Request code shared by the permission check and onRequestPermissionsResult; results that
     * carry any other code are ignored.
     */
    private static final int REQUEST_REQUIRED_PERMISSIONS = 1;
    /**
     * Capture mode of the last tapped card, read at launch time, including a launch that follows a
     * permission grant.
     */
    private Configuration.CameraCaptureMode selectedCaptureMode;


    private FantagViewModel mViewModel;

    private ImageView menuButton;
    private ImageView backButton;

    private NavController navController;

    /**
     * Threshold in dp for the shorter side of the view in landscape; below it the header and
     * footer get negative margins.
     */
    private int MIN_DEVICE_DP_TO_CUT_HEADER = 420;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fantag_fragment_layout, container, false);

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        navController = NavHostFragment.findNavController(this);

        menuButton = view.findViewById(R.id.menu);
        backButton = view.findViewById(R.id.back);

        menuButton.setOnClickListener(v -> {
            showPopupMenu();
        });

        backButton.setOnClickListener(v -> {
            navController.popBackStack();
        });

        // Set Click Listeners to Begin Fantag Recording
        view.findViewById(R.id.momentCard).setOnClickListener(v -> {
            // The mode must be stored before the permission check, because a later granted result
            // re-enters checkPermissionThenLaunch and launches with whatever mode was stored last.
            selectedCaptureMode = Configuration.CameraCaptureMode.SVCMoment;
            checkPermissionThenLaunch();
        });

        // Same flow as the moment card, but with the play-action mode.
        view.findViewById(R.id.playActionCard).setOnClickListener(v -> {
            selectedCaptureMode = Configuration.CameraCaptureMode.SVCPlayAction;
            checkPermissionThenLaunch();
        });


        // Landscape and portrait follow different margin rules; any other orientation value leaves
        // the layout unchanged.
        int ORIENTATION = getResources().getConfiguration().orientation;
        if (ORIENTATION == ORIENTATION_LANDSCAPE) {

            // On short devices pull the header and footer in with negative margins
            getView().post(() -> {
                // This runs inside post, after layout, because before the first layout pass the
                // view's width and height are still zero. Example: if the conversion uses a
                // density of 3, a 1080 px short side gives 360 dp, which is below 420, so both
                // margins are applied; 1440 px gives 480 dp and nothing changes.
                if ((int) Util.convertPixelsToDp(Math.min(getView().getWidth(), getView().getHeight()), requireContext())
                        < MIN_DEVICE_DP_TO_CUT_HEADER) {
                    setUpHeader();
                    setUpFooter();
                }


            });

        } else {
            // Add Negative Margin on Footer View only on phone for portrait device orientation
            if (ORIENTATION == ORIENTATION_PORTRAIT && isPhone()) {
                // Same 30 dp footer pull as setUpFooter, done without waiting for layout because
                // no view size is needed; isPhone means a smallest width below 600 dp.
                View footer = getView().findViewById(R.id.footer);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) footer.getLayoutParams();
                layoutParams.bottomMargin = -(int) Util.convertDpToPixel(30, requireContext());
                footer.setLayoutParams(layoutParams);
            }
        }


    }

    /**
     * The ViewModel is built here from the "event" argument, so it exists before any card tap can
     * reach launchFantagCamera.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // fromBundle throws when the event argument is absent or null.
        Momentable selectedEvent = FantagFragmentArgs.fromBundle(getArguments()).getEvent();
        // Scoped to this fragment, so the factory runs once per fragment instance and later
        // lookups return the same ViewModel.
        mViewModel = new ViewModelProvider(this, new FantagViewModelFactory(getActivity().getApplication(), selectedEvent)).get(FantagViewModel.class);

    }

    /**
     * Builds a focusable popup that closes on an outside touch and is anchored below the menu
     * button; each entry dismisses the popup before navigating.
     */
    private void showPopupMenu() {
        final PopupWindow popUp = new PopupWindow();
        View view = getLayoutInflater().inflate(R.layout.popup_menu_layout, null, false);
        View logOutView = view.findViewById(R.id.logout);
        logOutView.setOnClickListener((v) -> {
            popUp.dismiss();
            PreferenceManager.getInstance(requireContext()).logOut();
            navController.navigate(R.id.action_fantagFragment_to_signInFragment);

        });

        View diagnosticsView = view.findViewById(R.id.diagnostics);
        diagnosticsView.setOnClickListener((v) -> {
            popUp.dismiss();
            navController.navigate(R.id.action_fantagFragment_to_diagnosticsFragment);

        });
        // The diagnostics entry is hidden, so its listener cannot fire while it stays GONE; making
        // the entry visible is enough to enable it.
        diagnosticsView.setVisibility(View.GONE);

        popUp.setContentView(view);
        popUp.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        popUp.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
        popUp.setFocusable(true);
        popUp.setOutsideTouchable(true);
        popUp.showAsDropDown(menuButton);
    }


    /**
     * Returns without launching when PermissionsHelper reports a missing permission; it receives
     * this fragment and REQUEST_REQUIRED_PERMISSIONS, so a request it raises comes back to
     * onRequestPermissionsResult with that code.
     */
    private void checkPermissionThenLaunch() {
        boolean granted = PermissionsHelper.checkPermission(
                this,
                PermissionsHelper.requiredPermissions,
                REQUEST_REQUIRED_PERMISSIONS
        );
        if (granted)
            launchFantagCamera();
    }

    /**
     * Needs mViewModel from onActivityCreated and a mode set by a card tap. It uses the back
     * camera and starts in landscape. Highlights are uploaded and saved to Photos, but the full
     * recording is not saved. Both modes are allowed, and capture starts in the tapped mode.
     */
    private void launchFantagCamera() {
        Configuration.Builder configurationBuilder = new Configuration.Builder()
                .saveHighlightsToPhotos(true)
                .saveRecordingToPhotos(false)
                .startInLandscapeMode(true)
                .uploadHighlights(true)
                .isBackFacing(true)
                .metaData(mViewModel.createMetaData())
                .tags(mViewModel.createTags())
                .allowPlayAction(true)
                .allowMoment(true)
                .alwaysRecord(false)
                .momentDuration(10)
                .highlightLeadOutSeconds(3)
                .playactionDuration(120)
                .setStartInCameraCaptureMode(selectedCaptureMode);

        // When H265 is not supported, the encoder and highlight bitrate stay at the builder's
        // defaults.
        if (Configuration.isCodecSupported(Configuration.VideoEncoderOptions.H265)) {
            // can safely use H265
            configurationBuilder.videoEncoderType(Configuration.VideoEncoderOptions.H265);
            configurationBuilder.highlightBitrate(2000000);

        }

        // Built only after the codec choice, so the encoder settings become part of the
        // configuration.
        Configuration configuration = configurationBuilder.build();

        // The app's watermark goes over the preview and the recordings of this capture.
        FantagCapture.getInstance().setWatermark(mViewModel.getWatermark());
        FantagCapture.getInstance().launchWithConfiguration(requireActivity(), configuration);

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An interrupted request arrives with empty arrays; the length check drops it without
        // showing the dialog.
        if (requestCode == REQUEST_REQUIRED_PERMISSIONS && permissions != null && permissions.length > 0) {
            boolean granted = true;

            // A single denial marks the whole request as failed; with no results at all, the flag
            // stays true.
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED)
                    granted = false;
            }

            if (granted) {
                // Re-checks instead of launching directly, so every required permission is
                // confirmed again before capture starts.
                checkPermissionThenLaunch();
            } else {
                // PermissionsHelper supplies the list of missing permissions shown inside the
                // brackets.
                showMissingPermissionsDialog(String.format("Required permission not granted. [ %s ]", PermissionsHelper.getMissingPermissionError(requireActivity())));
            }
        }
    }

    private void showMissingPermissionsDialog(String errorText) {

        AlertDialog.Builder alertDialog =
                new AlertDialog.Builder(requireActivity())
                        .setTitle("Missing Permissions")
                        .setMessage(errorText)
                        .setPositiveButton("OK", (dialog, which) -> dialog.dismiss());

        alertDialog.create().show();
    }

    /**
     * Pulls the header up by 35 dp with a negative top margin; the cast requires the header's
     * parent to be a FrameLayout, or it throws ClassCastException.
     */
    private void setUpHeader() {
        View header = getView().findViewById(R.id.header);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) header.getLayoutParams();
        layoutParams.topMargin = -(int) Util.convertDpToPixel(35, requireContext());

        header.setLayoutParams(layoutParams);

    }

    /**
     * Pulls the footer down by 30 dp; the cast requires the footer's parent to be a LinearLayout.
     */
    private void setUpFooter() {
        View footer = getView().findViewById(R.id.footer);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) footer.getLayoutParams();
        layoutParams.bottomMargin = -(int) Util.convertDpToPixel(30, requireContext());
        footer.setLayoutParams(layoutParams);

    }

    private boolean isPhone() {
        return getResources().getConfiguration().smallestScreenWidthDp < 600;
    }

}
