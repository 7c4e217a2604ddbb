/*
 * Pairs a scanned device with a fixed signal strength. equals and hashCode use only the device, so
 * two sightings of one device with different rssi match each other in a set or a list lookup.
 */
package com.zentevan.svane.svaneremote.objects;

import android.bluetooth.BluetoothDevice;

/**
 * A device found by a scan with its signal strength; equal by device.
 */
public class BluetoothDeviceRssi {

    private final BluetoothDevice bluetoothDevice;
    private final int rssi;

    public BluetoothDeviceRssi(BluetoothDevice bluetoothDevice, int rssi) {
        this.bluetoothDevice = bluetoothDevice;
        this.rssi = rssi;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public int getRssi() {
        return rssi;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BluetoothDeviceRssi && bluetoothDevice.equals(((BluetoothDeviceRssi) o).bluetoothDevice);
    }

    @Override
    public int hashCode() {
        return bluetoothDevice.hashCode();
    }
}
