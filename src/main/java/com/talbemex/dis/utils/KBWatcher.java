package com.talbemex.dis.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.talbemex.dms.helpers.camerahelper.CameraSurfaceView;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Watch the knowledgebase file for changes.  When a change is detected,
 * Make sure it's not just a timestamp change, but actually fresher content.
 */
public class KBWatcher {
    private static final String TAG = "KBWatcher";
    private static final int SLEEP_TIME = 1000;

    private static final int Msg_Start_Preview = 1;
    private static final int Msg_Stop_Preview = 2;

    private final UIHandler mHandler = new UIHandler(this);

    private final File mKBFile;
    private final long mKBTimestamp;
    private final String mKBVersion;

    private final Thread mThread;
    private boolean mDone = false;
    private final CameraSurfaceView mSurfaceView;

    /**
     * Records the KB file's timestamp and version as a baseline, then starts the polling thread at
     * once.
     */
    public KBWatcher(final Context context, final CameraSurfaceView surfaceView) {
        mSurfaceView = surfaceView;

        // The file sits in the app-private "camerasettings" directory, so both the baseline and
        // the watcher read the same path.
        final File dir = context.getDir("camerasettings", Context.MODE_PRIVATE);
        mKBFile = new File(dir, "CameraSettingsKB_Android.json");

        if (mKBFile.exists()) {
            mKBTimestamp = mKBFile.lastModified();
            mKBVersion = KBUtils.getKBVersion(mKBFile.getAbsolutePath());
            Log.d(TAG, "KB: file timestamp: " + mKBTimestamp + ", version: " + mKBVersion);
        } else {
            Log.d(TAG, "KB: file doesn't exist");
            // Timestamp 0 with a null version means there is no baseline, so any later file with a
            // readable version counts as new content.
            mKBTimestamp = 0;
            mKBVersion = null;
        }
        // we have what we need to compare if there is a newer KB file there

        // keep watching the file until everything has been finished
        // that would be when the timestamp has updated AND we have read the new version
        // AND restarted the camera in the CameraSurfaceView.
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "KB: entering runnable");

                // sleep for 1 second before starting to watch.
                try {
                    // An interrupt here only logs. The loop still runs unless stop() has already
                    // set mDone.
                    Thread.sleep(SLEEP_TIME);
                } catch (final InterruptedException e) {
                    Log.d(TAG, "KB: sleep interrupted");
                }

                Log.d(TAG, "KB: Runnable starting");
                while (!mDone) {
                    // A missing file reads as timestamp 0, so while the file stays absent it
                    // matches a "no file" baseline and nothing fires.
                    long timestamp = 0;
                    // if the file exists, check if it's been changed.
                    if (mKBFile.exists()) {
                        timestamp = mKBFile.lastModified();
                    }
                    // only bother looking for the version if the timestamp has changed.
                    if (timestamp != mKBTimestamp) {
                        Log.d(TAG, "KB: timestamp has changed");
                        final String version = KBUtils.getKBVersion(mKBFile.getAbsolutePath());
                        // check that we have a version string
                        if (version != null) {
                            // unless the camera isn't ready yet, don't check again.
                            Log.d(TAG, "KB: new version: " + version);
                            // Done is set before the versions are compared. An equal version ends
                            // the watch without a restart, and only the "camera not running"
                            // branch clears it to retry.
                            mDone = true;
                            // if the versions don't match, it means we have new content and
                            // we need to refresh the camera
                            if ((mKBVersion == null) || (mKBVersion.compareToIgnoreCase(version) != 0)) {
                                Log.d(TAG, "KB: versions don't match");
                                if ((mSurfaceView != null) && (mSurfaceView.isCameraRunning())) {
                                    try {
                                        Log.d(TAG, "KB: stopping camera");
                                        // Both messages go to the main-looper handler, so the
                                        // camera calls run on the UI thread, stop before start.
                                        mHandler.obtainMessage(Msg_Stop_Preview).sendToTarget();
                                        Log.d(TAG, "KB: restarting camera");
                                        mHandler.obtainMessage(Msg_Start_Preview).sendToTarget();
                                    } catch (final SecurityException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    // this means that the UI portion of this all isn't ready yet,
                                    // so come around again and try to stop/start
                                    Log.d(TAG, "KB: CameraSurfaceView doesn't exist or camera isn't running, we'll try again shortly");
                                    // mKBTimestamp never changes, so on the next pass the
                                    // timestamp still differs and the version is read and compared
                                    // again.
                                    mDone = false;
                                }
                            }
                        } else {
                            Log.d(TAG, "KB: version is null");
                        }
                    }
                    // if we're not done, give JSON an opportunity to catch up a little
                    if (!mDone) {
                        try {
                            Thread.sleep(SLEEP_TIME);
                        } catch (final InterruptedException e) {
                            Log.d(TAG, "KB: sleep interrupted");
                        }
                    }
                }
                Log.d(TAG, "KB: exiting runnable");
            }
        };
        mThread = new Thread(runnable);

        mThread.start();
    }

    /**
     * Sets the flag and interrupts so a sleeping loop wakes early. The loop exits at its next
     * check of mDone.
     */
    public void stop() {
        Log.d(TAG, "KB: Stopping thread");
        mDone = true;
        mThread.interrupt();
    }

    // Message handler that has weak reference to the watcher so we don't leak it.
    private static class UIHandler extends Handler {
        private final WeakReference<KBWatcher> mState;

        UIHandler(KBWatcher d) {
            // Bound to the main looper so camera start and stop run on the UI thread whatever
            // thread posts them.
            super(Looper.getMainLooper());
            mState = new WeakReference<>(d);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                final KBWatcher self = mState.get();
                // If the watcher has been collected, queued messages are dropped.
                if (self != null) {
                    switch (msg.what) {
                        case Msg_Start_Preview:
                            self.mSurfaceView.startCamera();
                            break;
                        case Msg_Stop_Preview:
                            self.mSurfaceView.stopCamera();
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
