/*
 * Shows the moment list grouped by date. It starts with an initial row from the view model so real
 * card sizes can be measured, then switches to the loaded data. After a fixed delay it reads the
 * heights of the two nested cards in that row and keeps the larger. Only then does it start
 * observing the games LiveData, so every later update is bound with one uniform card height. It
 * also pulls the header and footer into negative margins on small landscape screens and on phones
 * in portrait. The menu popup offers logout, and a tapped moment is passed along the fantag
 * navigation action.
 */
package com.braromex.svcapture.ui.selectgame;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.braromex.svcapture.R;
import com.braromex.svcapture.Util;
import com.braromex.svcapture.model.Momentable;
import com.braromex.svcapture.repository.PreferenceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SelectGameFragment extends Fragment {

    private static final String TAG = "SelectGameFragment";
    /**
     * Smallest side in dp below which a landscape layout gets its header and footer margins pulled
     * in.
     */
    private int MIN_DEVICE_DP_TO_CUT_HEADER = 420;
    private ProgressBar progressBar;
    private int selectedCardHeight;
    private RecyclerView momentsListview;
    private MomentAdapter momentAdapter;
    private SelectGameViewModel mViewModel;
    private ImageView refreshButton;
    private ImageView menuButton;
    private NavController navController;
    /**
     * How long to wait after binding the initial row before measuring its cards.
     */
    private long DELAY_BEFORE_ACTUAL_VIEW_INFLATION_IN_MILISEC = 1000;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.select_game_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        navController = NavHostFragment.findNavController(this);

        momentsListview = view.findViewById(R.id.momentsListView);
        momentsListview.setLayoutManager(new LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false));
        momentAdapter = new MomentAdapter();
        // Clicks from every nested card, through MomentAdapter and SelectGameAdapter, end up in
        // onMomentClicked.
        momentAdapter.setMomentClickListener(this::onMomentClicked);
        momentsListview.setAdapter(momentAdapter);

        int currentOrientation = getResources().getConfiguration().orientation;

        refreshButton = view.findViewById(R.id.refresh);
        menuButton = view.findViewById(R.id.menu);
        menuButton.setOnClickListener(v -> showPopupMenu());
        // mViewModel is assigned a few lines below, before any click can run this; results arrive
        // through the LiveData observed after measuring.
        refreshButton.setOnClickListener(v -> mViewModel.loadGames());

        progressBar = view.findViewById(R.id.progressBar);
        String organizationId = PreferenceManager.getInstance(requireContext()).getOrganizationId();
        // The factory hands the stored organization id to the view model, whose constructor starts
        // the first load.
        mViewModel = new ViewModelProvider(this, new SelectGameViewModelFactory(organizationId)).get(SelectGameViewModel.class);

        // The list has to be laid out to be measured, but it stays invisible until
        // onGamesAvailable shows real data.
        momentsListview.setVisibility(View.INVISIBLE);
        // Two moments in one row: the organization card at nested position 0 and a mock game card
        // at 1, which are the positions the height getters read.
        momentAdapter.setData(mViewModel.getInitialItems());

        // Measure the placeholder cards before showing the real list
        momentsListview.postDelayed(() -> {
            // The outer row at position 0 must exist once the delay has passed; the inner post
            // waits one more pass so the nested cards have heights.
            MomentAdapter.MomentItemHolder mainHolder = (MomentAdapter.MomentItemHolder) momentsListview.findViewHolderForLayoutPosition(0);
            mainHolder.itemView.post(() -> {
                int generalCardHeight = momentAdapter.getGeneralCardHeight(mainHolder);

                MomentAdapter.MomentItemHolder eventsHolder = (MomentAdapter.MomentItemHolder) momentsListview.findViewHolderForLayoutPosition(0);
                int eventsCardHeight = momentAdapter.getEventCardHeight(eventsHolder);

                // The taller card sets the height for all cards; for example, 240 px and 310 px
                // give 310 px.
                selectedCardHeight = Math.max(generalCardHeight, eventsCardHeight);
                // Observing starts only here, so loaded data cannot replace the measured row
                // first, and LiveData then delivers the latest value already posted.
                observeGameLiveData();
            });
        }, DELAY_BEFORE_ACTUAL_VIEW_INFLATION_IN_MILISEC);

        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Posted so the root view has been laid out and its width and height are real.
            getView().post(new Runnable() {
                @Override
                public void run() {
                    int screenWidth = getView().getWidth();
                    int screenHeight = getView().getHeight();
                    int smallestWidth = Math.min(screenWidth, screenHeight);
                    int smallestWidthDp = (int) Util.convertPixelsToDp(smallestWidth, requireContext());
                    // If the shorter side comes to 392 dp, the header and footer are pulled in; at
                    // 420 dp or more they stay as laid out.
                    if (smallestWidthDp < MIN_DEVICE_DP_TO_CUT_HEADER) {
                        setUpHeader();
                        setUpFooter();
                    }
                }
            });
        } else if (currentOrientation == Configuration.ORIENTATION_PORTRAIT && isPhone()) {
            // Portrait phones only get the footer margin, and the header keeps its place.
            View footer = getView().findViewById(R.id.footer);
            LinearLayout.LayoutParams footerParams = (LinearLayout.LayoutParams) footer.getLayoutParams();
            footerParams.bottomMargin = -(int) Util.convertDpToPixel(30, requireContext());
            footer.setLayoutParams(footerParams);
        }
    }


    private void observeGameLiveData() {
        mViewModel.getGamesListLiveData().observe(getViewLifecycleOwner(), gameListResource -> {
            // Any status other than these three is ignored.
            switch (gameListResource.status){
                case SUCCESS:
                    onGamesAvailable(gameListResource.data);
                    break;
                case LOADING:
                    showLoading(true);
                    break;
                case ERROR:
                    onError(gameListResource.message);
                    break;
            }
        });
    }


    private void onGamesAvailable(Map<String, ArrayList<Momentable>> gameListMap) {
        showLoading(false);
        List<EventItem> eventItems = new ArrayList<>();
        // Rows follow the map's key order; with the view model's TreeMap that is ascending
        // yyyyMMdd, so rows run from the earliest date to the latest.
        for (String date : gameListMap.keySet()) {
            EventItem eventItem = new EventItem(date, gameListMap.get(date));
            eventItems.add(eventItem);
        }
        momentsListview.setVisibility(View.VISIBLE);
        // Set before setData, because setData rebinds rows and each rebind builds a nested adapter
        // from the current height.
        momentAdapter.setCardHeight(selectedCardHeight);
        momentAdapter.setData(eventItems);
    }


    private void onError(String message) {
        // Anchored to the list; the progress bar is hidden whether or not earlier data is showing.
        Snackbar snackbar = Snackbar.make(momentsListview, message, Snackbar.LENGTH_SHORT);
        snackbar.show();
        showLoading(false);
    }

    private void showLoading(boolean show) {
        if (show) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    public void onMomentClicked(Momentable momentable) {
        // The tapped moment becomes the action's event argument, bundled by
        // SelectGameFragmentDirections.
        SelectGameFragmentDirections.ActionSelectGameFragmentToFantagFragment action = SelectGameFragmentDirections.actionSelectGameFragmentToFantagFragment(momentable);
        navController.navigate(action);
    }

    private void showPopupMenu() {
        final PopupWindow popupwindow = new PopupWindow();
        View popupView = getLayoutInflater().inflate(R.layout.popup_menu_layout, null, false);
        View logoutButton = popupView.findViewById(R.id.logout);
        logoutButton.setOnClickListener(v -> {
            popupwindow.dismiss();
            // Clears the stored session before navigating to sign-in.
            PreferenceManager.getInstance(requireContext()).logOut();
            navController.navigate(R.id.action_selectGameFragment_to_signInFragment);
        });

        View diagnosticsButton = popupView.findViewById(R.id.diagnostics);
        diagnosticsButton.setOnClickListener(v -> {
            popupwindow.dismiss();
            navController.navigate(R.id.action_selectGameFragment_to_diagnosticsFragment);
        });
        // The diagnostics entry has a click handler but is hidden, so the menu shows only logout.
        diagnosticsButton.setVisibility(View.GONE);

        popupwindow.setContentView(popupView);
        popupwindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popupwindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        // Focusable and outside-touchable, so a tap outside the popup dismisses it.
        popupwindow.setFocusable(true);
        popupwindow.setOutsideTouchable(true);
        popupwindow.showAsDropDown(menuButton);
    }

    private void setUpHeader() {
        View header = getView().findViewById(R.id.header);
        // The cast requires the header's parent to be a FrameLayout.
        FrameLayout.LayoutParams headerParams = (FrameLayout.LayoutParams) header.getLayoutParams();
        // A negative 35 dp top margin shifts the header upward, partly out of view.
        headerParams.topMargin = -(int) Util.convertDpToPixel(35, requireContext());
        header.setLayoutParams(headerParams);
    }

    private void setUpFooter() {
        View footer = getView().findViewById(R.id.footer);
        // The cast requires the footer's parent to be a LinearLayout; the negative margin lets the
        // footer overlap the bottom edge by 30 dp.
        LinearLayout.LayoutParams footerParams = (LinearLayout.LayoutParams) footer.getLayoutParams();
        footerParams.bottomMargin = -(int) Util.convertDpToPixel(30, requireContext());
        footer.setLayoutParams(footerParams);
    }

    private boolean isPhone() {
        // A smallest width under 600 dp counts as a phone.
        return getResources().getConfiguration().smallestScreenWidthDp < 600;
    }
}
