package com.zentevan.svane.svaneremote.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * STAND-IN for a legacy bed (OKIN, classic Bluetooth serial port), a device that can't be had
 * here. It is a bonded device whose RFCOMM socket on the serial-port UUID accepts the connection
 * (Robolectric's BluetoothSocket), takes in and keeps every byte that the app writes, and can send
 * bytes back. When the app closes the connection it listens again, so that the app can reconnect.
 */
public class StandInSerialBed {

    public static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public final BluetoothDevice device;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private volatile BluetoothSocket socket;
    private volatile boolean wasConnected = false;

    public StandInSerialBed(BluetoothAdapter adapter, String address, String name) {
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        listen();
        Thread line = new Thread(this::serve, "StandInSerialBed");
        line.setDaemon(true);
        line.start();
    }

    /** Opens the serial port for the next connection: Robolectric hands out one socket at a time. */
    private void listen() {
        ShadowBluetoothDevice.reset();
        try {
            socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Keeps what the app writes; once the app has closed a connection, listens again. */
    private void serve() {
        byte[] buffer = new byte[256];
        while (true) {
            try {
                InputStream sink = shadowOf(socket).getOutputStreamSink();
                int n = sink.available();
                if (n > 0) {
                    n = sink.read(buffer, 0, Math.min(n, buffer.length));
                    synchronized (received) {
                        received.write(buffer, 0, n);
                    }
                } else if (socket.isConnected()) {
                    wasConnected = true;
                } else if (wasConnected) {
                    listen();
                    wasConnected = false;
                }
                Thread.sleep(5);
            } catch (IOException | InterruptedException e) {
                return;
            }
        }
    }

    public boolean isConnected() {
        return socket.isConnected();
    }

    /** All the bytes that the app has written, in order. */
    public byte[] received() {
        synchronized (received) {
            return received.toByteArray();
        }
    }

    public void clearReceived() {
        synchronized (received) {
            received.reset();
        }
    }

    /** Sends bytes to the app, as the bed's replies. */
    public void send(byte[] bytes) throws IOException {
        shadowOf(socket).getInputStreamFeeder().write(bytes);
        shadowOf(socket).getInputStreamFeeder().flush();
    }

    /** Waits (up to 2 s) for the app to connect, or for the bed to listen again after a close. */
    public boolean await(boolean connected) throws InterruptedException {
        for (int i = 0; i < 400 && (connected ? !isConnected() : wasConnected || isConnected()); i++) {
            Thread.sleep(5);
        }
        return connected == isConnected();
    }
}
