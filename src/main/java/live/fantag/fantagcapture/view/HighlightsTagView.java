/*
 * Lets the user pick tags for a captured clip and hands them to the capture screen. setTags turns
 * tag groups into at most two large buttons in a row and at most six small ones in a staggered
 * RecyclerView. Tapping either kind calls updateSelection, which keeps selectedTags as a map from
 * group name to selected tag names. Post sends a copy of that map, with highlightKey, to
 * updateClipMetadata on the listener, which is cast to CaptureFragment. Cancel may delete the clip
 * file and publishes a cancel event. Both end in reset, which hides this view, clears the
 * selection and re-enables the record button.
 */
package live.fantag.fantagcapture.view;

import app.camera.core.CaptureFragment;
import app.ui.LargeTagButton;
import app.camera.sdk.touch.AdapterCallback;
import app.camera.util.EventMessage;
import app.camera.util.EventPublisher;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import live.fantag.fantagcapture.R;
import live.fantag.fantagcapture.config.Configuration;
import live.fantag.fantagcapture.tag.TagButton;
import live.fantag.fantagcapture.tag.TagGroup;
import live.fantag.fantagcapture.util.FileUtils;

/**
 * UI element to select Tags intended to be used during highlights capture.
 */
public class HighlightsTagView extends LinearLayout {

    /**
     * Maps each group name to the selected tag names in that group. A group stays in the map only
     * while at least one of its tags is selected.
     */
    public Map<String,ArrayList<String>> selectedTags;
    public DisplayMetrics metrics;

    public RecyclerView smallButtonList;
    public LinearLayout largeButtonContainer;

    /**
     * Pixel sizes set by measure: widths are a share of the screen width, heights a share of the
     * screen height.
     */
    public int largeButtonWidth;
    public int largeButtonHeight;

    public int smallButtonWidth;
    public int smallButtonHeight;

    /**
     * Identifies the clip whose metadata the posted tags update, and is set through
     * setHighlightKey before posting.
     */
    public String highlightKey;

    /**
     * Typed as TagListener, but every use casts it to CaptureFragment, so the object set here must
     * be one.
     */
    public TagListener listener;

    public HighlightsTagView(Context context) {
        this(context, null);
    }

    public HighlightsTagView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        selectedTags = new HashMap<>();
        initView(context);
    }

    public HighlightsTagView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        selectedTags = new HashMap<>();
        initView(context);
    }

    /**
     * Static bridges that let the inner adapter and holder reach the outer view's methods.
     */
    public static int percentOf(HighlightsTagView view, int ofPercent) {
        return view.percentOf(ofPercent);
    }

    public static void setTagSelected(HighlightsTagView view, HighlightsTagView.GroupedTag item, boolean isSelected) {
        view.updateSelection(item, isSelected);
    }

    private void postSelectedTags(){

        if(listener!=null) {

            // A new map is filled so that the clear in reset does not empty what was handed over.
            // The lists inside are the same objects, and reset clears only the map.
            Map<String,ArrayList<String>> tags = new HashMap<>();
            if(selectedTags!=null && !selectedTags.isEmpty()) {
                for (String key : selectedTags.keySet()) {

                    tags.put(key,selectedTags.get(key));

                }
            }
            // Play Action mode wins when both flags are set. With neither flag set, no metadata
            // update is sent, but the record button is still reset.
            if(((CaptureFragment) listener).isPlayActionMode){
                ((CaptureFragment) listener).updateClipMetadata(highlightKey,tags, Configuration.CameraCaptureMode.SVCPlayAction);
            }else if(((CaptureFragment) listener).isMomentMode) {
                ((CaptureFragment) listener).updateClipMetadata(highlightKey, tags, Configuration.CameraCaptureMode.SVCMoment);
            }
            ((CaptureFragment) listener).resetRecordButton();

        }
        reset();

    }

    /**
     * Hides this view, empties the selection and, through the listener, hides the fragment's
     * tagView and re-enables its record button. The listener must be set before this runs.
     */
    public final void reset() {

        hide();
        selectedTags.clear();
        ((CaptureFragment) listener).tagView.setVisibility(GONE);
        ((CaptureFragment) listener).recordButton.setEnabled(true);
    }

    public final int percentOf(int ofPercent) {
        // Float division and then truncation: on a 1080-pixel-wide screen, percentOf(37) is 399.6
        // cast to 399, and percentOf(1) is 10. measure must have set metrics first.
        return (int) (metrics.widthPixels / 100.0f * ofPercent);
    }
    public void measure(){
        // The context must be an Activity, since the screen size is read from its window manager.
        Activity activity = (Activity) getContext();
        metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // On a 1080 × 1920 screen, large buttons are 399 × 460 and small ones 259 × 230.
        largeButtonWidth = percentOf(37);
        largeButtonHeight = (int) (metrics.heightPixels / 100.0f * 24);

        smallButtonWidth = percentOf(24);
        smallButtonHeight = (int) (metrics.heightPixels / 100.0f * 12);

    }


    private void onCancelClick(View view) {
        if(listener!=null) {
            CaptureFragment fragment = (CaptureFragment) listener;

            // The clip being tagged is deleted only when saving highlights to photos is off and
            // its path exists: the current path in Play Action mode, else the moment path.
            String path = fragment.isPlayActionMode ? fragment.currentPath : fragment.momentPath;
            if (!fragment.configuration.isSaveHighlightsToPhotos() && !TextUtils.isEmpty(path)) {
                //dont save , remove the file

                FileUtils.deleteFile(path,fragment.requireContext());

            }
            // Only Play Action mode resets the record button here; reset below re-enables it in
            // every mode.
            if (fragment.isPlayActionMode) {
                fragment.resetRecordButton();
            }
        }
        // Post cancel button click event
        EventPublisher publisher = EventPublisher.instance;
        HashMap<String, Object> payload = publisher.createEventMap("DidPressCancelButton");
        publisher.subject.onNext(new EventMessage("FantagCaptureEvent", payload));
        reset();
    }

    public void setTags(List<TagGroup> tagGroups) {

        List<HighlightsTagView.GroupedTag> bigButtons = new ArrayList<>();
        List<HighlightsTagView.GroupedTag> smallButtons = new ArrayList<>();

        // Tags keep group order, then tag order within each group. Each tag records its group's
        // name so that selections can be keyed by group.
        for (TagGroup group : tagGroups) {
            for (TagGroup.Tag tag : group.getTags()) {

                HighlightsTagView.GroupedTag groupedTag = new HighlightsTagView.GroupedTag(tag.getName(), tag.getTitle(), tag.getImage(), group.getName(), tag.getType(),null);
                if (tag.getType() == TagGroup.LARGE) {
                    bigButtons.add(groupedTag);
                } else {
                    smallButtons.add(groupedTag);
                }
            }
        }

        // Only the first two large and first six small tags are shown, so four large tags keep the
        // first two. subList returns views backed by the lists.
        if (bigButtons.size() > 2) {
            bigButtons = bigButtons.subList(0, 2);
        }

        if (smallButtons.size() > 6) {
            smallButtons = smallButtons.subList(0, 6);
        }

        // Large buttons are rebuilt on every call. The small list gets a new adapter only when
        // there are small tags; otherwise it keeps the previous one.
        largeButtonContainer.removeAllViews();

        for (HighlightsTagView.GroupedTag groupedTag : bigButtons) {
            LargeTagButton button = createTagButton(groupedTag, largeButtonWidth, largeButtonHeight);
            largeButtonContainer.addView(button);
        }

        if (!smallButtons.isEmpty()) {
            // The column count equals the tag count, up to three: two tags give two columns, and
            // five give three columns over two rows.
            if(smallButtons.size()>=3) {
                smallButtonList.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
            }else{
                smallButtonList.setLayoutManager(new StaggeredGridLayoutManager(smallButtons.size(), StaggeredGridLayoutManager.VERTICAL));
            }

            TagAdapter adapter = new TagAdapter(smallButtons, smallButtonWidth, smallButtonHeight, null);
            smallButtonList.setAdapter(adapter);
        }
    }

    private void onPostClick(View view) {
        postSelectedTags();
    }
    public void setHighlightKey(String highlightKey){
        this.highlightKey = highlightKey;
    }

    public final LargeTagButton createTagButton(GroupedTag groupedTag, int width, int height) {
        // The GroupedTag is stored as the view tag so that onTagClick can read it back.
        LargeTagButton button = new LargeTagButton(getContext());

        button.setContent(groupedTag.getImage(), groupedTag.getTitle());

        button.setOnClickListener(this::onTagClick);
        button.setTag(groupedTag);
        // The width is fixed and the height wraps, with the minimum height keeping it at least the
        // measured size. Margins are 1% of the screen width on all sides.
        LayoutParams params = new LayoutParams(width, LayoutParams.WRAP_CONTENT);

        int margin = percentOf(1);
        button.setMinimumWidth(width);
        button.setMinimumHeight(height);
        params.setMargins(margin, margin, margin, margin);

        button.setLayoutParams(params);

        return button;
    }

    public final void initView(final Context context) {
        setOrientation(VERTICAL);
        setBackgroundColor(ContextCompat.getColor(context, R.color.tagbackground));
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflation must come before the lookups. measure runs last so the sizes are ready before
        // setTags.
        inflater.inflate(R.layout.highlight_tag_view, this, true);
        smallButtonList = (RecyclerView) findViewById(R.id.smallButtonLayoutContainer);
        largeButtonContainer = (LinearLayout) findViewById(R.id.largeButtonContainer);
        findViewById(R.id.cancelUpload).setOnClickListener(view -> onCancelClick(view));
        findViewById(R.id.postHighlight).setOnClickListener(view -> onPostClick(view));
        measure();
    }

    public void hide() {
        setVisibility(GONE);
    }

    public void onTagClick(View view) {
        if (view instanceof LargeTagButton) {
            LargeTagButton button = (LargeTagButton) view;
            // The button toggles first, and its new state decides whether the tag is added or
            // removed.
            button.toggleSelected();
            updateSelection((GroupedTag) button.getTag(), button.isSelected());
        }
    }

    public final void updateSelection(GroupedTag groupedTag, boolean isSelected) {
        // Selecting the same name twice adds it twice. Deselecting removes one matching name and
        // drops the group key once its list is empty, so empty groups are never posted.
        if (isSelected) {
            if (!selectedTags.containsKey(groupedTag.groupName)) {
                selectedTags.put(groupedTag.groupName, new ArrayList<>());
            }
            selectedTags.get(groupedTag.groupName).add(groupedTag.getName());
        } else {
            if (selectedTags.containsKey(groupedTag.groupName)) {
                selectedTags.get(groupedTag.groupName).remove(groupedTag.getName());
                if (selectedTags.get(groupedTag.groupName).isEmpty()) {
                    selectedTags.remove(groupedTag.groupName);
                }
            }
        }
    }


   public void setListener(HighlightsTagView.TagListener listener) {
        this.listener = listener;
    }

    public interface TagListener {

    }

    /**
     * A tag plus the name of its group, which is the key used in selectedTags.
     */
    private class GroupedTag extends TagGroup.Tag {
        public String groupName;

        public GroupedTag(String name, String title, Bitmap image, String groupName, int type,AdapterCallback callback) {
            super(name, title, image, type);
            this.groupName = groupName;
        }
    }

    private class TagAdapter extends RecyclerView.Adapter {

        public List<HighlightsTagView.GroupedTag> items;
        public int minWidth;
        public int minHeight;

        public TagAdapter(List<HighlightsTagView.GroupedTag> items, int width, int height, AdapterCallback callback) {
            this.items = items;
            minWidth = width;
            minHeight = height;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            TagViewHolder viewHolder = (TagViewHolder) holder;
            StaggeredGridLayoutManager.LayoutParams params = (StaggeredGridLayoutManager.LayoutParams) viewHolder.itemView.getLayoutParams();
            // Margins of 1% of the screen width are set on each bind, and only the title is bound,
            // so small buttons show no image.
            int margin = HighlightsTagView.percentOf(HighlightsTagView.this, 1);
            params.setMargins(margin, margin, margin, margin);
            viewHolder.itemView.setLayoutParams(params);
            viewHolder.tagButton.setTitle(items.get(position).getTitle());
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.small_tag_layout, parent, false);
            // The minimum size comes from measure, for example 259 × 230 on a 1080 × 1920 screen.
            v.setMinimumWidth(minWidth);
            v.setMinimumHeight(minHeight);
            return new TagViewHolder(v);
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();

        }

        class TagViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public TagButton tagButton;

            public TagViewHolder(@NonNull View itemView) {
                super(itemView);
                tagButton = (TagButton) itemView.findViewById(R.id.smallTag);
                tagButton.setOnClickListener(this::onClick);
            }

            @Override
            public void onClick(View view) {
                if (view instanceof TagButton) {
                    tagButton.toggle();
                    // getAdapterPosition gives the item's position at click time, so the
                    // GroupedTag read matches the row tapped.
                    HighlightsTagView.setTagSelected(HighlightsTagView.this, items.get(getAdapterPosition()), tagButton.isSelected());
                }
            }
        }

    }


}
