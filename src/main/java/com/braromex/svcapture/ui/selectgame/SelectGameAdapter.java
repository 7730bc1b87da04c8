/*
 * Lays out the moments of one date as cards. Organization-type moments get a header card and every
 * other type gets a detail card, and the list is diffed by ListAdapter using the callback passed
 * in. A detail card shows three parts: the start time with the sport or an Event label, a team
 * matchup or the event name, and location and term lines taken from the moment's fields and
 * details map. A positive card height forces both card kinds to that height, so every card in a
 * row matches. A tap on either card reports the moment at the tapped position through
 * MomentClickListener.
 */
package com.braromex.svcapture.ui.selectgame;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.braromex.svcapture.R;
import com.braromex.svcapture.Util;
import com.braromex.svcapture.model.Momentable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class SelectGameAdapter extends ListAdapter<Momentable, RecyclerView.ViewHolder> {

    /**
     * View type values returned by getItemViewType and tested in onCreateViewHolder to pick the
     * layout.
     */
    private int VIEW_TYPE_GENERAL = 0;
    private int VIEW_TYPE__SELECTGAME = 1;
    private SimpleDateFormat serverDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    /**
     * 12-hour clock with an AM/PM marker in the device's default zone, so a local start at 21:29
     * shows as "09:29 PM".
     */
    private SimpleDateFormat displayFormat = new SimpleDateFormat("hh:mm a");
    private MomentClickListener listener;
    private int cardHeight;

    protected SelectGameAdapter(@NonNull DiffUtil.ItemCallback<Momentable> diffCallback, MomentClickListener listener, int cardHeight) {
        super(diffCallback);
        this.listener = listener;
        serverDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.cardHeight = cardHeight;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_GENERAL) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.general_game_layout, parent, false);
            return new HeaderItemViewHolder(view);
        } else {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.select_game_item, parent, false);
            return new ItemViewHolder(view);
        }
    }

    /**
     * Implemented by the hosting fragment to navigate when any card is tapped.
     */
    public interface MomentClickListener{
        void onMomentClicked(Momentable momentable);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderItemViewHolder) {
            ((HeaderItemViewHolder) holder).bind(getItem(position));
            // Zero or negative keeps the height from the layout; a positive value overrides it.
            if (cardHeight > 0) {
                ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
                layoutParams.height = cardHeight;
                holder.itemView.setLayoutParams(layoutParams);
            }
        } else {
            // The detail card gets the same height before binding, so both kinds line up in a row.
            if (cardHeight > 0) {
                ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
                layoutParams.height = cardHeight;
                holder.itemView.setLayoutParams(layoutParams);
            }
            ((ItemViewHolder) holder).bind(getItem(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        Momentable momentable = getItem(position);
        // Only the Organization type gets the header layout; Event and any other type use the
        // detail layout.
        if (momentable.getType() == Momentable.MomentableType.Organization) {
            return VIEW_TYPE_GENERAL;
        } else {
            return VIEW_TYPE__SELECTGAME;
        }
    }

    class HeaderItemViewHolder extends RecyclerView.ViewHolder {
        public HeaderItemViewHolder(@NonNull View itemView) {
            super(itemView);
            // The position is read at tap time, so the reported moment matches the card's current
            // place in the list.
            itemView.setOnClickListener((v -> listener.onMomentClicked(getItem(getAdapterPosition()))));
        }

        public void bind(Momentable momentable) {

        }
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        private TextView timeLabel;
        private TextView awayLabel;
        private TextView homeLabel;
        private TextView location;

        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            timeLabel = itemView.findViewById(R.id.timeLabel);
            awayLabel = itemView.findViewById(R.id.awayTeam);
            homeLabel = itemView.findViewById(R.id.homeTeam);
            location = itemView.findViewById(R.id.location);

            itemView.setOnClickListener((v -> listener.onMomentClicked(getItem(getAdapterPosition()))));
        }

        public void bind(Momentable game) {

            List<String> times = new ArrayList<>();
            // With a sport the label is the time plus the sport passed through Util.capitalize,
            // joined by " - ". With no sport and type Event it reads "09:29 PM - Event", and with
            // neither it is just the time.
            times.add(displayFormat.format(game.getStartTime()));
            if (!TextUtils.isEmpty(game.getSport())) {
                times.add(Util.capitalize(game.getSport()));
            } else if (game.getType() == Momentable.MomentableType.Event) {
                times.add("Event");
            }

            timeLabel.setText(TextUtils.join(" - ", times));

            // Missing keys in the details map fall back to empty strings; present values are cast
            // to String.
            String awayName = game.getDetails().containsKey("away_team_name")? (String) game.getDetails().get("away_team_name") : "";
            String homeName = game.getDetails().containsKey("home_team_name")? (String) game.getDetails().get("home_team_name") : "";
            String eventName = game.getDetails().containsKey("name")? (String) game.getDetails().get("name") : "";

            // The "Away at / Home" form needs both team names; otherwise a non-empty event name
            // goes on the first line and the second line is cleared, and with neither both are.
            if (! (TextUtils.isEmpty(awayName) || TextUtils.isEmpty(homeName)) ) {
                awayLabel.setText(awayName + " at");
                homeLabel.setText(homeName);
            } else if (!TextUtils.isEmpty(eventName)) {
                awayLabel.setText(eventName);
                homeLabel.setText("");
            } else {
                awayLabel.setText("");
                homeLabel.setText("");
            }

            // Location and term each get their own line and empty ones are dropped, so a moment
            // with only a term shows a single line.
            List<String> locationTerm = new ArrayList<>();
            String locStr = game.getLocation();
            if (!TextUtils.isEmpty(locStr)) locationTerm.add(locStr);
            String term = game.getTerm();
            if (!TextUtils.isEmpty(term)) locationTerm.add(term);
            location.setText(TextUtils.join("\n", locationTerm));
        }
    }
}
