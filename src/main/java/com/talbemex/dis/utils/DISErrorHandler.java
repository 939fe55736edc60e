package com.talbemex.dis.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.talbemex.dis.DMSDetectorView;
import com.talbemex.dis.interfaces.DISErrorListener;

/**
 * Hands the detector view's errors to the app's error listener on the main thread, and shows
 * messages to the user.
 */
public class DISErrorHandler {

    private static final String TAG = "DISErrorHandler";

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private volatile DISErrorListener mListener;

    public DISErrorHandler(Context context) {
        mContext = context;
    }

    /**
     * @return true once an error listener is set
     */
    public boolean isInitialized() {
        return mListener != null;
    }

    public void setErrorListener(DISErrorListener listener) {
        mListener = listener;
    }

    public void raiseError(DMSDetectorView.DISError error, int titleRes, int textRes) {
        raiseError(error, titleRes, mContext.getString(textRes));
    }

    /**
     * Gives the error to the listener; without one, it is logged with its title.
     */
    public void raiseError(final DMSDetectorView.DISError error, int titleRes, final String text) {
        final DISErrorListener listener = mListener;
        if (listener == null) {
            Log.e(TAG, mContext.getString(titleRes) + ": " + text);
            return;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(error, text);
            }
        });
    }

    /**
     * Shows a message in a dialog when the view lives in an activity, else logs it.
     */
    public void showMsg(final String title, final String text) {
        if (!(mContext instanceof Activity)) {
            Log.i(TAG, title + ": " + text);
            return;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(mContext)
                        .setTitle(title)
                        .setMessage(text)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
    }
}
