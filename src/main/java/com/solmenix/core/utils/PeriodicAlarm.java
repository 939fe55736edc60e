/*
 * Schedules a single wakeup broadcast to PeriodicAlarmReceiver through AlarmManager, at wall-clock
 * time now plus a delay. scheduleNow fires after zero delay, while schedule uses the stored
 * interval and does nothing once cancel has run. cancel clears the flag and cancels the last
 * PendingIntent. The Context is held weakly, so once it has been collected, scheduling and
 * cancelling silently do nothing.
 */
package com.solmenix.core.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.lang.ref.WeakReference;

/**
 * Wrapper for AlarmManager stuff
 */
public class PeriodicAlarm {
    private WeakReference<Context> contextRef;
    private PendingIntent pendingIntent;
    /**
     * Only schedule checks this flag, so scheduleNow still fires after cancel.
     */
    private boolean active = true;
    private String action = null;
    static final long DEFAULT_INTERVAL_MILLIS = 10000L;
    private long intervalMillis = DEFAULT_INTERVAL_MILLIS;

    /**
     * Carries the interval to PeriodicAlarmReceiver, which schedules the next alarm with it.
     */
    static final String EXTRA_INTERVAL_MILLIS = "com.solmenix.core.utils.INTERVAL_MILLIS";

    PeriodicAlarm(Context context) {
        contextRef = new WeakReference<>(context);
    }

    PeriodicAlarm(Context context, long optionalIntervalMillis) {
        this(context);
        // Intervals below 5000 ms are raised to 5000, so the factory's -1 becomes 5000.
        if (optionalIntervalMillis < 5000L) {
            this.intervalMillis = 5000L;
        } else {
            this.intervalMillis = optionalIntervalMillis;
        }
    }

    PeriodicAlarm setAction(String action) {
        this.action = action;
        return this;
    }

    public void scheduleNow() {
        scheduleAlarm(0);
    }

    public void cancel() {
        active = false;
        if (pendingIntent != null && contextRef.get() != null) {
            AlarmManager alarmManager =
                    (AlarmManager)contextRef.get().getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                alarmManager.cancel(pendingIntent);
            }
            pendingIntent = null;
        }
    }

    void schedule() {
        if (!active) return;
        scheduleAlarm(intervalMillis);
    }

    private void scheduleAlarm(long timeMillis) {
        Intent intent = null;
        if (contextRef.get() != null) {
            intent = new Intent(contextRef.get(), PeriodicAlarmReceiver.class);
            if (action != null) {
                intent.setAction(action);
            }
            // The interval is sent rather than timeMillis, so an alarm from scheduleNow still
            // hands the receiver the full interval.
            intent.putExtra(EXTRA_INTERVAL_MILLIS, intervalMillis);
        }

        if (intent != null) {
            // Every alarm uses request code 1 and FLAG_UPDATE_CURRENT, so alarms with the same
            // action share one PendingIntent, and a later schedule replaces an earlier pending
            // alarm.
            pendingIntent = PendingIntent.getBroadcast(
                contextRef.get(), 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            AlarmManager alarmManager = (AlarmManager)contextRef.get().getSystemService(Context.ALARM_SERVICE);
            // From API 31 exact alarms need the user's grant; without it the alarm is inexact.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
                alarmManager.set(
                    AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeMillis, pendingIntent);
            } else {
                alarmManager.setExact(
                    AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeMillis, pendingIntent);
            }
        }
    }
}
