/*
 * Holds the selected event for the capture screen and supplies what the capture library needs: the
 * metadata map, the moderation tag groups and the watermark. The constructor registers a listener
 * on the shared FantagCapture instance, and onCleared sets it back to null. The listener logs each
 * callback and, when recording starts, sends freshly built tags to the library.
 */
package com.braromex.svcapture.ui.fantag;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

import com.braromex.svcapture.R;
import com.braromex.svcapture.SVCaptureApplication;
import com.braromex.svcapture.Util;
import com.braromex.svcapture.model.AVConfiguration;
import com.braromex.svcapture.model.Momentable;
import com.braromex.svcapture.repository.FantagManager;
import com.braromex.svcapture.repository.PreferenceManager;
import com.braromex.svcapture.util.AV;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import live.fantag.fantagcapture.FantagCameraActivityListener;
import live.fantag.fantagcapture.FantagCapture;
import live.fantag.fantagcapture.config.Configuration;
import live.fantag.fantagcapture.config.Watermark;
import live.fantag.fantagcapture.config.WatermarkPosition;
import live.fantag.fantagcapture.tag.TagGroup;

public class FantagViewModel extends AndroidViewModel {

    private static final String TAG = "FantagViewModel";

    /**
     * createMetaData skips all event keys when this is null.
     */
    private Momentable selectedGame;

    public FantagViewModel(@NonNull Application application, Momentable selectedGame) {
        super(application);

        this.selectedGame = selectedGame;

        FantagCapture.getInstance().setFantagCameraActivityListener(fantagCameraActivityListener);

    }

    @Override
    protected void onCleared() {
        // Release the listener so the capture library no longer references this ViewModel
        FantagCapture.getInstance().setFantagCameraActivityListener(null);

        super.onCleared();
    }

    /**
     * Builds a fresh String-keyed map on every call; preference values that are null or empty are
     * left out instead of being stored as blanks.
     */
    public Map<String, Object> createMetaData() {
        Map<String, Object> metaData = new HashMap<>();
        PreferenceManager preferenceManager = PreferenceManager.getInstance(getApplication());
        FantagManager fantagManager = FantagManager.getInstance();
        if (!TextUtils.isEmpty(preferenceManager.getUserName()))
            metaData.put("username", preferenceManager.getUserName());
        if (!TextUtils.isEmpty(preferenceManager.getUserId()))
            metaData.put("user_id", preferenceManager.getUserId());
        if (!TextUtils.isEmpty(preferenceManager.getOrganizationId()))
            metaData.put("organization_id", preferenceManager.getOrganizationId());

        if (!TextUtils.isEmpty(fantagManager.getWebhookSecret()))
            metaData.put("webhook_secret", fantagManager.getWebhookSecret());


        if (selectedGame != null) {
            // Example: a Game with id 42 adds momentable_type "Game", momentable_id "42" and
            // game_id "42", while other types get no game_id. Locale.US keeps the digits ASCII in
            // any device locale.
            metaData.put("momentable_type", selectedGame.getType().name());
            metaData.put("momentable_id", String.format(Locale.US, "%d", selectedGame.getId()));
            if (selectedGame.getType() == Momentable.MomentableType.Game) {
                metaData.put("game_id", String.format(Locale.US, "%d", selectedGame.getId()));
            }
            // The sport is stored without a check, so this value may be null.
            metaData.put("event-type", selectedGame.getSport());
        }

        // Always present, unlike the optional keys above.
        metaData.put("cloudenv", FantagManager.getInstance().getCloudEnvironment());

        // The version label and device model are added only when the base cloud URL is not
        // production.
        if (!((SVCaptureApplication) getApplication()).baseCloudURLIsProduction()) {
            metaData.put("version_label", Util.versionLabelText());
            metaData.put("device_name", Build.MODEL);
        }

        return metaData;
    }

    /**
     * Returns an empty list when neither tag applies, because the moderation group is added only
     * when it holds at least one tag; both tags use the LARGE size.
     */
    public List<TagGroup> createTags(){

        List<TagGroup> tagGroups = new ArrayList<>();

        List<TagGroup.Tag> moderationTags = new ArrayList<>();

        // if there are display devices then offer a tag for the producer
        AVConfiguration avConfiguration = AV.getInstance().avConfiguration;
        // The shared AV configuration may be null; one or more display devices is enough for the
        // producer tag.
        if(avConfiguration != null && avConfiguration.getDisplay_devices() != null && avConfiguration.getDisplay_devices().size() > 0){
            moderationTags.add(new TagGroup.Tag("producer","For Producer",null,TagGroup.LARGE));
        }


        // The details flag must be present and true; its value is cast to boolean.
        if(selectedGame.getDetails().containsKey("fan_app_visible?") && (boolean)selectedGame.getDetails().get("fan_app_visible?")){
            moderationTags.add(new TagGroup.Tag("fan_app","For Fan App",null,TagGroup.LARGE));
        }

        if(moderationTags.size() > 0){
            tagGroups.add(new TagGroup("moderation","",moderationTags));
        }

        return tagGroups;
    }

    /**
     * Field initializers run before the constructor body, so this listener is already set when the
     * constructor registers it.
     */
    private FantagCameraActivityListener fantagCameraActivityListener = new FantagCameraActivityListener() {
        @Override
        public void didStopRecording() {
            Log.i(TAG, "Did Stop Recording");

        }

        @Override
        public void didStartRecording() {
            Log.i(TAG, "Did Start Recording");

            // Tags are rebuilt at each recording start, so any AV configuration change since
            // launch is picked up.
            FantagCapture.getInstance().setTags(createTags());

        }


        @Override
        public void didCreateHighlight(String timestamp, Configuration.CameraCaptureMode modeUsed) {
            String message = "Did Create Highlight at :" + timestamp;

            // Modes other than the two named here keep the generic highlight message.
            if (modeUsed == Configuration.CameraCaptureMode.SVCMoment) {
                message = "Did Create Moment at :" + timestamp;
            } else if (modeUsed == Configuration.CameraCaptureMode.SVCPlayAction) {
                message = "Did Create Playaction at :" + timestamp;
            }

            Log.i(TAG, message);
        }

        @Override
        public void didPressBackButton() {
            Log.i(TAG, "Did Press Back Button");

        }

        @Override
        public void didPressCancelButton() {
            Log.i(TAG, "Did Press Cancel Button");

        }
    };

    /**
     * Decodes the watermark drawable on every call, which gives a new bitmap each time; it is
     * placed at the bottom left with the given offset.
     */
    public Watermark getWatermark() {
        Watermark.Offset offset = new Watermark.Offset(30, 20);
        Bitmap bitmap = BitmapFactory.decodeResource(getApplication().getResources(), R.drawable.braromex_wm);
        return new Watermark(bitmap, 260, 32, WatermarkPosition.BOTTOM_LEFT, offset, 0.75f);
    }

}
