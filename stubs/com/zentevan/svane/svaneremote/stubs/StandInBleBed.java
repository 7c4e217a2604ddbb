package com.zentevan.svane.svaneremote.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothManager;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * STAND-IN for a BLE bed, a device that can't be had here. It answers what the app asks of a bed
 * over Robolectric's Bluetooth shadows: it advertises to running scans while not connected, reports
 * the connection and is listed as a connected GATT device while connected, offers the bed's GATT
 * services (device information, head, feet, light, the 0xF92A command channel and the old beds'
 * 0x1234 service; an old "JMC" bed only the first and the last), answers reads with its state,
 * keeps each write, moves as the writes say and notifies as a bed would (its position after a stop,
 * the software-version reply). Like a real link it takes one operation at a time: an operation that
 * a callback starts is answered after that callback, and the link refuses another one until then.
 */
public class StandInBleBed {

    public static final String OLD_SERVICE = "00001234-0000-1000-8000-00805f9b34fb";
    public static final String OLD_CHARACTERISTIC = "00001111-0000-1000-8000-00805f9b34fb";
    public static final String DEVICE_SERVICE = "0000180a-0000-1000-8000-00805f9b34fb";
    public static final String FIRMWARE = "00002a26-0000-1000-8000-00805f9b34fb";
    public static final String HARDWARE = "00002a27-0000-1000-8000-00805f9b34fb";
    public static final String NAME = "00002a29-0000-1000-8000-00805f9b34fb";
    public static final String HEAD_SERVICE = "0000abcb-0000-1000-8000-00805f9b34fb";
    public static final String FEET_SERVICE = "0000c258-0000-1000-8000-00805f9b34fb";
    public static final String UP = "000001ac-0000-1000-8000-00805f9b34fb";
    public static final String DOWN = "0000bae9-0000-1000-8000-00805f9b34fb";
    public static final String MEMORY = "0000fb6e-0000-1000-8000-00805f9b34fb";
    public static final String POSITION = "0000143d-0000-1000-8000-00805f9b34fb";
    public static final String LIGHT_SERVICE = "0000d07b-0000-1000-8000-00805f9b34fb";
    public static final String LIGHT_ON_OFF = "0000a8e0-0000-1000-8000-00805f9b34fb";
    public static final String LIGHT_INTENSITY = "00006eec-0000-1000-8000-00805f9b34fb";
    public static final String LIGHT_INCREASE = "0000b5e9-0000-1000-8000-00805f9b34fb";
    public static final String LIGHT_DECREASE = "00003fb2-0000-1000-8000-00805f9b34fb";
    public static final String COMMAND_SERVICE = "0000f92a-0000-1000-8000-00805f9b34fb";
    public static final String COMMAND = "0000a592-0000-1000-8000-00805f9b34fb";
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** How far one move command moves a section. */
    private static final int STEP = 5;
    /** Where the Svane position (memory 0) puts head and feet. */
    private static final int SVANE_HEAD = 30;
    private static final int SVANE_FEET = 20;

    /** One write the app made: where it went and what it was. */
    public static class Write {
        public final String service;
        public final String characteristic;
        public final byte[] value;

        Write(BluetoothGattCharacteristic c, byte[] value) {
            service = c.getService().getUuid().toString();
            characteristic = c.getUuid().toString();
            this.value = value;
        }

        @Override
        public String toString() {
            return service.substring(4, 8) + "/" + characteristic.substring(4, 8) + " " + Arrays.toString(value);
        }
    }

    public final BluetoothDevice device;
    public final boolean old;
    public final int rssi;
    public String firmware = "1.0RC18";
    public String hardware = "16.1";
    /** Software main and sub revision, hardware main and sub revision. */
    public byte[] softwareVersion = {16, 11, 16, 1};
    public int head = 0;
    public int feet = 0;
    public boolean lightOn = false;
    public int lightLevel = 0;
    public boolean bootloader = false;
    public final List<Write> writes = new ArrayList<>();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final ArrayDeque<Runnable> pending = new ArrayDeque<>();
    private final Set<BluetoothGattCharacteristic> notifying = new HashSet<>();
    private boolean delivering = false;
    private boolean busy = false;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;

    public StandInBleBed(BluetoothAdapter adapter, String address, String name, int rssi) {
        this.device = adapter.getRemoteDevice(address);
        this.old = name.contains("JMC");
        this.rssi = rssi;
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::attach);
        services.add(service(DEVICE_SERVICE, FIRMWARE, HARDWARE, NAME));
        if (!old) {
            services.add(service(HEAD_SERVICE, UP, DOWN, MEMORY, POSITION));
            services.add(service(FEET_SERVICE, UP, DOWN, MEMORY, POSITION));
            services.add(service(LIGHT_SERVICE, LIGHT_ON_OFF, LIGHT_INTENSITY, LIGHT_INCREASE, LIGHT_DECREASE));
            services.add(service(COMMAND_SERVICE, COMMAND));
        }
        services.add(service(OLD_SERVICE, OLD_CHARACTERISTIC));
    }

    /** Takes a service away before the next connection: a bed of the newer layout may lack one. */
    public void removeService(String uuid) {
        services.removeIf(s -> s.getUuid().toString().equals(uuid));
    }

    public String getAddress() {
        return device.getAddress();
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** Sends one advertisement to every running scan, unless connected (a connected bed is silent). */
    public void advertise() {
        if (isConnected() || bootloader) {
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        final ScanResult result = new ScanResult(device, null, rssi, SystemClock.elapsedRealtimeNanos());
        for (final ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            main.post(() -> callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result));
        }
    }

    /** The writes that reached one characteristic, oldest first. */
    public List<byte[]> writesTo(String service, String characteristic) {
        List<byte[]> values = new ArrayList<>();
        for (Write w : writes) {
            if (w.service.equals(service) && w.characteristic.equals(characteristic)) {
                values.add(w.value);
            }
        }
        return values;
    }

    /** The bed is moved by other means (its own hand control, say). */
    public void moveTo(int head, int feet) {
        this.head = head;
        this.feet = feet;
        refresh();
    }

    /** The position as the old beds report it: 0x10, 0, then head and feet as two bytes each. */
    public byte[] positionFrame() {
        return new byte[]{0x10, 0, (byte) (head >> 8), (byte) head, (byte) (feet >> 8), (byte) feet};
    }

    private void attach(BluetoothGatt newGatt) {
        gatt = newGatt;
        notifying.clear();
        app = shadowOf(newGatt).getGattCallback();
        shadowOf(newGatt).setGattCallback(new Link());
        for (BluetoothGattService s : services) {
            shadowOf(newGatt).addDiscoverableService(s);
        }
        refresh();
        // The link comes up a moment after connectGatt returns.
        main.post(newGatt::connect);
    }

    /** Lists the bed among BluetoothManager's connected GATT devices, or takes it off that list. */
    private void listConnected(boolean connected) {
        List<?> listed = ReflectionHelpers.getStaticField(ShadowBluetoothManager.class, "bleDevices");
        listed.removeIf(d -> device.equals(ReflectionHelpers.callInstanceMethod(d, "device")));
        if (connected) {
            BluetoothManager manager = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class);
            shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
        }
    }

    private BluetoothGattService service(String uuid, String... characteristics) {
        BluetoothGattService s = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String c : characteristics) {
            s.addCharacteristic(new Attribute(c));
        }
        return s;
    }

    private BluetoothGattCharacteristic characteristic(String service, String uuid) {
        for (BluetoothGattService s : services) {
            if (s.getUuid().toString().equals(service)) {
                return s.getCharacteristic(UUID.fromString(uuid));
            }
        }
        return null;
    }

    /** Puts the bed's state into the values that reads return. */
    private void refresh() {
        set(DEVICE_SERVICE, FIRMWARE, firmware.getBytes(StandardCharsets.UTF_8));
        set(DEVICE_SERVICE, HARDWARE, hardware.getBytes(StandardCharsets.UTF_8));
        set(DEVICE_SERVICE, NAME, device.getName().getBytes(StandardCharsets.UTF_8));
        set(HEAD_SERVICE, POSITION, new byte[]{(byte) (head >> 8), (byte) head});
        set(FEET_SERVICE, POSITION, new byte[]{(byte) (feet >> 8), (byte) feet});
        set(OLD_SERVICE, OLD_CHARACTERISTIC, positionFrame());
    }

    private void set(String service, String uuid, byte[] value) {
        BluetoothGattCharacteristic c = characteristic(service, uuid);
        if (c != null) {
            c.setValue(value);
        }
    }

    /** What the bed does with a write. */
    private void receive(String service, String uuid, byte[] v) {
        boolean stopped = false;
        if (uuid.equals(UP) || uuid.equals(DOWN)) {
            int step = v.length > 0 && v[0] != 0 ? (uuid.equals(UP) ? STEP : -STEP) : 0;
            stopped = step == 0;
            if (service.equals(HEAD_SERVICE)) head += step;
            else feet += step;
        } else if (uuid.equals(POSITION) && v.length >= 2) {
            int to = ((v[0] & 0xFF) << 8) | (v[1] & 0xFF);
            if (service.equals(HEAD_SERVICE)) head = to;
            else feet = to;
        } else if (uuid.equals(LIGHT_ON_OFF)) {
            lightOn = v[0] != 0;
        } else if (uuid.equals(LIGHT_INTENSITY) || uuid.equals(LIGHT_INCREASE) || uuid.equals(LIGHT_DECREASE)) {
            lightOn = true;
            lightLevel = v[0] & 0xFF;
        } else if (uuid.equals(COMMAND) || uuid.equals(OLD_CHARACTERISTIC)) {
            stopped = frame(v);
        }
        refresh();
        if (stopped) {
            notify(OLD_SERVICE, OLD_CHARACTERISTIC);
            notify(HEAD_SERVICE, POSITION);
            notify(FEET_SERVICE, POSITION);
        }
    }

    /** A frame of the bed protocol; true when it stops the motors. */
    private boolean frame(byte[] v) {
        if (v.length == 6 && v[0] == 0x10 && v[1] == 0x04) { // go to a position
            head = ((v[2] & 0xFF) << 8) | (v[3] & 0xFF);
            feet = ((v[4] & 0xFF) << 8) | (v[5] & 0xFF);
            return true;
        } else if (v.length == 6 && v[0] == 0x10) { // motors: head bits 0x01/0x02, feet 0x10/0x20
            head += (v[1] & 0x01) != 0 ? STEP : (v[1] & 0x02) != 0 ? -STEP : 0;
            feet += (v[1] & 0x10) != 0 ? STEP : (v[1] & 0x20) != 0 ? -STEP : 0;
            return v[1] == 0;
        } else if (v.length == 6 && v[0] == 0x3F && v[1] == (byte) 0x80) { // memory 0, the Svane position
            head = SVANE_HEAD;
            feet = SVANE_FEET;
            return true;
        } else if (v.length == 6 && v[0] == 0x13) { // light: level, on/off
            lightOn = v[2] != 0;
            lightLevel = v[2] & 0xFF;
        } else if (v.length == 6 && v[0] == 0x04) { // software request
            byte[] s = softwareVersion;
            notify(OLD_SERVICE, OLD_CHARACTERISTIC, new byte[]{0x04, 0, s[0], s[1], s[2], s[3]});
        } else if (v.length == 6 && v[0] == 0x01) { // bootload: restart into the bootloader
            bootloader = true;
            listConnected(false);
            final BluetoothGatt link = gatt;
            main.post(() -> app.onConnectionStateChange(link, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED));
        }
        return false;
    }

    private void notify(String service, String uuid) {
        BluetoothGattCharacteristic c = characteristic(service, uuid);
        if (c != null) {
            notify(service, uuid, c.getValue());
        }
    }

    /** Sends a notification, if the app enabled them on that characteristic. */
    private void notify(String service, String uuid, final byte[] value) {
        final BluetoothGattCharacteristic c = characteristic(service, uuid);
        if (!notifying.contains(c)) {
            return;
        }
        final BluetoothGatt link = gatt;
        deliver(() -> {
            c.setValue(value);
            app.onCharacteristicChanged(link, c);
            refresh();
        }, false);
    }

    /**
     * Hands a callback to the app: at once, or, when a callback is running, after it; an operation
     * keeps the link busy until its answer is handed on.
     */
    private void deliver(Runnable callback, boolean operation) {
        if (!delivering) {
            delivering = true;
            try {
                callback.run();
                Runnable next;
                while ((next = pending.poll()) != null) {
                    busy = false;
                    next.run();
                }
            } finally {
                busy = false;
                delivering = false;
            }
        } else {
            busy |= operation;
            pending.add(callback);
        }
    }

    /** A characteristic with the properties the app checks; it refuses operations while the link is busy. */
    private class Attribute extends BluetoothGattCharacteristic {
        Attribute(String uuid) {
            super(UUID.fromString(uuid), PROPERTY_READ | PROPERTY_WRITE | PROPERTY_NOTIFY,
                    PERMISSION_READ | PERMISSION_WRITE);
            addDescriptor(new Cccd());
            setValue(new byte[]{0});
        }

        @Override
        public int getProperties() {
            return busy ? 0 : super.getProperties();
        }
    }

    private class Cccd extends BluetoothGattDescriptor {
        Cccd() {
            super(CCCD, PERMISSION_READ | PERMISSION_WRITE);
        }

        @Override
        public BluetoothGattCharacteristic getCharacteristic() {
            return busy ? null : super.getCharacteristic();
        }
    }

    /** The bed's end of the link: what Robolectric's BluetoothGatt reports comes here first. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int state) {
            listConnected(state == BluetoothProfile.STATE_CONNECTED);
            main.post(() -> deliver(() -> app.onConnectionStateChange(g, status, state), false));
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            deliver(() -> app.onServicesDiscovered(g, status), true);
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt g, final BluetoothGattCharacteristic c, final int status) {
            deliver(() -> app.onCharacteristicRead(g, c, status), true);
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic c, final int status) {
            final byte[] value = c.getValue().clone();
            writes.add(new Write(c, value));
            deliver(() -> {
                app.onCharacteristicWrite(g, c, status);
                receive(c.getService().getUuid().toString(), c.getUuid().toString(), value);
            }, true);
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt g, final BluetoothGattDescriptor d, final int status) {
            if (Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                notifying.add(d.getCharacteristic());
            } else {
                notifying.remove(d.getCharacteristic());
            }
            deliver(() -> app.onDescriptorWrite(g, d, status), true);
        }
    }
}
