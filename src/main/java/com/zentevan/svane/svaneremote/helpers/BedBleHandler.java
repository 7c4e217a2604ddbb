package com.zentevan.svane.svaneremote.helpers;

import android.bluetooth.BluetoothDevice;

/**
 * Holds the connected bed that the bed list last reported.
 */
public class BedBleHandler {

    private static BluetoothDevice device;

    public static void setDevice(BluetoothDevice bluetoothDevice) {
        device = bluetoothDevice;
    }
}
