/*
 * Turns activity lifecycle callbacks into app-level foreground and background events for the
 * execution log recorder. Every activity start reports the foreground, while a stop reports the
 * background only once no started activity remains. The last state is kept so reportCurrentState
 * can send it again.
 */
package com.solmenix.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.solmenix.core.recording.ExecLogRecorder;

public class ForegroundTracker implements Application.ActivityLifecycleCallbacks {

    /**
     * NULL is the state before any activity has started, and reporting it sends nothing.
     */
    private enum AppState { FOREGROUND, BACKGROUND, NULL }

    private AppState state = AppState.NULL;

    /**
     * Number of activities currently started.
     */
    private int startedCount = 0;

    public void reportCurrentState(){
        reportState(this.state);
    }

    private void reportState(AppState state) {
        switch (state){
            case NULL:
                break;
            case FOREGROUND:
                ExecLogRecorder.getInstance().reportEvent("CORE","UI","FOREGROUND");
                ExecLogRecorder.getInstance().reportInfoMessage("App is now in the foreground");
                break;
            case BACKGROUND:
                ExecLogRecorder.getInstance().reportEvent("CORE","UI","BACKGROUND");
                ExecLogRecorder.getInstance().reportInfoMessage("App is switching to background");
                break;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // A count of started activities is kept, so the app is only reported as in the background
        // once no activity remains started.
        startedCount++;
        this.state = AppState.FOREGROUND;
        this.reportState(this.state);
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Clamped at zero so a stop without a matching start cannot make the count negative. Going
        // from activity A to B, Android starts B first (count 1 to 2, FOREGROUND reported again)
        // and then stops A (2 to 1), so no background event is sent.
        startedCount = Math.max(0, startedCount - 1);
        if (startedCount > 0) {
            return;
        }
        this.state = AppState.BACKGROUND;
        this.reportState(this.state);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
