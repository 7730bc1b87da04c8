/*
 * Renders a vertical list of date groups. Each EventItem becomes a row: its yyyyMMdd key is
 * reformatted as a short month-day label, and its moments are sorted and handed to a new
 * SelectGameAdapter in a nested RecyclerView. The click listener, diff callback, card height and
 * one shared view pool are held here and passed to every nested adapter when a row is bound.
 * Because of that, setCardHeight and setMomentClickListener only reach rows bound after they are
 * called, for example after the next setData. The two height getters read the measured child cards
 * back out of a bound row.
 */
package com.braromex.svcapture.ui.selectgame;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.braromex.svcapture.R;
import com.braromex.svcapture.model.Momentable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class MomentAdapter extends RecyclerView.Adapter<MomentAdapter.MomentItemHolder> {

    /**
     * Output pattern for the row label; in an English locale the key 20200912 becomes "Sep 12".
     */
    private SimpleDateFormat MMMdd = new SimpleDateFormat("MMM dd");
    /**
     * Parses the date keys, which SelectGameViewModel builds with the same yyyyMMdd pattern.
     */
    private SimpleDateFormat yyyyMMdd = new SimpleDateFormat("yyyyMMdd");

    private List<EventItem> eventItems;
    /**
     * One pool shared by all nested lists, so card views can be reused across date rows.
     */
    private RecyclerView.RecycledViewPool viewPool = new RecyclerView.RecycledViewPool();
    private SelectGameAdapter.MomentClickListener momentClickListener;
    private MomentDiffCallback momentDiffCallback = new MomentDiffCallback();
    /**
     * Zero until setCardHeight is called; each nested adapter only fixes card heights when this is
     * positive.
     */
    private int cardHeight;

    @NonNull
    @Override
    public MomentItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.moment_item, parent, false);
        return new MomentItemHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MomentItemHolder holder, int position) {
        EventItem item = eventItems.get(position);
        String displayDate = "";
        // A key that fails to parse prints its trace and leaves the label empty instead of failing
        // the bind.
        try {
            Date date = yyyyMMdd.parse(item.getDate());
            displayDate = MMMdd.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        holder.bind(item.getEvents(), displayDate);
    }

    public void setCardHeight(int cardHeight) {
        this.cardHeight = cardHeight;
    }

    @Override
    public int getItemCount() {
        // The list is null until setData is first called, so no rows are reported before then.
        return eventItems == null? 0 : eventItems.size();
    }

    public void setData(List<EventItem> eventItems) {
        this.eventItems = eventItems;
        // Rebinds every visible row, which also rebuilds each nested adapter with the current card
        // height and listener.
        notifyDataSetChanged();
    }

    public void setMomentClickListener(SelectGameAdapter.MomentClickListener momentClickListener) {
        this.momentClickListener = momentClickListener;
    }

    class MomentItemHolder extends RecyclerView.ViewHolder {

        private TextView date;
        private RecyclerView childRecyclerView;

        public MomentItemHolder(@NonNull View itemView) {
            super(itemView);
            date = itemView.findViewById(R.id.date);
            childRecyclerView = itemView.findViewById(R.id.selectGameListView);
        }

        public void bind(List<Momentable> events, String displayDate) {
            date.setText(displayDate);
            // A fresh nested adapter per bind picks up whatever listener and card height are set
            // at this moment.
            SelectGameAdapter selectGameAdapter = new SelectGameAdapter(momentDiffCallback, momentClickListener, cardHeight);
            childRecyclerView.setAdapter(selectGameAdapter);
            childRecyclerView.setRecycledViewPool(viewPool);
            // Sorts the caller's list in place by Momentable's natural order before it is
            // submitted.
            Collections.sort(events);
            selectGameAdapter.submitList(events);
        }
    }

    public class MomentDiffCallback extends DiffUtil.ItemCallback<Momentable> {

        @Override
        public boolean areItemsTheSame(@NonNull Momentable oldItem, @NonNull Momentable newItem) {
            return oldItem.getId() == newItem.getId();
        }

        @Override
        public boolean areContentsTheSame(@NonNull Momentable oldItem, @NonNull Momentable newItem) {
            // Always rebind items
            return false;
        }
    }

    /**
     * Pixel height of the nested card at position 0; the nested list must already have laid that
     * card out, because findViewHolderForLayoutPosition returns null for a position that is not
     * laid out.
     */
    public int getGeneralCardHeight(MomentItemHolder mainHolder) {
        return mainHolder.childRecyclerView.findViewHolderForLayoutPosition(0).itemView.getHeight();
    }

    /**
     * Same for nested position 1, so the row needs at least two moments laid out.
     */
    public int getEventCardHeight(MomentItemHolder mainHolder) {
        return mainHolder.childRecyclerView.findViewHolderForLayoutPosition(1).itemView.getHeight();
    }
}
