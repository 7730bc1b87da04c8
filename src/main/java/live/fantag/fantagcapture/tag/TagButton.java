/*
 * A clickable tag chip: a centred LinearLayout holding one white, single-line, all-caps TextView
 * in the Roboto regular font, with a selector drawable as background and 15dp by 10dp padding. The
 * public selected field holds the selection state. toggle flips that field and forwards it to the
 * view, and setTitle writes the label text.
 */
package live.fantag.fantagcapture.tag;

import app.camera.core.DisplayUtils;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import live.fantag.fantagcapture.R;

public class TagButton extends LinearLayout {

    public TextView label;
    public boolean selected;

    public TagButton(Context context) {
        this(context, null);
    }

    public TagButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TagButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setGravity(Gravity.CENTER);
        label = new TextView(context);
        label.setTextColor(Color.WHITE);
        label.setTypeface(ResourcesCompat.getFont(context, R.font.roboto_regular));
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        label.setLayoutParams(params);
        label.setSingleLine();
        label.setAllCaps(true);
        addView(label);

        label.getPaint();
        int horizontal = DisplayUtils.dpToPx(15.0F, context);
        int v = DisplayUtils.dpToPx(10.0F, context);

        setBackgroundResource(R.drawable.tag_button_selector);
        setPadding(horizontal, v, horizontal, v);
    }

    /**
     * Flips the field first, then passes it to setSelected so the view's drawable state, and with
     * it the selector background, matches the new value. Changing only the field would leave the
     * background as it was.
     */
    public void toggle() {
        selected = !selected;
        setSelected(selected);
    }

    /**
     * Answers from the field rather than the view's own flag, so a direct call to setSelected that
     * bypasses toggle is not reflected here.
     */
    @Override
    public boolean isSelected() {
        return selected;
    }

    public void setTitle(String title) {
        label.setText(title);
    }

}
