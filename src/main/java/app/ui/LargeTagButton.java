/*
 * Builds a tag button as a horizontal row of a 40dp icon and a white, single-line, all-caps label
 * over a selector background. setContent fills it and hides the icon when there is no bitmap,
 * getRequireWidth estimates the width the content needs, and toggleSelected flips the selection
 * that both the background and isSelected reflect.
 */
package app.ui;

import app.camera.core.DisplayUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import live.fantag.fantagcapture.R;

public class LargeTagButton extends LinearLayout {

    public TagIcon icon;
    public TextView label;
    public String text;
    public boolean selected;
    public TextPaint textPaint;

    public LargeTagButton(Context context) {
        super(context, null, 0);

        // Lay out the icon and label horizontally
        setOrientation(LinearLayout.HORIZONTAL);

        icon = new TagIcon(context);
        // Fixed 40dp square, the same width getRequireWidth assumes for the icon.
        LayoutParams iconParams = new LayoutParams(DisplayUtils.dp(40.0f, context), DisplayUtils.dp(40.0f, context));
        icon.setLayoutParams(iconParams);
        addView(icon);

        label = new TextView(context);
        label.setTextColor(Color.WHITE);
        label.setSingleLine();
        label.setAllCaps(true);
        label.setTypeface(ResourcesCompat.getFont(context, R.font.roboto_regular));
        LayoutParams labelParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelParams.leftMargin = DisplayUtils.dp(10.0f, context);
        label.setLayoutParams(labelParams);
        addView(label);

        // Kept so getRequireWidth measures text with the label's own paint.
        textPaint = label.getPaint();

        // Padding is 15dp left and right and 10dp top and bottom.
        setPadding(DisplayUtils.dp(15.0f, context), DisplayUtils.dp(10.0f, context), DisplayUtils.dp(15.0f, context), DisplayUtils.dp(10.0f, context));
        setBackgroundResource(R.drawable.tag_button_selector);
        setGravity(Gravity.CENTER);
    }

    public void setContent(Bitmap content, String text) {

        // Without a bitmap the icon is hidden and the label margin is removed, so the text alone
        // sits centered; with one, both come back.
        LayoutParams p = (LayoutParams) label.getLayoutParams();
        if (content == null) {
            icon.setVisibility(GONE);

            p.leftMargin = 0;
            label.setLayoutParams(p);

            setGravity(Gravity.CENTER);
        } else {
            icon.setVisibility(VISIBLE);
            p.leftMargin = DisplayUtils.dp(10.0f, getContext());
            label.setLayoutParams(p);
            icon.setImageBitmap(content);
        }

        this.text = text;
        this.label.setText(text);

    }

    /**
     * Sums the 40dp icon, the text's width at 15dp type and four 15dp paddings; text measuring
     * 50dp gives 40 + 50 + 60 = 150dp. Because textPaint is the label's paint, this also sets the
     * label's drawn text size to 15dp.
     */
    public float getRequireWidth() {

        float iconWidth = DisplayUtils.dp(40.0f, getContext());

        float fontSize = DisplayUtils.dp(15.0f, getContext());
        textPaint.setTextSize(fontSize);

        float textWidth = StaticLayout.getDesiredWidth(text, textPaint);
        float padding = DisplayUtils.dp(15.0f, getContext());
        return iconWidth + textWidth + padding * 2 + padding * 2;

    }

    /**
     * Keeps the field and the view's selected state in step so the selector background follows;
     * isSelected reports only the field, so selection should change through this method.
     */
    public void toggleSelected() {
        selected = !selected;
        setSelected(selected);
    }

    @Override
    public boolean isSelected() {
        return selected;
    }
}
