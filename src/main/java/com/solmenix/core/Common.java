package com.solmenix.core;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.solmenix.core.models.backend.SIRLRestAdapter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Common functions and constants for use throughout this API library
 */

@SuppressWarnings({"WeakerAccess", "unused"})
public class Common {

    // Only the nonzero bytes of a data array are matched, at the positions where its mask is
    // nonzero. Each mask must stay the same length as its data array (23 and 24 bytes).
    public static final int    WESTSIDE_MARKET_BUILDING_ID = 1;
    public static final String SIRL_DBG_TAG                = "SIRL_DBG";

    /* tuning parameter flags */
    public static boolean sShouldAdjustRegion     = true;
    public static boolean sShouldAdjustSpeed      = true;
    public static boolean sShouldPredictPosition  = true;
    public static boolean sShouldSmoothBigChanges = true;
    public static boolean sShouldUseInHandMode    = true;

    /**
     * Base url of the api servers
     */
    public static String  serverBaseUrl = "https://api.sirl.io";
    // map age
    static long    maxAgeMinutes = 60 * 24 * 7; // how recent should the map version be before it's considered out-of-date
    // app level stuff
    // Application context, used for creating the toast
    static Context appContext;
    // Toast queue
    // we add toasts to the queue in whatever thread is used to call show toast
    // it is a good idea to always call show toast from the main thread.
    // a schedule manages the queue.  When toast show calls are made, the schedule kicks off.
    // If toasts come into the queue the schedule doesn't kick off for a new queue
    // it will only kick off if another submission comes in and the previous loop has already exited
    static ArrayDeque<Pair<String, Integer>> toastQueue;

    /**
     * Essentially a queuing mechanism for the sake of performing the toast length delay
     */

    static Toast toast;

    static boolean  toastScheduled;

    /**
     * Beacon Stuff: advertisement data and masks
     */
    public static final byte[] manufacturerData = {0, 0, 87, 76, 65, 66, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0};
    public static final byte[] manufacturerDataMask = {0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0};
    public static final byte[] serviceData = {87, 76, 65, 66, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0};
    public static final byte[] serviceDataMask = {1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0};

    private Common() {
    }

    /**
     * This tries to create the specified directory<br />
     * Android needs the specified path to exist before it can create a file in it
     *
     * @param path the path to a given file
     */
    public static void createFileDir(String path) {
        File destDir = new File(path);

        // mkdirs() also creates any missing parent directories. A failure is only logged; no
        // exception reaches the caller.
        if (!destDir.exists()) {

            if (!destDir.mkdirs()) {
                // This should only ever be caused by a missing SDcard or bad permissions
                Log.e("Common", "Unable to create file directory.");
            }
            else {
                Log.d("Common", "Directory created successfully.");
            }
        }
        else {
            Log.d("Common", "Directory already exists.");
        }
    }

    static void initToast() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Only the first call made after a context is known creates the toast and queue.
                // Later calls keep the existing ones, and queued messages survive.
                if (appContext != null && Common.toast == null) {
                    Common.toast = new Toast(appContext);
                    Common.toastQueue = new ArrayDeque<>();
                }
            }
        });
    }

    /**
     * Returns an api interface.
     */
    public static SIRLRestAdapter getRestAdapter(Context context) {
        if (context != null) {
            // The application context is stored rather than the one passed in, so a passed
            // Activity is not held for the life of the process.
            appContext = context.getApplicationContext();
        }
        return new SIRLRestAdapter(context, serverBaseUrl + "/1/");
    }

    /**
     * Returns true if the external storage is mounted.
     */
    public static boolean isExternalStorageAvailable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    // Hard-wired to false, so debug mode cannot be switched on at run time.
    public static boolean getDebugMode() {
        return false;
    }

    /**
     * Takes a File instance and returns whether or not the file can be flagged as up-to-date
     *
     * @param file the file to be checked
     * @return true if the file is below the max age and exists, false otherwise
     */
    public static boolean isUpToDate(File file) {
        // A missing file is stale; its modification time is never read.
        return file.exists() && isUpToDate(new Date(file.lastModified()));
    }

    /**
     * Given a date, checks to see whether the date is within the bounds of the maximum age of an up to
     * date file.
     */
    public static boolean isUpToDate(Date date) {
        return isUpToDate(date.getTime());
    }

    /**
     * Given a long, checks to see whether the date represented by the long is within the bounds of
     * the maximum age of an up to date file.
     */
    public static boolean isUpToDate(Long time) {

        Date tempDate = Calendar.getInstance().getTime();
        // The age is in minutes. A file modified 3 days ago has an age of 4320, which is within
        // the limit of 60 * 24 * 7 = 10080, so it counts as up to date; one 8 days old (11520)
        // does not. A time in the future gives a negative age and counts as up to date.
        float fileAge  = (tempDate.getTime() - time) / 60000.0F;

        return fileAge <= Common.maxAgeMinutes;

    }

    public static void showLongToast(String msg) {
        enqueueToast(msg, Toast.LENGTH_LONG);
    }

    public static void showShortToast(String msg) {
        enqueueToast(msg, Toast.LENGTH_SHORT);
    }

    static void runOnMainThread(Runnable runnable) {
        // Off the main thread the runnable is posted, so this returns before it has run.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            runnable.run();
        }
        else {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(runnable);
        }
    }

    static synchronized void setServerBaseUrl(String baseServerUrl) {
        serverBaseUrl = baseServerUrl;
    }


    static void setAppContext(Context context) {
        // Any context that is not an Application is ignored, and the earlier value is kept.
        if (context instanceof Application) {
            appContext = context;
        }
    }


    /**
     * Enqueues the given toast to show for the specified length of time. This will space out toasts
     * if multiple toasts are requested
     *
     * @param text         the toast text
     * @param toastDisplay the time to hold the toast of Toast.LENGTH_SHORT or Toast.LENGTH_LONG
     */
    private static void enqueueToast(String text, int toastDisplay) {
        // Until initToast has made the toast and its queue nothing can be shown, so the text is
        // dropped.
        if (toastQueue == null) return;
        // Locale.US keeps the timestamp digits the same on every device, for example "T:
        // 14:05:09.123" followed by a newline and the text.
        String msg = new SimpleDateFormat("'T': HH:mm:ss.SSS", Locale.US).format(Calendar.getInstance().getTime()) + "\n" + text;
        switch (toastDisplay) {
            case Toast.LENGTH_SHORT:
                toastQueue.add(new Pair<>(msg, Toast.LENGTH_SHORT));
                break;
            case Toast.LENGTH_LONG:
                toastQueue.add(new Pair<>(msg, Toast.LENGTH_LONG));
                break;
            // Any other duration is dropped and nothing is queued.
            default:
                return;
        }

        // A pump is posted only when this add took the queue from empty and none is scheduled.
        // Messages arriving while the queue is non-empty wait for the running pump.
        if (toastQueue.size() == 1 && !toastScheduled) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new ToastQueuePump(handler));
        }
    }

}
