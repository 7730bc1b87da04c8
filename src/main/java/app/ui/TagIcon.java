package app.ui;

import android.content.Context;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The icon of a LargeTagButton: an image view that shows the tag's bitmap.
 */
public class TagIcon extends AppCompatImageView {

    public TagIcon(Context context) {
        super(context);
    }
}
