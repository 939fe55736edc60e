package com.solmenix.core.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PeriodicAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent();
        serviceIntent.setAction(intent.getAction());
        /*
         * Pass the action to the dispatcher, then schedule the next alarm
         */
        BackgroundDispatcher.enqueue(context, serviceIntent);
        // Each alarm schedules the next one with the same action and interval, so the chain
        // continues only while alarms keep arriving.
        new PeriodicAlarm(context.getApplicationContext(),
                intent.getLongExtra(PeriodicAlarm.EXTRA_INTERVAL_MILLIS, PeriodicAlarm.DEFAULT_INTERVAL_MILLIS))
                .setAction(intent.getAction())
                .schedule();
    }
}
