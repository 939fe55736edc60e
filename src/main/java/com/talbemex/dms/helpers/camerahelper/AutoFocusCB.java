/*
 * Keeps a camera refocusing in a loop. start() sets the active flag and posts a delayed focus
 * message to a main-looper handler, which calls Camera.autoFocus with this object as the callback;
 * each onAutoFocus result then posts the next focus message. The loop runs only while mIsActive is
 * set. stop() clears it, drops queued focus messages and posts an end message that cancels
 * autofocus. The handler holds only a weak reference, so messages that arrive after this object is
 * collected do nothing.
 */
package com.talbemex.dms.helpers.camerahelper;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * Calls Camera.autofocus() repeatedly until stopped.
 */

/* package */final class AutoFocusCB implements Camera.AutoFocusCallback {

  private static final String TAG = AutoFocusCB.class.getSimpleName();

  private static final int MSG_DO_FOCUS = 100;
  private static final int MSG_END_FOCUS = 101;
  /**
   * Wait before the first autoFocus call and between each result and the next call.
   */
  private static final long AUTOFOCUS_WAIT_MS = 1500;

  private final Camera mCamera;

  @SuppressWarnings("all")
  private boolean mIsActive;
  private final FocusHandler mHandler = new FocusHandler(this);

  private AutoFocusCB(Camera camera) {
    mCamera = camera;
    start();
  }

  @Override
  public synchronized void onAutoFocus(boolean success, Camera camera) {
    // The result is ignored, so another attempt is scheduled after both success and failure while
    // the loop is active.
    startAFOperation();
  }

  private void startAFOperation() {
    if (mIsActive) {
      Message message = mHandler.obtainMessage(MSG_DO_FOCUS);
      mHandler.sendMessageDelayed(message, AUTOFOCUS_WAIT_MS);
    }
  }

  private synchronized void start() {
    if (!mIsActive) {
      mIsActive = true;
      startAFOperation();
    }
  }

  @SuppressWarnings("unused")
  private synchronized void stop() {
    if (mIsActive) {
      mIsActive = false;
      mHandler.removeMessages(MSG_DO_FOCUS);
      mHandler.obtainMessage(MSG_END_FOCUS).sendToTarget();
    }
  }

  static class FocusHandler extends Handler {

    private final WeakReference<AutoFocusCB> mState;

    FocusHandler(AutoFocusCB state) {
      super(Looper.getMainLooper());
      mState = new WeakReference<>(state);
    }

    @Override
    public void handleMessage(Message message) {
      AutoFocusCB state = mState.get();
      if (state == null) {
        return;
      }
      switch (message.what) {
        case MSG_DO_FOCUS:
          try {
            // Passing state as the callback routes the result back to onAutoFocus, which keeps the
            // loop going.
            state.mCamera.autoFocus(state);
          } catch (RuntimeException re) {
            Log.w(TAG, "Unexpected exception during focusing", re);
          }
          break;
        case MSG_END_FOCUS:
          try {
            state.mCamera.cancelAutoFocus();
          } catch (RuntimeException re) {
            Log.w(TAG, "Unexpected exception during focus cancelling", re);
          }
          // Drops any focus message queued after stop, so no autoFocus call follows the cancel.
          removeMessages(MSG_END_FOCUS);
          removeMessages(MSG_DO_FOCUS);
          break;

        default:
          super.dispatchMessage(message);
      }
    }
  }
}
