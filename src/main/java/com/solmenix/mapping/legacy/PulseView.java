/*
 * Circular view that pulses: it grows from one tenth scale to full size while fading from opaque
 * to transparent, restarting every 1.5 seconds after an optional start delay. The constructor
 * builds three animators that play together. start() launches them once, and only for views
 * created with visible set to true. Views created with visible set to false never animate and stay
 * at 30% alpha.
 */
package com.solmenix.mapping.legacy;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class PulseView extends View
{
    private int startDelay;
    private float startScale = 0.1f;
    private int durationMillis = 1500;

    private AnimatorSet animatorSet;
    private ArrayList<Animator> animators;
    private Paint paint;

    /**
     * True only when the constructor received visible; start() returns at once while it is false.
     */
    private boolean visibleOnStart = false;
    /**
     * Keeps repeated start() calls from restarting the animator set.
     */
    private boolean started = false;

    public PulseView(Context context, int radius, int startDelay, int color, boolean visible)
    {
        super(context);

        // The view is sized as a square twice the radius, so radius 20 gives 40 by 40 pixels.
        setLayoutParams(new LinearLayout.LayoutParams(radius * 2, radius * 2));
        this.startDelay = startDelay;

        paint = new Paint();
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);

        createAnimators();

        // An animating pulse stays INVISIBLE until start() shows it, so no static circle appears
        // before the animation runs.
        if(visible)
        {
            this.visibleOnStart = visible;
            this.setVisibility(View.INVISIBLE);
        }
        else
        {
            this.setAlpha(0.3f);
        }
    }

    private void createAnimators()
    {
        animatorSet = new AnimatorSet();
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animators = new ArrayList<>();

        // The names "ScaleX", "ScaleY" and "Alpha" are resolved by ObjectAnimator to the view's
        // setScaleX, setScaleY and setAlpha. RESTART makes each cycle jump back to its start
        // value.
        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(this, "ScaleX", startScale, 1f);
        scaleXAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        scaleXAnimator.setRepeatMode(ObjectAnimator.RESTART);
        // startDelay is read here, so it must be assigned before createAnimators() runs, as the
        // constructor does.
        scaleXAnimator.setStartDelay(startDelay);
        scaleXAnimator.setDuration(durationMillis);
        animators.add(scaleXAnimator);

        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(this, "ScaleY", startScale, 1f);
        scaleYAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        scaleYAnimator.setRepeatMode(ObjectAnimator.RESTART);
        scaleYAnimator.setStartDelay(startDelay);
        scaleYAnimator.setDuration(durationMillis);
        animators.add(scaleYAnimator);

        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(this, "Alpha", 1f, 0f);
        alphaAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        alphaAnimator.setRepeatMode(ObjectAnimator.RESTART);
        alphaAnimator.setStartDelay(startDelay);
        alphaAnimator.setDuration(durationMillis);
        animators.add(alphaAnimator);

        animatorSet.playTogether(animators);
    }

    public void start()
    {
        if(!visibleOnStart)
            return;

        if(!started)
        {
            this.setVisibility(View.VISIBLE);
            animatorSet.start();
            started = true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Half the shorter side serves as both center and radius, so a 40 by 60 view draws a
        // radius-20 circle centered at (20, 20).
        int dim = Math.min(getWidth(), getHeight()) / 2;
        canvas.drawCircle(dim, dim, dim, paint);
    }
}
