/*
 * A TextView that takes its typeface from a custom fontName XML attribute. init reads the
 * attribute, falls back to the montserrat_medium string resource when it is empty, and maps the
 * name to one of four bundled font resources through getFont. Names that match no case, and views
 * built without attributes, keep the default typeface.
 */
package com.braromex.svcapture.ui.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.annotation.FontRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;

import com.braromex.svcapture.R;

public class FontTextView extends AppCompatTextView {
    public FontTextView(@NonNull Context context) {
        this(context, null);
    }

    public FontTextView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FontTextView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs, context);
    }

    private void init(AttributeSet attrs, Context context){
        if(null != attrs){
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.FontTextView);
            String fontFamilyName = ta.getString(R.styleable.FontTextView_fontName);
            // The array is recycled as soon as the string is read, because nothing else is needed
            // from it.
            ta.recycle();
            if(TextUtils.isEmpty(fontFamilyName)){
                fontFamilyName = context.getString(R.string.montserrat_medium);
            }
            // The match is on the exact string, so the fallback resource selects a font only if
            // its text equals one of these cases.
            switch (fontFamilyName){
                case "montserrat_medium":
                    setTypeface(getFont(context,R.font.montserrat_medium), Typeface.NORMAL);
                    break;
                case "avenir_black":
                    setTypeface(getFont(context,R.font.avenir_black), Typeface.NORMAL);
                    break;
                case "avenir_book":
                    setTypeface(getFont(context,R.font.avenir_book), Typeface.NORMAL);
                    break;
                case "avenir_roman":
                    setTypeface(getFont(context,R.font.avenir_roman), Typeface.NORMAL);
                    break;
            }
        }

    }

    /**
     * From API 28 the framework's Resources.getFont loads the font; older versions go through
     * AndroidX ResourcesCompat.
     */
    private Typeface getFont(Context context, @FontRes int fontName){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return context.getResources().getFont(fontName);
        } else {
            return ResourcesCompat.getFont(context, fontName);
        }
    }
}
