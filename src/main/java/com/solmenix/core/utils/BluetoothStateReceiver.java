package com.solmenix.core.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solmenix.core.sensors.BleScanner;

/**
 * Follows the Bluetooth adapter state for a scanner: scanning starts again once the adapter is on
 * and stops while it turns off.
 */
class BluetoothStateReceiver extends BroadcastReceiver {

    private final BleScanner scanner;

    BluetoothStateReceiver(BleScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        if (state == BluetoothAdapter.STATE_ON) {
            // The scanner could not be had while the adapter was off.
            scanner.initScanner();
            scanner.startScanning();
        } else if (state == BluetoothAdapter.STATE_TURNING_OFF || state == BluetoothAdapter.STATE_OFF) {
            scanner.stopScanning();
        }
    }
}
