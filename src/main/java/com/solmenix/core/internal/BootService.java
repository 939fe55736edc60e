/*
 * Queues work on a JobIntentService whose handler only obtains the SirlPipsManager instance, using
 * the application context.
 */
package com.solmenix.core.internal;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.solmenix.core.SirlPipsManager;

public class BootService extends JobIntentService {

    public static void enqueue(Context context, Intent intent) {
        // Job id 1 is fixed, and enqueueWork expects the same id for every enqueue to this class.
        enqueueWork(context, BootService.class, 1, intent);
    }


    @Override
    protected void onHandleWork(Intent intent) {
        SirlPipsManager.getInstance(getApplicationContext());
    }
}
