/*
 * Checks that a boot broadcast schedules BootService as job 1 and that running its work restores
 * the manager's earlier server URL. A first SirlDevice configures the manager, and a second clears
 * the SDK singletons as a restart would. Common.serverBaseUrl is then set to another URL, so the
 * final check passes only if the URL comes from what the first configuration left behind.
 */
package com.solmenix.core.internal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.solmenix.core.Common;
import com.solmenix.core.SirlPipsManager;
import com.solmenix.core.utils.SirlDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BootServiceTest {

    @Test
    public void aBootBringsTheManagerBackWithItsCachedSettings() throws Exception {
        SirlDevice device = new SirlDevice();
        SirlPipsManager.getInstance(new SirlPipsManager.Config(device.app).setAPIKey("key").setServerUrl("http://127.0.0.1:9"));

        // The device restarts.
        device = new SirlDevice();
        Common.serverBaseUrl = "https://api.sirl.io";
        device.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        JobInfo job = shadowOf((JobScheduler) device.app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1);
        assertEquals(new ComponentName(device.app, BootService.class), job.getService());
        // The scheduler does not run the pending job here, so the service's work is invoked
        // directly with the boot intent.
        Robolectric.buildService(BootService.class).create().get().onHandleWork(new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertEquals("http://127.0.0.1:9", SirlPipsManager.getInstance().getServerUrl());
    }
}
