/*
 * A grid RecyclerView that sets its column count from its measured width and an
 * android:columnWidth attribute, with a cap of two columns. init reads the width once, installs a
 * one-column GridLayoutManager and posts setSpan, so the span count is computed after the view has
 * been measured.
 */
package com.braromex.svcapture.ui.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class AutofitRecyclerView extends RecyclerView {
    private GridLayoutManager manager;
    /**
     * -1 means no width was given, and setSpan then leaves the single column.
     */
    private int columnWidth = -1;
    public AutofitRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public AutofitRecyclerView(@NonNull Context context) {
        this(context, null);
    }

    public AutofitRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init(Context context, AttributeSet attributeSet){
        if(null != attributeSet){
            int[] attrsArray = { android.R.attr.columnWidth };
            TypedArray array = context.obtainStyledAttributes(attributeSet, attrsArray);
            columnWidth = array.getDimensionPixelSize(0, -1);
            array.recycle();
        }
        post(this::setSpan);
        manager = new GridLayoutManager(context, 1);
        setLayoutManager(manager);
    }

    private void setSpan(){
        if(columnWidth > 0){
            // Integer division counts the columns that fit, kept between one and two: a 1080 px
            // width with 300 px columns gives 3, which is capped to 2, and a 200 px width gives 0,
            // which is raised to 1.
            int colCount = Math.max(1, getMeasuredWidth() / columnWidth);
            if(colCount > 2) colCount=2;
            manager.setSpanCount(colCount);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        return super.dispatchTouchEvent(e);
    }
}
