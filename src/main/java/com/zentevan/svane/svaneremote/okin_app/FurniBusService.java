package com.zentevan.svane.svaneremote.okin_app;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zentevan.svane.svaneremote.helpers.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The serial-port (RFCOMM) link to a legacy bed. One thread connects; once connected another
 * reads what the bed sends and writes every SEND_INTERVAL ms: the queued packets once each, in
 * order, then the packet of the key code held now. It reports to the handler with what 1 state
 * (arg1), 2 bytes read (obj, arg1 count), 3 bytes written (obj), 4 connected ("device_name"),
 * 5 toast ("toast") and 6 connection error.
 */
public class FurniBusService {

    private static final String TAG = "FurniBusService";
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final long SEND_INTERVAL = 100;

    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;

    private final Handler handler;
    private final ConcurrentLinkedQueue<byte[]> queue = new ConcurrentLinkedQueue<>();
    private volatile byte[] keyCode;
    private int state = STATE_NONE;
    private Thread connectThread;
    private ConnectedThread connectedThread;

    public FurniBusService(Context context, Handler handler) {
        this.handler = handler;
    }

    public synchronized int getState() {
        return state;
    }

    private synchronized void setState(int newState) {
        state = newState;
        handler.obtainMessage(1, newState, -1).sendToTarget();
    }

    public synchronized void connect(final BluetoothDevice device) {
        stopThreads();
        connectThread = new Thread("FurniBusConnect") {
            @Override
            public void run() {
                try {
                    BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
                    socket.connect();
                    connected(socket, device);
                } catch (IOException e) {
                    Logger.e(TAG, "Could not connect to " + device.getAddress());
                    setState(STATE_NONE);
                    handler.obtainMessage(6).sendToTarget();
                }
            }
        };
        setState(STATE_CONNECTING);
        connectThread.start();
    }

    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) throws IOException {
        // A stop or a newer connect made while this link was being made ends it here.
        if (Thread.currentThread() != connectThread) {
            socket.close();
            return;
        }
        connectedThread = new ConnectedThread(socket);
        connectedThread.start();
        Message msg = handler.obtainMessage(4);
        Bundle bundle = new Bundle();
        bundle.putString("device_name", device.getName());
        msg.setData(bundle);
        handler.sendMessage(msg);
        setState(STATE_CONNECTED);
    }

    public synchronized void stop() {
        stopThreads();
        setState(STATE_NONE);
    }

    private void stopThreads() {
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
        connectThread = null;
    }

    /**
     * Queues a packet to be sent once. It also ends the key code held until now, as a packet such
     * as the stop follows the release of the keys.
     */
    public void addCommandToQueue(byte[] command) {
        keyCode = null;
        queue.add(command);
    }

    /**
     * The key code of the keys held now, sent while held; null or all zero for none.
     */
    public void setKeyCode(byte[] keyCode) {
        this.keyCode = keyCode;
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket socket;
        private final InputStream in;
        private final OutputStream out;
        private volatile boolean running = true;

        ConnectedThread(BluetoothSocket socket) throws IOException {
            super("FurniBusConnected");
            this.socket = socket;
            in = socket.getInputStream();
            out = socket.getOutputStream();
        }

        @Override
        public void run() {
            byte[] buffer = new byte[1024];
            try {
                while (running) {
                    if (in.available() > 0) {
                        int count = in.read(buffer);
                        handler.obtainMessage(2, count, -1, Arrays.copyOf(buffer, count)).sendToTarget();
                    }
                    byte[] command;
                    while ((command = queue.poll()) != null) {
                        write(command);
                    }
                    byte[] held = keyCode;
                    if (held != null && !Arrays.equals(held, FurniBusPacket.KEYCODE_STOP_ALL)) {
                        write(FurniBusPacket.createSimpleCommand((byte) 0xE0, (byte) 0xFE, held, (byte) 0x05));
                    }
                    Thread.sleep(SEND_INTERVAL);
                }
            } catch (IOException | InterruptedException e) {
                if (running) {
                    Logger.e(TAG, "Connection lost");
                    FurniBusService.this.stop();
                    Message msg = handler.obtainMessage(5);
                    Bundle bundle = new Bundle();
                    bundle.putString("toast", "Device connection was lost");
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
            }
        }

        private void write(byte[] packet) throws IOException {
            out.write(packet);
            out.flush();
            handler.obtainMessage(3, -1, -1, packet).sendToTarget();
        }

        void cancel() {
            running = false;
            interrupt();
            try {
                socket.close();
            } catch (IOException e) {
                Logger.e(TAG, "Could not close the socket");
            }
        }
    }
}
