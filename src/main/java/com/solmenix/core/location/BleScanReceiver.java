/*
 * Buffers BLE scan records delivered by local broadcast and hands out those received in the last
 * 20 seconds. startPolling registers the receiver for the TYPE_BLE action and triggers the BLE
 * periodic alarm at once, and stopPolling undoes both. The registered flag turns a repeated start
 * or stop into a no-op. onReceive appends each non-empty batch, and every read or append first
 * drops expired entries from the head of the queue.
 */
package com.solmenix.core.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solmenix.core.sensors.ScanRecord;
import com.solmenix.core.utils.PeriodicAlarm;
import com.solmenix.core.utils.PeriodicAlarmFactory;
import com.solmenix.core.utils.PositionSource;
import com.solmenix.core.utils.Pollable;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BleScanReceiver extends BroadcastReceiver implements Pollable {

  // Received scans; entries older than 20 seconds are purged on access.
  protected Queue<ScanRecord> scanQueue;
  private PeriodicAlarm scanController;
  private boolean registered = false;
  private Context context;

  public BleScanReceiver(Context context) {
    this.context = context;
    scanQueue = new ConcurrentLinkedQueue<>();
    initScanController();
  }

  private void purgeStaleScans() {
    // The sweep stops at the first entry under 20 s old, relying on arrival order. At t=30000 ms
    // an entry from 9000 ms is dropped, but one from 12000 ms ends the sweep.
    while (!scanQueue.isEmpty()) {
      ScanRecord oldest = scanQueue.peek();
      if (oldest == null) {
        break;
      }
      long receivedAtMillis = oldest.getReceivedAtMillis();
      long currentTimeMillis = System.currentTimeMillis();
      if ((currentTimeMillis - receivedAtMillis) < 20000L) {
        break;
      }
      scanQueue.poll();
    }
  }

  private void initScanController() {
    scanController = PeriodicAlarmFactory
      .create(context, PositionSource.BLE);
  }

  public List<ScanRecord> getScanResults() {
    purgeStaleScans();
    // The records are copied into a separate list, so callers can iterate while broadcasts keep
    // adding to the queue.
    List<ScanRecord> scans = new LinkedList<>();
    scans.addAll(scanQueue);
    return scans;
  }

  public boolean isRegistered() {
    return registered;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    Bundle bundle = intent.getExtras();
    if (bundle != null) {
      // The extra's key is the same string as the action, and a missing or empty list is ignored.
      ArrayList<ScanRecord> list = bundle.getParcelableArrayList("com.solmenix.core.utils.TYPE_BLE");
      if (list != null && list.size() > 0) {
        purgeStaleScans();
        scanQueue.addAll(list);
      }
    }
  }

  @Override
  public void startPolling() {
    if (!registered) {
      IntentFilter filter = new IntentFilter("com.solmenix.core.utils.TYPE_BLE");
      Context appContext = context.getApplicationContext();
      LocalBroadcastManager.getInstance(appContext).registerReceiver(this, filter);
      scanController.scheduleNow();
      registered = true;
    }
  }

  @Override
  public void stopPolling() {
    if (registered) {
      Context appContext = context.getApplicationContext();
      LocalBroadcastManager.getInstance(appContext).unregisterReceiver(this);
      scanController.cancel();
      registered = false;
    }
  }
}
