/*
 * Shows a rotating spinner image with an optional centred overlay bitmap, animated by messages on
 * the main looper. start and stop only post a SHOW_SPINNER message, so they may be called from any
 * thread. Handling that message shows the view or schedules its hiding, and either starts a chain
 * of HANDLE_SPINNER ticks or flags the chain to stop. Each tick advances mSpinnerIndex and
 * invalidates, and onDraw rotates the canvas by mDegrees times that index. A reentrant lock guards
 * the index, the stop flag and the overlay across the tick handler, drawing and setters.
 */
package com.talbemex.dis.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.talbemex.dis.interfaces.DISReticleOffset;
import com.talbemex.dms.R;

import java.lang.ref.WeakReference;
import java.util.concurrent.locks.ReentrantLock;

public class DISSpinnerView extends ImageView implements DISReticleOffset {
    private static final String TAG = "SpinnerView";

    private static final int CIRCLE_D_MILLISECS = 50;
    private static final int ONE_SECOND_MILLISECS = 1000;
    private static final int CIRCLE_D_MILLISECS_MIN_DISPLAY_TIME_MS = 600;

    /**
     * Reentrant because StopTimer locks again while startSpinner or the tick handler already holds
     * it; each lock call is matched by one unlock.
     */
    private final ReentrantLock _lock = new ReentrantLock();
    /**
     * Bound to the main looper, so ticks, showing, hiding and drawing all run on the UI thread in
     * queue order.
     */
    private final SpinnerHandler mHandler = new SpinnerHandler(this);
    private static final int HANDLE_SPINNER = 100;
    private static final int SHOW_SPINNER = 101;
    /**
     * Drawn unrotated over the spinner and left out whenever mSpinnerIndex is -1.
     */
    private Bitmap mOverlayImage;
    /**
     * Zero means no background fill is drawn; any other colour is filled with alpha
     * mBackgroundOpacity (0-255, default 255, opaque).
     */
    private int mBackgroundColor;
    private int mBackgroundOpacity;
    /**
     * Set by stopSpinner and consumed by the next HANDLE_SPINNER tick, which then ends the chain.
     */
    private boolean mStopFlag;
    private Paint mPaint;
    private Rect mViewRect;
    private Rect mSrcRect;
    private Rect mDestRect;
    /**
     * Current rotation step: 1..mSteps while spinning and -1 after StopTimer.
     */
    private int mSpinnerIndex = 0;
    private int mSingleImage;
    private int mSteps;
    private int mDegrees;

    private float mVerticalPercentage = 0f;

    /**
     * Twice the laid-out size; see onLayout.
     */
    private int mParentHeight;
    private int mParentWidth;

    private float mHOffset;
    private float mVOffset;

    private CountDownTimer mTimer = null;

    public DISSpinnerView(Context context) {
        super(context);
        mBackgroundColor = 0;
        mBackgroundOpacity = 255;
        mOverlayImage = null;
        mStopFlag = false;
        initObjects();
    }

    public DISSpinnerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBackgroundColor = 0;
        mBackgroundOpacity = 255;
        mOverlayImage = null;
        mStopFlag = false;
        initObjects();
    }

    public DISSpinnerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mBackgroundColor = 0;
        mBackgroundOpacity = 255;
        mOverlayImage = null;
        mStopFlag = false;
        initObjects();
    }

    /**
     * This flavor of the setCenterOffset lets you specify a percentage
     * instead. In this case, we will assume that we want to offset vertically.
     * NOTE: This method will only work AFTER the view has been "laid out".
     *
     * @param percentOffset 0-100 where 0 is on the top and 100
     */
    @Override
    public void setCenterOffset(int percentOffset) {
        // For example, 25 gives 0.25, and with mParentHeight 400 (a 200-pixel-high view) mVOffset
        // is 100. Before the first layout mParentHeight is 0, but onLayout recomputes mVOffset
        // from the stored percentage.
        mVerticalPercentage = (float) percentOffset / 100f;

        mHOffset = 0;
        mVOffset = mParentHeight * mVerticalPercentage;
    }

    private void initObjects() {
        mPaint = new Paint();
        mViewRect = new Rect();
        mSrcRect = new Rect();
        mDestRect = new Rect();
        // Default spinner: 20 steps of 18 degrees, one full 360-degree turn per cycle.
        setSingleImage(R.drawable.spinner, 20, 18); // init with DMSDK supplied image
    }

    /**
     * Takes effect on the next start, when startSpinner loads the resource; the tick handler and
     * onDraw read steps and degrees.
     */
    public void setSingleImage(int bitmap, int steps, int degrees) {
        mSingleImage = bitmap;
        mSteps = steps;
        mDegrees = degrees;
    }


    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Only a changed layout recomputes the offset and moves the view, so an offset set later
        // waits for the next such layout.
        if (changed) {
            int w = right - left;
            int h = bottom - top;

            // A zero size falls back to the top or right edge coordinate.
            if (h == 0) h = top;

            if (w == 0) w = right;

            // Stored doubled, and updateLocation halves the offsets, so a percentage of this
            // height moves the view by that percentage of its own height.
            mParentWidth = w * 2;
            mParentHeight = h * 2;

            if (mVerticalPercentage != 0f) {
                mVOffset = mParentHeight * mVerticalPercentage;
            }
            updateLocation();
        }
    }


    /**
     * Moves the view by half the stored offsets; for example, mHOffset 0 and mVOffset 100 put it
     * 50 pixels below its laid-out top.
     */
    private void updateLocation() {
        final float x = getLeft();
        final float y = getTop();

        // Offsets from the laid-out position, so repeated layouts give the same place.
        setX(x + (mHOffset / 2f));
        setY(y + (mVOffset / 2f));
    }


    public void SetBackgroundColor(int clr) {
        mBackgroundColor = clr;
    }

    public void SetBackgroundOpacity(int pct) {
        mBackgroundOpacity = pct;
    }

    @Override
    public void onDraw(Canvas canvas) {

        try {
            _lock.lock();

            // The fill is drawn before the rotation, so the background itself never turns.
            if (mBackgroundColor != 0) {
                mPaint.setColor(mBackgroundColor);
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setAlpha(mBackgroundOpacity);
                mViewRect.set(0, 0, getWidth(), getHeight());
                canvas.drawRect(mViewRect, mPaint);
            }

            // Saved so the rotation applies only to the ImageView drawable drawn by super.onDraw,
            // and the restore keeps the overlay upright. At 18 degrees per step, index 5 turns the
            // drawable 90 degrees about the centre.
            canvas.save();
            // rotate the canvas on center
            canvas.rotate(mDegrees * mSpinnerIndex, getWidth() / 2, getHeight() / 2);
            super.onDraw(canvas);
            // return to previous state
            canvas.restore();

            // Skipped after StopTimer sets the index to -1, and for bitmaps with no width or
            // height.
            if (mOverlayImage != null && mSpinnerIndex != -1) {
                int w = mOverlayImage.getWidth();
                int h = mOverlayImage.getHeight();
                if (w > 0 && h > 0) {
                    mSrcRect.set(0, 0, w, h);
                    // Centres the bitmap unscaled; a 40x30 bitmap in a 100x100 view gets the
                    // destination (30,35)-(70,65).
                    int l = (getWidth() - w) / 2;
                    int t = (getHeight() - h) / 2;
                    mDestRect.set(l, t, l + w, t + h);

                    // center overlay bitmap in the middle of the user drawable
                    canvas.drawBitmap(mOverlayImage, mSrcRect, mDestRect, null);
                }
            }

            _lock.unlock();
        } catch (Exception e) {
            Log.d(TAG, "DMSSpinnerView.onDraw", e);
        }
    }

    public void SetOverlayImage(Bitmap image) {
        try {
            _lock.lock();

            // Swapped under the lock so onDraw never sees the field change mid-draw, and the
            // invalidate after unlocking schedules a redraw with it.
            mOverlayImage = image;

            _lock.unlock();

            invalidate();
        } catch (Exception e) {
            Log.d(TAG, "DMSSpinnerView.SetOverlayImage", e);
        }
    }

    /**
     * Posts SHOW_SPINNER with arg1 1; the handler makes the view visible and restarts the tick
     * chain.
     */
    public void start() {
        activateSpinner(true);
    }

    /**
     * Posts SHOW_SPINNER with arg1 0; the spinner stops at its next tick, and the view hides 600
     * ms later.
     */
    public void stop() {
        activateSpinner(false);
    }

    // use this to update the main progress spinner through a handler
    private void startSpinner() {
        try {
            _lock.lock();
            // Removes queued ticks first, so a restart never runs two tick chains at once.
            StopTimer();
            mStopFlag = false;
            setImageResource(mSingleImage);
            mSpinnerIndex = 0;
            // Queues the first tick with no delay; that tick resets index 0 to 0, and the chain
            // then repeats every 50 ms.
            updateSpinner(true);
            _lock.unlock();
        } catch (Exception e) {
            Log.d(TAG, "DMSSpinnerView.Start", e);
        }
    }

    private void stopSpinner() {
        _lock.lock();
        // Only sets the flag; queued ticks keep running until the handler sees it.
        mStopFlag = true;
        _lock.unlock();
    }

    private void StopTimer() {
        try {
            _lock.lock();
            // Dropping the queued tick ends the chain, because each tick queues the next.
            mHandler.removeMessages(HANDLE_SPINNER);
            mSpinnerIndex = -1; // this will make sure the overlay image will disappear.
            _lock.unlock();
        } catch (Exception e) {
            Log.d(TAG, "DMSSpinnerView.StopTimer", e);
        }
    }


    /**
     * An immediate tick goes to the back of the queue at once; any other tick waits
     * CIRCLE_D_MILLISECS, 50 ms.
     */
    private void updateSpinner(boolean immediate) {
        Message msg = mHandler.obtainMessage(HANDLE_SPINNER);
        if (immediate) {
            msg.sendToTarget();
        } else {
            mHandler.sendMessageDelayed(msg, CIRCLE_D_MILLISECS);
        }
    }

    private void show() {
        // Cancels a pending hide, so a quick stop followed by a start leaves the view visible.
        if (mTimer != null) mTimer.cancel();
        if (!isShown()) {
            setVisibility(VISIBLE);
        }

    }

    private void hide() {

        // A view that is not shown gets no hide timer.
        if (isShown()) {
            // If we get multiple recognitions, make sure we have a limited
            // number of timers active.
            if (mTimer != null) mTimer.cancel();

            // Don't let the spinner just disappear; hide it after a short delay.
            mTimer = new CountDownTimer(CIRCLE_D_MILLISECS_MIN_DISPLAY_TIME_MS, CIRCLE_D_MILLISECS_MIN_DISPLAY_TIME_MS) {
                // The tick interval equals the 600 ms total, so only onFinish does any work.
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    setVisibility(INVISIBLE);
                }
            };

            mTimer.start();
        }
    }

    private void activateSpinner(boolean active) {
        // arg1 carries the flag: 1 shows the view and starts ticking, 0 stops ticking and hides
        // it.
        Message msg = mHandler.obtainMessage(SHOW_SPINNER, active ? 1 : 0, 0, null);
        msg.sendToTarget();
    }

    // Message handler that has weak reference to the view so we don't leak it.
    private static class SpinnerHandler extends Handler {
        /**
         * Weak so that queued or delayed messages do not keep the view alive; messages for a
         * collected view are ignored.
         */
        private final WeakReference<DISSpinnerView> mState;

        SpinnerHandler(DISSpinnerView d) {
            super(Looper.getMainLooper());
            mState = new WeakReference<>(d);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                final DISSpinnerView self = mState.get();
                if (self != null) {
                    switch (msg.what) {
                        // update spinner
                        case HANDLE_SPINNER: {
                            try {
                                self._lock.lock();

                                // Stop branch: clears the flag, removes queued ticks, sets the
                                // index to -1 and redraws without the overlay, then leaves without
                                // queuing another tick.
                                if (self.mStopFlag) {
                                    self.mStopFlag = false;
                                    self.StopTimer();
                                    self.invalidate();
                                    self._lock.unlock();
                                    break;
                                }
                                // Any index outside 1..mSteps-1, including 0, restarts at 0.
                                if (!(self.mSpinnerIndex > 0 && self.mSpinnerIndex < self.mSteps)) {
                                    self.mSpinnerIndex = 0;
                                }

                                // invalidate only schedules a draw, which runs after this message
                                // and so sees the incremented index. With 20 steps, indexes 1..20
                                // are drawn (18 to 360 degrees), then 20 wraps to 0 and is
                                // incremented to 1.
                                self.invalidate();
                                self.mSpinnerIndex++;
                                self._lock.unlock();

                                // The index is at least 1 here, so the next tick is queued; the
                                // chain ends only through the stop branch or StopTimer.
                                if (self.mSpinnerIndex != 0) {
                                    self.updateSpinner(false);
                                }
                            } catch (Exception e) {
                                android.util.Log.e(TAG, "SpinnerView.UpdateSpinnerRunnable.run", e);
                            }
                            break;
                        }
                        case SHOW_SPINNER:
                            final boolean show = msg.arg1 != 0;

                            // show runs before startSpinner, so a pending hide timer is cancelled
                            // before the ticks restart.
                            if (show) {
                                self.show();
                                self.startSpinner();
                            } else {
                                // The flag is set first and the delayed hide second; the spinner
                                // keeps turning until its next tick.
                                self.stopSpinner();
                                self.hide();
                            }
                            break;
                        default:
                            super.dispatchMessage(msg);
                            break;
                    }
                }
            }
        }
    }
}
