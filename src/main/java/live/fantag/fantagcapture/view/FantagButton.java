/*
 * Draws a round button that plays one of two animations. With style 0 it drives a ring progress
 * view from 0 to 100 over a given duration; with any other style it spins the center image
 * endlessly. The child views come from the fantag_button layout and are looked up in initView and
 * again on every layout pass. The color set on the button tints both the ring and an oval
 * background with a white border. A separate overlay can be faded in a loop and hidden
 * independently of either animation.
 */
package live.fantag.fantagcapture.view;

import app.camera.core.DisplayUtils;
import app.view.touch.ButtonAnimatorListener;
import app.view.touch.ButtonAnimationListener;
import app.view.touch.ButtonValueUpdater;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import live.fantag.fantagcapture.R;

/**
 * UI element in the form of a circular button with a progress ring around it or a rotating
 * image in the middle. Style 0 animates the progress ring, any other style rotates the image.
 *
 * The default color used for the ring is #865fea.
 */
public class FantagButton extends FrameLayout {

    /**
     * Set to the default in each constructor and kept so that onLayout and setColor can reapply
     * it.
     */
    public int color;
    /**
     * A value of 0 selects the ring in start and stop; any other value selects the spin. Changing
     * it between start and stop makes stop take the other branch.
     */
    public int style;

    public ValueAnimator pulseAnimator;
    public RotateAnimation spinAnimation;

    public ImageView imageView;
    public PieProgressview progressView;
    public ImageView fadeBackground;
    public View background;

    /**
     * Written only through setRunning and read only through isRunning; nothing else in this class
     * changes it.
     */
    public boolean running;

    public ObjectAnimator fadeAnimator;

    public FantagButton(@NonNull Context context) {
        super(context);
        // The color is set before initView because initView applies it to the ring right after
        // inflation; every constructor repeats these two steps.
        color = Color.parseColor("#865fea");
        style = 0;
        initView(context);
    }

    public FantagButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        color = Color.parseColor("#865fea");
        style = 0;
        initView(context);
    }

    public FantagButton(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        color = Color.parseColor("#865fea");
        style = 0;
        initView(context);
    }

    public FantagButton(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        color = Color.parseColor("#865fea");
        style = 0;
        initView(context);
    }

    // Accessors used by the button's animation listeners.
    public static PieProgressview getProgressView(FantagButton button) {
        return button.progressView;
    }

    public static void setShape(FantagButton button, int color) {
        button.setShape(color);
    }

    /**
     * Returns the value it stored, so a caller can set and test in one expression.
     */
    public static boolean setRunning(FantagButton button, boolean running) {
        button.running = running;
        return running;
    }

    public static View getBackgroundView(FantagButton button) {
        return button.background;
    }

    public static int getColor(FantagButton button) {
        return button.color;
    }

    public static boolean isRunning(FantagButton button) {
        return button.running;
    }

    public void start(long duration, final FantagButton.FinishListener listener) {

        if (style == 0) {

            // The value runs linearly from 0 to 100 over duration ms, so a 5000 ms duration
            // advances it by 1 every 50 ms. Both listeners receive the button, and the
            // FinishListener goes only to the animator listener.
            pulseAnimator  = ValueAnimator.ofInt(0,100);
            pulseAnimator.setInterpolator(new LinearInterpolator());
            pulseAnimator.setDuration(duration);
            pulseAnimator.addUpdateListener(new ButtonValueUpdater(this));
            pulseAnimator.addListener(new ButtonAnimatorListener(this,listener));
            pulseAnimator.start();


        } else {
            // The image turns a full circle about its center every 1000 ms until stopped. In this
            // branch the duration argument and the FinishListener are not used.
            spinAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            spinAnimation.setAnimationListener(new ButtonAnimationListener(this,null));
            spinAnimation.setDuration(1000);
            spinAnimation.setRepeatCount(Animation.INFINITE);
            imageView.startAnimation(spinAnimation);

        }
    }


    /**
     * Builds an oval filled with the color and a 2 dp white border and sets it on the background
     * child, which initView must have found first.
     */
    private void setShape(int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(color);
        shape.setStroke(DisplayUtils.dpToPx(2f,getContext()),Color.WHITE);
        background.setBackground(shape);
    }

    public void stop() {
        if (style == 0 && pulseAnimator != null) {

            // Listeners are detached before cancel because cancel would otherwise fire their
            // cancel and end callbacks. The ring is then set full at 100.
            pulseAnimator.removeAllListeners();
            pulseAnimator.cancel();
            progressView.setValue(100);

        } else if (spinAnimation != null) {

            // With style 0 but no animator yet, control falls through to here and cancels any spin
            // animation.
            spinAnimation.cancel();

        }
    }

    public final void initView(Context context) {

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating into this makes the layout's views children of the button, which the lookups
        // below rely on. A missing piprogressView id gives null, and setRingProgressColor then
        // throws.
        inflater.inflate(R.layout.fantag_button, this);

        imageView = (ImageView)findViewById(R.id.imageView);
        progressView = (PieProgressview) findViewById(R.id.piprogressView);
        fadeBackground = (ImageView)findViewById(R.id.fadeBackground);
        background = findViewById(R.id.backGround);
        progressView.setRingProgressColor(color);

    }

    public void hideFade(){
        // With no fade running, the overlay's visibility is left as it is.
        if(fadeAnimator!=null){
            fadeBackground.setVisibility(GONE);
            fadeAnimator.cancel();
        }

    }

    public void pause() {
        // Only the ring animator is paused; the spin animation is not paused here.
        if (pulseAnimator != null)
            pulseAnimator.pause();
    }

    public void showFade(){

        if(fadeBackground!=null){

            fadeBackground.setVisibility(VISIBLE);
            // Alpha goes from 1 to 0 over 3 s and then reverses forever, so one full fade cycle
            // takes 6 s. A fade already running is stopped first, so only one animates.
            if (fadeAnimator != null) {
                fadeAnimator.cancel();
            }
            fadeAnimator = ObjectAnimator.ofFloat(fadeBackground, View.ALPHA, 1f, 0f);
            fadeAnimator.setDuration(3000);
            fadeAnimator.setRepeatCount(ValueAnimator.INFINITE);
            fadeAnimator.setRepeatMode(ValueAnimator.REVERSE);
            fadeAnimator.start();
        }

    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Every layout pass looks the child views up again, reapplies the color and, unless the ring
        // animation is under way, sets the ring back to 100.
        imageView = (ImageView)findViewById(R.id.imageView);
        progressView = (PieProgressview) findViewById(R.id.piprogressView);
        fadeBackground = (ImageView)findViewById(R.id.fadeBackground);
        background = findViewById(R.id.backGround);
        progressView.setRingProgressColor(color);
        if (pulseAnimator == null || !pulseAnimator.isStarted()) {
            progressView.setValue(100);
        }
    }

    public void setColor(int color) {
        this.color = color;
        try {
            if (progressView != null) {
                progressView.setRingProgressColor(color);
            }
            // Any exception from recoloring, such as a missing background view, is printed and
            // swallowed, and the color field keeps the new value either way.
            setShape(color);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setEnabled(boolean enable) {
        super.setEnabled(enable);
    }

    public void setImage(int resource) {
        // Needs imageView to have been found by initView.
        imageView.setImageResource(resource);
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public interface FinishListener {
        void onFinished();
    }

}
