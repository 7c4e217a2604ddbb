/*
 * Keeps one Bluetooth LE GATT connection per device address in Devices and sends every write, read
 * and notification setup for those beds through it. A bound client calls initialize() once, then
 * connect(address). The connection's callback broadcasts the state change, starts service
 * discovery, enables notifications, then runs a per-address chain of reads and descriptor writes
 * counted in mState. Every sendData overload ends in writeCharacteristic, which holds mGattLock
 * while it picks a writable characteristic and queues the write. Results reach clients only as
 * broadcast intents that carry the address and, for data, the value and UUIDs.
 */
package com.zentevan.svane.svaneremote.services;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.zentevan.svane.svaneremote.enums.BluetoothCommand;
import com.zentevan.svane.svaneremote.helpers.Logger;
import com.zentevan.svane.svaneremote.objects.Bed;
import com.zentevan.svane.svaneremote.protocol.BedProtocol;
import com.zentevan.svane.svaneremote.protocol.LinonPIProtocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BedBleService extends Service
{

    private final static String TAG = "BedBleService";
/**
 * Action strings of the broadcasts this service sends. The connected, disconnected,
 * services-discovered and notify-set intents carry only the ADDRESS extra. ACTION_DATA_AVAILABLE,
 * used for both reads and notifications, carries the extras below only when the characteristic
 * value is non-empty.
 */
public static final String ACTION_GATT_CONNECTED = "com.zentevan.svane.svaneremote.bluetooth.le.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.zentevan.svane.svaneremote.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.zentevan.svane.svaneremote.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE                    = "com.zentevan.svane.svaneremote.bluetooth.le.ACTION_DATA_AVAILABLE";
    public static final String ACTION_NOTIFY_SET                        = "com.zentevan.svane.svaneremote.bluetooth.le.ACTION_NOTIFY_SET";
    public static final String EXTRA_DATA = "com.zentevan.svane.svaneremote.bluetooth.le.EXTRA_DATA";
    /**
     * Extra keys on ACTION_DATA_AVAILABLE intents: EXTRA_DATA holds the raw value bytes,
     * SERVICE_UUID and CHARACTERISTIC_UUID hold the UUIDs as strings, and CHARACTERISTIC_NAME
     * holds the value decoded as a string starting at offset POSITION.
     */
    public static final String ADDRESS                                  = "address";
    public static final String SERVICE_UUID                             = "SERVICE";
    public static final String CHARACTERISTIC_UUID                      = "CHARACTERISTIC";
    public static final String CHARACTERISTIC_NAME                      = "CHARACTERISTIC_NAME";
    public int positionInArrayNumber = 0;
    byte[] bothSensorsPositionsData = new byte[4];
    HashMap<String,byte[]> bothSensorPositions = new HashMap<>();
    final Handler handler = new Handler();
    /**
     * Step counter for the read/notify chain in readData(BluetoothGatt), one per device address
     * (none: step 0), as the callbacks of several devices run at the same time.
     */
    public final Map<String, Integer> mState = new ConcurrentHashMap<>();
    /**
     * Offset 0 passed to getStringValue, so CHARACTERISTIC_NAME is the whole value read as text.
     */
    public final static int POSITION = 0;
    private LinonPIProtocol linonPIProtocol = new LinonPIProtocol();
    /**
     * Open GATT handles keyed by the address string given to connect(). Within this class an entry
     * is added only when connectGatt returns a handle, and it is removed only by the close
     * overloads. A disconnected link therefore stays here and is reused by the next connect() for
     * that address. Every send, read and notify loop below walks this map.
     */
    private HashMap<String, BluetoothGatt> Devices;

    /**
     * Set to a new LinonPIProtocol by the constructor and again by connect() on a known device.
     * getProtocol() does not return this field.
     */
    private BedProtocol protocol;

    // Bluetooth stuff
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Held for the whole of writeCharacteristic, so that setting a characteristic's value and
     * queuing its write run as one step when several threads send at once. Without it, one
     * caller's setValue could replace another's bytes before they are written.
     */
    private final Object mGattLock = new Object();

    // Binder handed out to bound clients
    private final IBinder mBinder = new LocalBinder();


    /**
     * The system builds a Service before its Context is attached, so only plain fields are set
     * here. The BluetoothManager and adapter are fetched later in initialize().
     */
    public BedBleService()
    {
        protocol = new LinonPIProtocol();

        Devices = new HashMap<String, BluetoothGatt>();
    }

    /**
     * Local binder
     */
    public class LocalBinder extends Binder
    {
        /**
         * Returns the BLE Service
         */
        public BedBleService getService()
        {
            // Returns the running instance itself, so clients bound in the same process call its
            // public methods directly.
            return BedBleService.this;
        }

    }
    /**
     * Each call builds a fresh LinonPIProtocol instead of returning the protocol field, so callers
     * share no protocol state through this getter.
     */
    public BedProtocol getProtocol()
    {
            return new LinonPIProtocol();
    }

    /**
     * Copies what the system BluetoothManager reports as GATT-connected, which need not match the
     * handles kept in Devices. Before initialize() has set mBluetoothManager, the list is empty.
     */
    public ArrayList<BluetoothDevice> getConnectedDevices()
    {
        ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
        if (mBluetoothManager != null)
        {
            List<BluetoothDevice> connectedDevices = mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
            for (BluetoothDevice bluetoothDevice : connectedDevices)
                devices.add(bluetoothDevice);
        }
        return devices;
    }


    /**
     * Closes a GATT connection from device
     *
     */
    public void close(BluetoothGatt gatt)
    {
        // Only releases the handle. Devices is not touched here, so the size logged below still
        // counts this gatt, and each caller removes the entry itself afterwards.
        if (gatt == null)
        {
            return;
        }
        Logger.i(TAG, "Closing : " + gatt.getDevice().getAddress());
        gatt.close();
        Logger.d(TAG, "Device (" + gatt.getDevice().getAddress() + ") removed. Gatt list size = " + Devices.size());
    }

    /**
     * Closes and forgets one device. An address that is not a key in Devices is only logged.
     */
    public void close(String address)
    {
        BluetoothGatt gatt = Devices.get(address);
        if (gatt == null)
        {
            Logger.e(TAG, "Device: " + address + " is not in devicelist");
            return;
        }
        close(gatt);
        // Removed after closing, so that a later connect(address) opens a new connection instead
        // of reusing the closed handle it would otherwise find with containsKey.
        Devices.remove(address);
    }

    /**
     * Closes every handle and empties Devices. Iterator.remove is what allows entries to be
     * dropped during the walk without a ConcurrentModificationException from the HashMap.
     */
    public void close()
    {
        Iterator<Map.Entry<String, BluetoothGatt>> mapIterator = Devices.entrySet().iterator();
        while (mapIterator.hasNext())
        {
            BluetoothGatt value = mapIterator.next().getValue();
            close(value);
            mapIterator.remove();
        }
    }

    /**
     * Here binding begins
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        // Every bind gets the same LocalBinder instance.
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Disconnect all BLE
        // Stop itself
        stopSelf();
        // stopSelf only asks the system to stop the service. The connections are closed and
        // Devices is emptied right away by close(), before the superclass result is returned.
        close();
        return super.onUnbind(intent);
    }
    /**
     * Initializes BLE
     *
     * @return true if initialize success
     */
    public boolean initialize()
    {

        // Must return true before connect, requestMTU, disconnect, readCharacteristic or
        // readDescriptors do anything, because each of them tests mBluetoothAdapter first. A
        // second call keeps the existing manager and fetches the adapter again.
        if (mBluetoothManager == null)
        {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null)
            {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        // Obtains the Bluetooth adapter
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null)
        {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    /**
     * requestMtu exists only from API 21 on. The annotation silences the lint check but does not
     * guard older systems, so callers must check the version.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean requestMTU(BluetoothGatt gatt, int mtu)
    {
        if (mBluetoothAdapter == null || gatt == null)
        {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return false;
        }

        // True only means the request was queued. The size actually agreed arrives through
        // onMtuChanged, which the callback below does not override.
        return gatt.requestMtu(mtu);
    }

    /**
     * Handles connection to a remote device
     */
    public boolean connect(String address)
    {
        // In both branches true means that a connection attempt was started, not that the link is
        // up. ACTION_GATT_CONNECTED is broadcast from onConnectionStateChange once the link is up.
        if (mBluetoothAdapter == null || address == null)
        {
            Log.e(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        //
        // Device is already known
        //
        if (Devices.containsKey(address))
        {
            // A known address reuses its handle: BluetoothGatt.connect() reconnects it with the
            // callback it was created with, so no new entry or callback is made. The lookup below
            // only decides whether protocol is reset, and the result stays true either way.
            Logger.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
            BluetoothGatt gatt = Devices.get(address);
            if (gatt.connect())
            {

                BluetoothGattService service = null;
                BluetoothGattCharacteristic characteristic = null;
                if (gatt != null)
                {
                    UUID LinonPIProtocolWriteUUID = UUID.fromString(LinonPIProtocol.SERVICE_UUID);
                    UUID LinonPIProtocolWriteCharacteristicUUID = UUID.fromString(LinonPIProtocol.CHARACTERISTIC_UUID);
                    service = gatt.getService(LinonPIProtocolWriteUUID);
                    if (service != null)
                    {
                        characteristic = service.getCharacteristic(LinonPIProtocolWriteCharacteristicUUID);

                        // Initialize LinonPIProtocol
                        protocol = new LinonPIProtocol();
                    }

                }
                return true;
            }
            else
            {
                return false;
            }
        }
        //
        // Connect a new device
        //
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        // getRemoteDevice returns an object for any well-formed address and throws
        // IllegalArgumentException for a malformed one, so this branch covers only a null return.
        if (device == null)
        {
            Logger.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }


        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        BluetoothGatt gatt = device.connectGatt(this, false, getGattCallback());
        if (gatt == null)
        {
            Logger.w(TAG, "Could not create a connection.");
            return false;
        }
        // Stored at once, before the link is up. Writes aimed at this address in the meantime find
        // no service in writeCharacteristic and return false, and reads return "No Service".
        Devices.put(address, gatt);
        Logger.d(TAG, "Trying to create a new connection.");
        return true;
    }

    /**
     * Disconnect all BLEs from connection
     */
    public void disconnect()
    {
        // Only drops the links. The handles stay in Devices, so a later connect(address) reuses
        // them. A missing adapter or a null entry ends the whole loop, and devices after it stay
        // connected.
        for (HashMap.Entry<String, BluetoothGatt> entry : Devices.entrySet())
        {
            if (mBluetoothAdapter == null || entry.getValue() == null)
            {
                Log.e(TAG, "BluetoothAdapter not initialized");
                return;
            }
            Logger.i(TAG, "Disconnecting from : " + entry.getKey());
            entry.getValue().disconnect();
        }
    }

    public void disconnect(String address)
    {
        // Compares each gatt's own device address rather than the map key, and scans every entry.
        // The break ends the scan at the first null entry or when no adapter is set.
        for (HashMap.Entry<String, BluetoothGatt> entry : Devices.entrySet())
        {
            if (mBluetoothAdapter == null || entry.getValue() == null)
            {
                Log.e(TAG, "BluetoothAdapter not initialized");
                break;
            }
            if (entry.getValue().getDevice().getAddress().equals(address))
            {
                Logger.i(TAG, "Disconnecting from : " + entry.getKey());
                entry.getValue().disconnect();
            }
        }
    }

    /**
     * Issues a read with the one characteristic given on every connection. Each device's result
     * comes back separately through onCharacteristicRead, which also continues the notify chain
     * for that device.
     */
    public void readCharacteristic(final BluetoothGattCharacteristic characteristic)
    {
        // Read the characteristic on all devices
        for (HashMap.Entry<String, BluetoothGatt> entry : Devices.entrySet())
        {
            if (mBluetoothAdapter == null || entry.getValue() == null)
            {
                Log.e(TAG, "BluetoothAdapter not initialized");
                return;
            }
            entry.getValue().readCharacteristic(characteristic);
        }
    }

    /**
     * Same loop as readCharacteristic, for a single descriptor. The results arrive in
     * onDescriptorRead, which the callback below does not override.
     */
    public void readDescriptors(BluetoothGattDescriptor descriptor)
    {
        for (HashMap.Entry<String, BluetoothGatt> entry : Devices.entrySet())
        {
            if (mBluetoothAdapter == null || entry.getValue() == null)
            {
                Log.e(TAG, "BluetoothAdapter not initialized");
                return;
            }
            entry.getValue().readDescriptor(descriptor);
        }
    }

    /**
     * Puts value into the first descriptor of the LinonPIProtocol characteristic on each
     * connection that has both the service and the characteristic. A characteristic with no
     * descriptors makes get(0) throw. Every completed write reaches onDescriptorWrite, which
     * advances that device's step in mState and runs readData(gatt).
     */
    public void writeDescriptor(byte[] value)
    {
        // This will be sent to all devices

        UUID serviceUUID = UUID.fromString(LinonPIProtocol.SERVICE_UUID);
        UUID characteristicUUID = UUID.fromString(LinonPIProtocol.CHARACTERISTIC_UUID);

        for (HashMap.Entry<String, BluetoothGatt> entry : Devices.entrySet())
        {
            BluetoothGatt gatt = entry.getValue();
            BluetoothGattService linonService = gatt.getService(serviceUUID);
            if (linonService != null)
            {
                BluetoothGattCharacteristic characteristic = linonService.getCharacteristic(characteristicUUID);
                if (characteristic != null)
                {
                    List<BluetoothGattDescriptor> descriptorList = characteristic.getDescriptors();
                    BluetoothGattDescriptor descriptor = descriptorList.get(0);
                    descriptor.setValue(value);
                    gatt.writeDescriptor(descriptor);
                    Logger.i(TAG, "Descriptor write " + Arrays.toString(value));
                }
            }
        }
    }

    /**
     * Write characteristic on the given GATT connection
     */
    protected final boolean writeCharacteristic(BluetoothGatt gatt,
                                                UUID serviceUUID,
                                                UUID characteristicUUID, byte[] data)
    {
        // True only when the platform accepted the write for sending. The device's answer arrives
        // later in onCharacteristicWrite, which only logs it.
        boolean result = false;

        synchronized (mGattLock)
        {
            try
            {
                // Null check
                if (gatt != null)
                {
                    BluetoothGattService service = gatt
                            .getService(serviceUUID);
                    if (service == null)
                    {
                        Logger.d(TAG, "BluetoothGattService is null");
                        return false;
                    }
                    // A service can hold several characteristics with the same UUID. The loop
                    // keeps the last one flagged write or write-without-response, and falls back
                    // to getCharacteristic's pick when none is flagged.
                    BluetoothGattCharacteristic characteristic = service
                            .getCharacteristic(characteristicUUID);
                    List<BluetoothGattCharacteristic> characteristics = service
                            .getCharacteristics();

                    for (BluetoothGattCharacteristic c : characteristics)
                    {

                        if (c.getUuid().compareTo(characteristicUUID) == 0)
                        {
                            if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
                                    || (c.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0)
                                characteristic = c;
                        }
                    }

                    // Null check
                    if (characteristic == null)
                    {
                        Logger.d(TAG, "BluetoothGattCharacteristic is null");
                        return false;
                    }

                    // Check have permission writing to?
                    if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) == 0
                            && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) == 0)
                    {
                        Logger.d(TAG, gatt.toString() + "->" + characteristicUUID + " can not write !");
                        return false;
                    }
                    else
                    {
                        // Yes we have, then write it
                        characteristic.setValue(data);
                        result = gatt.writeCharacteristic(characteristic);
                    }

                }
                else
                {
                    Logger.d(TAG, "BluetoothGatt is null");
                    return false;
                }
            }
            catch (Exception e)
            {
                // Any exception raised while looking up or writing becomes false, so the
                // multi-device send loops go on to the next bed.
                Log.e(TAG, "writeCharacteristic mBluetoothGatt dead.");
                return false;
            }
        }
        return result;
    }

    /**
     * Write characteritic to a specific BLE
     */
    public boolean sendData(byte[] data, String address)
    {

        // Uses a fixed service and characteristic pair rather than the protocol constants. Only
        // the first connection whose device address equals address is written. Its single result
        // is returned, and false also comes back when nothing matches.
        if (data == null)
        {
            Logger.d(TAG, "Cant send 'null' in sendData");
            return false;
        }
        UUID SearchServiceUUID = UUID.fromString("0000f92a-0000-1000-8000-00805f9b34fb");
        UUID SearchCharacteristicUUID = UUID.fromString("0000a592-0000-1000-8000-00805f9b34fb");
        for (HashMap.Entry<String, BluetoothGatt> entry : Devices.entrySet())
        {
            BluetoothGatt gatt = entry.getValue();

            if (gatt.getDevice().getAddress().equals(address))
            {
                boolean result = writeCharacteristic(gatt, SearchServiceUUID, SearchCharacteristicUUID,
                        data);

                if (result)
                {
                    Logger.i(TAG, "Successfully wrote characteritic to : " + gatt.getDevice().getAddress()
                            + " , " + SearchServiceUUID.toString() + " , " + SearchCharacteristicUUID.toString() + " code -> " + bytesToHex(data));
                    return true;
                }
                else
                {
                    Log.e(TAG,
                            "Failed to write characteritic " + SearchCharacteristicUUID.toString()
                                    + " to " + gatt.getDevice().getAddress());
                    return false;
                }

            }
        }
        return false;
    }


    /**
     * Each connection is selected when beds contains a Bed built from its address, so selection
     * depends on Bed's equals. A selected device that lacks the service, characteristic or
     * descriptor throws NullPointerException. Every descriptor write issued here also advances
     * that device's read chain in onDescriptorWrite.
     */
    public void setNotifyWriteSensor(List<Bed> beds, String serviceUuid, String characteristicUuid)
    {


        for (HashMap.Entry<String, BluetoothGatt> entry : Devices.entrySet())
        {
            BluetoothGatt gatt = entry.getValue();
            if (beds.contains(new Bed(gatt.getDevice().getAddress())))
            {
                BluetoothGattCharacteristic characteristic = gatt.getService(UUID.fromString(serviceUuid)).getCharacteristic(UUID.fromString(characteristicUuid));
                gatt.setCharacteristicNotification(characteristic, true);
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
        }
    }

    /**
     * Picks the command layout from the advertised device name: a name containing "JMC" gets
     * OldService, anything else NewService, a name not known yet (null) too.
     */
    private BedService getService(String name)
    {

        if (name != null && name.contains("JMC"))
            return new OldService();
        return new NewService();

    }

    /**
     * Each selected bed gets its own command bytes, built by the service that getService picks
     * from the bed's advertised name, so beds with different names can be driven in one call.
     * result is true when at least one write was accepted. A bed whose service gives a null UUID
     * for command is skipped without a log.
     */
    public boolean sendData(BedProtocol protocol, BluetoothCommand command, Object[] parameters, List<Bed> ListBeds)
    {

        boolean result = false;
        BedService bedService;
        for (HashMap.Entry<String, BluetoothGatt> entry : Devices.entrySet())
        {
            BluetoothGatt gatt = entry.getValue();
            Bed bed = new Bed(gatt.getDevice().getAddress());

            if (ListBeds.contains(bed))
            {
                bedService = getService(gatt.getDevice().getName());
                UUID SearchServiceUUID = bedService.getUuidService(command);
                UUID SearchCharacteristicUUID = bedService.getUuidCharacteristic(command);

                if (SearchCharacteristicUUID != null && SearchServiceUUID != null)
                {
                    // The bytes are built per bed and not once for the whole call, because
                    // getCommand depends on the bedService chosen for this device.
                    byte[] data = bedService.getCommand(protocol, parameters, command);

                    if (writeCharacteristic(gatt, SearchServiceUUID, SearchCharacteristicUUID,
                            data))
                    {
                        Logger.i(TAG, "Successfully wrote characteritic to : " + gatt.getDevice().getAddress() + "code -> " + bytesToHex(data));
                        result = true;
                    }
                    else
                    {
                        Log.e(TAG,
                                "Failed to write characteritic " + SearchCharacteristicUUID.toString() + "  to " + gatt.getDevice().getAddress());
                    }
                }
            }
        }
        return result;
    }

    /**
     * Write characteristic to a enabled map of devices
     */
    public void sendData(byte[] data, List<Bed> ListBeds, String serviceUuid, String characteristicUuid)
    {

        // The outcome for each bed is only logged, and nothing is returned. UUID.fromString throws
        // IllegalArgumentException for a malformed string before any write is tried.
        if (data == null)
        {
            Logger.d(TAG, "Cant send 'null' in sendData");
            return;
        }
        UUID SearchServiceUUID = UUID.fromString(serviceUuid);
        UUID SearchCharacteristicUUID = UUID.fromString(characteristicUuid);
        for (HashMap.Entry<String, BluetoothGatt> entry : Devices.entrySet())
        {
            BluetoothGatt gatt = entry.getValue();

            if (ListBeds.contains(new Bed(gatt.getDevice().getAddress())))
            {
                boolean result = writeCharacteristic(gatt, SearchServiceUUID, SearchCharacteristicUUID,
                        data);

                if (result)
                {
                    Logger.i(TAG, "Successfully wrote characteritic to : " + gatt.getDevice().getAddress() + "code -> " + bytesToHex(data));
                }
                else
                {
                    Log.e(TAG,
                            "Failed to write characteritic " + SearchCharacteristicUUID.toString() + "  to " + gatt.getDevice().getAddress());
                }
            }
        }
    }

    /**
     * Same single-device rule as sendData(byte[], String): the first connection whose address
     * matches is the only one written. Here the caller gives the UUIDs as strings.
     */
    public boolean sendData(byte[] data, String address, String serviceUuid, String characteristicUuid)
    {

        if (data == null)
        {
            Logger.d(TAG, "Cant send 'null' in sendData");
            return false;
        }
        UUID SearchServiceUUID = UUID.fromString(serviceUuid);
        UUID SearchCharacteristicUUID = UUID.fromString(characteristicUuid);
        for (HashMap.Entry<String, BluetoothGatt> entry : Devices.entrySet())
        {
            BluetoothGatt gatt = entry.getValue();

            if (gatt.getDevice().getAddress().equals(address))
            {
                boolean result = writeCharacteristic(gatt, SearchServiceUUID, SearchCharacteristicUUID,
                        data);

                if (result)
                {
                    Logger.i(TAG, "Successfully wrote characteritic to : " + gatt.getDevice().getAddress() + " code -> " + bytesToHex(data));
                    return true;
                }
                else
                {
                    Log.e(TAG,
                            "Failed to write characteritic " + SearchCharacteristicUUID.toString() + "  to " + gatt.getDevice().getAddress());
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Write characteristic to a enabled map of devices
     */
    public void sendData(byte[] data, List<Bed> ListBeds)
    {

        // Like the list overload above, but always writes the LinonPIProtocol service and
        // characteristic.
        if (data == null)
        {
            Logger.d(TAG, "Cant send 'null' in sendData");
            return;
        }
        UUID SearchServiceUUID = UUID.fromString(LinonPIProtocol.SERVICE_UUID);
        UUID SearchCharacteristicUUID = UUID.fromString(LinonPIProtocol.CHARACTERISTIC_UUID);
        for (HashMap.Entry<String, BluetoothGatt> entry : Devices.entrySet())
        {
            BluetoothGatt gatt = entry.getValue();

            if (ListBeds.contains(new Bed(gatt.getDevice().getAddress())))
            {
                boolean result = writeCharacteristic(gatt, SearchServiceUUID, SearchCharacteristicUUID,
                        data);

                if (result)
                {
                    Logger.i(TAG, "Successfully wrote characteritic to : " + gatt.getDevice().getAddress() + "code -> " + bytesToHex(data));
                }
                else
                {
                    Log.e(TAG,
                            "Failed to write characteritic " + SearchCharacteristicUUID.toString() + "  to " + gatt.getDevice().getAddress());
                }
            }
        }
    }

    /**
     * Read characteristics from the BLE with the given address
     */
    public void readData(String address)
    {
        // Runs one chain step for this device now, at whatever step mState holds, so a chain
        // already under way is joined where it is. The logged value is "true" or "false" for
        // whether a read was queued, not data; data arrives via ACTION_DATA_AVAILABLE.
        for (HashMap.Entry<String, BluetoothGatt> entry : Devices.entrySet())
        {
            BluetoothGatt gatt = entry.getValue();
            if (gatt.getDevice().getAddress().equals(address))
            {
                String value = readData(gatt);
                Logger.i(TAG, "Read from :" + gatt.getDevice().getAddress() + " = " + value);
                return;
            }
        }
    }

    public void readData(String address, UUID serviceUUID, UUID characteristicUUID)
    {
        for (HashMap.Entry<String, BluetoothGatt> entry : Devices.entrySet())
        {
            BluetoothGatt gatt = entry.getValue();
            if (gatt.getDevice().getAddress().equals(address))
            {
                String value = readData(gatt, serviceUUID, characteristicUUID);
                Logger.i(TAG, "Read from :" + gatt.getDevice().getAddress() + " = " + value);
                return;
            }
        }
    }

    /**
     * Returns "ERROR" for a null gatt, and "No Service" when either the service or the
     * characteristic is missing. Otherwise it returns "true" or "false" for whether the read was
     * queued.
     */
    public String readData(BluetoothGatt gatt, UUID serviceUUID, UUID characteristicUUID)
    {
        boolean result;

        if (gatt == null)
        {
            return "ERROR";
        }
        BluetoothGattService service = gatt.getService(serviceUUID);
        if (service != null)
        {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);
            if (characteristic != null)
            {
                result = gatt.readCharacteristic(characteristic);
                return result + "";
            }

        }
        return "No Service";
    }

    /**
     * One step of the read/notify chain, selected by the device's step in mState. onDescriptorWrite
     * bumps that step and calls this again, and each completed read enables notifications on what
     * it read. That descriptor write leads back here.
     */
    public String readData(BluetoothGatt gatt)
    {
        UUID[] serviceIds;
        UUID[] characteristicsIds;
        boolean result = false;
        if (gatt == null)
        {
            return "ERROR";
        }
        Integer step = mState.get(gatt.getDevice().getAddress());
        switch (step == null ? 0 : step)
        {
            case 0:

                // Each step lists two candidates in order: a step-specific service first, then the
                // OldService pair. A bed without the first service still gets a read of
                // OldService's characteristic.
                serviceIds = new UUID[]{UUID.fromString("0000abcb-0000-1000-8000-00805f9b34fb"), UUID.fromString(OldService.SERVICE_UUID)};
                characteristicsIds = new UUID[]{UUID.fromString("0000143d-0000-1000-8000-00805f9b34fb"), UUID.fromString(OldService.CHARACTERISTIC_UUID)};

                break;
            case 1:

                // Same characteristic UUID as step 0 under a different service, with the same
                // OldService fallback. A bed that has neither step-specific service reads the
                // OldService characteristic at both steps.
                serviceIds = new UUID[]{UUID.fromString("0000c258-0000-1000-8000-00805f9b34fb"), UUID.fromString(OldService.SERVICE_UUID)};
                characteristicsIds = new UUID[]{UUID.fromString("0000143d-0000-1000-8000-00805f9b34fb"), UUID.fromString(OldService.CHARACTERISTIC_UUID)};
                break;
            // Resetting to step 0 without issuing a read is what stops the chain; no further
            // descriptor write follows.
            default:
                mState.remove(gatt.getDevice().getAddress());
                return "";
        }
        // The first of the step's characteristics that the bed has is read: a link takes one
        // operation at a time, and the read's completion leads to the next step. result is false
        // when neither service was found.
        for (int i = 0; i < serviceIds.length; i++)
        {
            BluetoothGattService service = gatt.getService(serviceIds[i]);
            if (service != null)
            {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicsIds[i]);
                if (characteristic != null)
                {
                    result = gatt.readCharacteristic(characteristic);
                    break;
                }

            }
        }
        return result + "";
    }

    /**
     * Null for a null gatt. Otherwise it returns the services found by the last discovery on that
     * connection.
     */
    public List<BluetoothGattService> getSupportedGattServices(BluetoothGatt gatt)
    {
        if (gatt == null)
            return null;

        return gatt.getServices();
    }

    /**
     * Here starts all the callbacks
     */
    private final BluetoothGattCallback getGattCallback()
    {
        // A new callback is made for each connectGatt; all of them share Devices, and mState keeps
        // a step per device.
        return new BluetoothGattCallback()
        {


            // status is not checked, so only newState decides what happens. Other states, such as
            // connecting, are ignored.
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                                int newState)
            {

                String intentAction;

                if (newState == BluetoothProfile.STATE_CONNECTED)
                {
                    intentAction = ACTION_GATT_CONNECTED;
                    broadcastUpdate(intentAction, gatt.getDevice().getAddress());
                    Logger.i(TAG, "Connected to GATT server.");

                    try
                    {
                        // Pauses the callback thread for 100 ms between the connected broadcast
                        // and discoverServices. An exception only cuts the pause short, and
                        // discovery is still started.
                        Thread.sleep(100);
                    }
                    catch (Exception e)
                    {
                        Logger.e(TAG, "Could not sleep in Callback");
                    }

                    // discoverServices is called inside this log call, so removing the log line
                    // would stop discovery and everything the discovery callback starts.
                    Logger.i(TAG, "Attempting to start service discovery:" +
                            gatt.discoverServices());


                }
                else if (newState == BluetoothProfile.STATE_DISCONNECTED)
                {
                    // The handle stays in Devices and is not closed. A later connect(address)
                    // reconnects it, and only the close overloads release it.
                    intentAction = ACTION_GATT_DISCONNECTED;
                    Logger.i(TAG, "Disconnected from GATT server." + gatt.getDevice().getAddress());
                    broadcastUpdate(intentAction, gatt.getDevice().getAddress());
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status)
            {
                Logger.i(TAG, "******************** ON SERVICES DISCOVERED ************************");
                // A failed discovery is only logged: no broadcast, no notifications and no read
                // chain for this device.
                if (status == BluetoothGatt.GATT_SUCCESS)
                {
                    broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, gatt.getDevice().getAddress());
                    // Discovery always tries to enable notifications on the OldService
                    // characteristic. setCharacteristicNotification returns false if the device
                    // lacks that service or characteristic, and throws if it lacks its descriptor.
                    UUID SearchServiceUUID = UUID.fromString(OldService.SERVICE_UUID);
                    UUID SearchCharacteristicUUID = UUID.fromString(OldService.CHARACTERISTIC_UUID);

                    // The descriptor write queued here completes in onDescriptorWrite, which
                    // starts this device's read chain at step 1.
                    if (setCharacteristicNotification(gatt.getDevice(), SearchServiceUUID, SearchCharacteristicUUID, true))
                    {
                        Logger.i(TAG, "Notify is set!");
                        broadcastUpdate(ACTION_NOTIFY_SET, gatt.getDevice().getAddress());
                    }
                    else
                    {
                        Logger.i(TAG, "Notify not set");
                    }
                }
                else
                {
                    Logger.w(TAG, "onServicesDiscovered received: " + status);
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt,
                                             BluetoothGattCharacteristic characteristic,
                                             int status)
            {
                if (status == BluetoothGatt.GATT_SUCCESS)
                {
                    Logger.i(TAG, "success to read characteristics from: "+gatt.getDevice().getAddress() + " :: " + gatt.getDevice().getName() + " :: " + characteristic.getService().getUuid() + " :: " + characteristic.getUuid() + " :: " + characteristic.getStringValue(0) + " :: " + printBytes(characteristic.getValue()));

                    // A read from the 0000180a service is only labelled in the log, and no
                    // descriptor write follows, so the chain stops there. Any other read enables
                    // notifications on the characteristic just read, and that write keeps the
                    // chain going.
                    if (characteristic.getService().getUuid().equals(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb")))
                    {
                        if (characteristic.getUuid().equals(UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb")))
                        {
                            Logger.e(TAG, "DEVICE FIRMWARE VERSION");
                        }
                        else if (characteristic.getUuid().equals(UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb")))
                        {
                            Logger.e(TAG, "DEVICE SOFTWARE VERSION");
                        }
                        else if (characteristic.getUuid().equals(UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb")))
                        {
                            Logger.e(TAG, "DEVICE HARDWARE VERSION");
                        }
                        else if (characteristic.getUuid().equals(UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb")))
                        {
                            Logger.e(TAG, "DEVICE NAME");
                        }
                        else if (characteristic.getUuid().equals(UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb")))
                        {
                            Logger.e(TAG, "DEVICE NUMBER");
                        }
                        else if (characteristic.getUuid().equals(UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb")))
                        {
                            Logger.e(TAG, "DEVICE SERIAL NUMBER");
                        }
                        else
                        {
                            Logger.e(TAG, "WRONG CHARACTERISTIC FOR DEVICE SERVICE");
                        }
                    }
                    else
                    {
                        setNotifyNextSensor(gatt, characteristic.getService().getUuid(), characteristic.getUuid());
                    }
                    // Sent for both branches above, with the value and UUIDs when the value is
                    // non-empty.
                    broadcastUpdate(ACTION_DATA_AVAILABLE, gatt.getDevice().getAddress(), characteristic);
                }
                else
                {
                    // A failed read broadcasts nothing and queues no descriptor write, so this
                    // device's step in mState stays where it is until another descriptor write
                    // completes.
                    Logger.i(TAG, "failed to read characteristics");
                }
            }

            private void setNotifyNextSensor(BluetoothGatt gatt, UUID service, UUID characteristicUuid)
            {
                // Writes ENABLE_NOTIFICATION_VALUE into the remote descriptor of the
                // characteristic just read. A missing service, characteristic or descriptor throws
                // NullPointerException on the callback thread.
                BluetoothGattDescriptor descriptor = gatt.getService(service).getCharacteristic(characteristicUuid).getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));

                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                          int status)
            {
                super.onDescriptorWrite(gatt, descriptor, status);

                // Runs after every descriptor write on this device, whatever its status and
                // whoever queued it. Example: after discovery mState has no entry, so advance
                // stores 1 and readData reads a step-1 characteristic. The read enables
                // notifications, this fires again and stores 2, and readData's default case
                // removes the entry, which ends the chain.
                advance(gatt);
                readData(gatt);

            }

            private void advance(BluetoothGatt gatt)
            {
                // No entry counts as step 0, so the first advance stores 1 and each later one adds
                // 1.
                Integer step = mState.get(gatt.getDevice().getAddress());
                mState.put(gatt.getDevice().getAddress(), step == null ? 1 : step + 1);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt,
                                                BluetoothGattCharacteristic characteristic)
            {
                // Notifications use the same action and extras as read results, so a receiver
                // cannot tell the two apart from the intent.
                broadcastUpdate(ACTION_DATA_AVAILABLE, gatt.getDevice().getAddress(), characteristic);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt,
                                              BluetoothGattCharacteristic characteristic, int status)
            {
                // The outcome of each write is only logged, by status. Nothing is broadcast, and
                // the sendData call that queued the write has already returned.
                System.out.println("onCharacteristicWrite status : " + status);
                if (status == BluetoothGatt.GATT_SUCCESS)
                {
                    Logger.d(TAG, "successful characteristic write " + characteristic.getService().getUuid() + " , " + characteristic.getUuid() + " :: " + characteristic.getStringValue(0) + " :: " + printBytes(characteristic.getValue()));
                }
                else if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION)
                {
                    if (gatt.getDevice().getBondState() == BluetoothDevice.BOND_NONE)
                    {
                        Log.e(TAG, "no bounded device found");
                    }
                    else
                    {
                        Log.e(TAG, "GATT INSUFFICIENT AUTHENTICATION");
                    }
                }
                else if (status == BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED)
                {
                    Log.e(TAG, "GATT_REQUEST_NOT_SUPPORTED");
                }
                else if (status == BluetoothGatt.GATT_INVALID_OFFSET)
                {
                    Log.e(TAG, "GATT_INVALID_OFFSET");
                }
                else if (status == BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION)
                {
                    Log.e(TAG, "GATT_INSUFFICIENT_ENCRYPTION");
                }
                else if (status == BluetoothGatt.GATT_READ_NOT_PERMITTED)
                {
                    Log.e(TAG, "GATT_READ_NOT_PERMITTED");
                }
                else if (status == 1)
                {
                    Log.e(TAG, "GATT_INVALID_HANDLE");
                }
                else if (status == BluetoothGatt.GATT_WRITE_NOT_PERMITTED)
                {
                    Log.e(TAG, "no write permission");
                }
                else if (status == BluetoothGatt.GATT_CONNECTION_CONGESTED)
                {
                    Log.e(TAG, "problem with remote device");
                }
                else if (status == BluetoothGatt.GATT_FAILURE)
                {
                    Log.e(TAG, "GATT failure");
                }
                else if (status == BluetoothGatt.GATT_INVALID_OFFSET)
                {
                    Log.e(TAG, "GATT");
                }
                else
                {
                    Log.e(TAG, "unknown error in write characteristic" + characteristic.getUuid().toString());
                }
            }

        };
    }

    /**
     * Prints each byte as a signed decimal followed by ", ". For example, bytes 0x01 and 0xFF give
     * "{1, -1, }". A null array throws.
     */
    private String printBytes(byte value[])
    {
        String out = "{";
        for (int i = 0; i < value.length; i++)
        {
            out += value[i] + ", ";
        }
        return out + "}";
    }

    /**
     * Writing of descriptor for event notification (is enabling))
     */
    public boolean setCharacteristicNotification(BluetoothDevice device, UUID serviceUUID, UUID characteristicUUID,
                                                 boolean enable)
    {
        // device must already have an entry in Devices with discovered services. A bed without
        // the service or characteristic gets false; a missing gatt or descriptor throws.
        Logger.d(TAG, "setCharacteristicNotification(device=" + device.getName()
                + device.getAddress() + ", UUID=" + characteristicUUID + ", enable=" + enable + " )");
        BluetoothGatt gatt = Devices.get(device.getAddress());
        BluetoothGattService service = gatt.getService(serviceUUID);
        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(characteristicUUID);
        if (characteristic == null)
        {
            return false;
        }
        gatt.setCharacteristicNotification(characteristic, enable);
        // Enabling writes ENABLE_NOTIFICATION_VALUE and disabling writes two zero bytes. The
        // boolean returned only says whether the descriptor write was queued, and its completion
        // also advances the read chain in onDescriptorWrite.
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID
                .fromString(LinonPIProtocol.DESCRIPTOR_UUID));
        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : new byte[]{0x00, 0x00});

        return gatt.writeDescriptor(descriptor);
    }

    private void broadcastUpdate(final String action, String deviceAddress)
    {
        // These intents carry only the action and the ADDRESS extra.
        Intent intent = new Intent(action);
        intent.putExtra(ADDRESS, deviceAddress);
        sendBroadcast(intent);
    }

    private void broadcastUpdate(final String action, String deviceAddress,
                                 final BluetoothGattCharacteristic characteristic)
    {
        final Intent intent = new Intent(action);
        final String service_UUID = characteristic.getService().getUuid().toString();
        final String characteristic_UUID = characteristic.getUuid().toString();
        final byte[] data = characteristic.getValue();

        // A null or empty value still sends the intent, but with no extras at all, not even
        // ADDRESS, so receivers must handle a missing address.
        if (data != null && data.length > 0)
        {
            intent.putExtra(ADDRESS, deviceAddress);
            intent.putExtra(EXTRA_DATA, data);
            intent.putExtra(SERVICE_UUID, service_UUID);
            intent.putExtra(CHARACTERISTIC_UUID, characteristic_UUID);
            // getStringValue decodes the value bytes as a string from POSITION, so this extra is
            // the payload as text.
            intent.putExtra(CHARACTERISTIC_NAME, characteristic.getStringValue(POSITION));

        }
        sendBroadcast(intent);
    }

    /*
     * Properties of characteristic
     */
    public static List<String> getProperties(int p)
    {
        // Property
        List<String> properties = new ArrayList<String>();
        // Each set bit adds one name, in this fixed order whatever the bit positions are. For
        // example, p = PROPERTY_READ | PROPERTY_NOTIFY gives [NOTIFY, READ]. Bits not tested here
        // are ignored, and p = 0 gives an empty list.
        if ((p & BluetoothGattCharacteristic.PROPERTY_BROADCAST) == BluetoothGattCharacteristic.PROPERTY_BROADCAST)
            properties.add("BROADCAST");
        if ((p & BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS) == BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS)
            properties.add("EXTENDED_PROPS");
        if ((p & BluetoothGattCharacteristic.PROPERTY_INDICATE) == BluetoothGattCharacteristic.PROPERTY_INDICATE)
            properties.add("INDICATE");
        if ((p & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == BluetoothGattCharacteristic.PROPERTY_NOTIFY)
            properties.add("NOTIFY");
        if ((p & BluetoothGattCharacteristic.PROPERTY_READ) == BluetoothGattCharacteristic.PROPERTY_READ)
            properties.add("READ");
        if ((p & BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE) == BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE)
            properties.add("SIGNED_WRITE");
        if ((p & BluetoothGattCharacteristic.PROPERTY_WRITE) == BluetoothGattCharacteristic.PROPERTY_WRITE)
            properties.add("WRITE");
        if ((p & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) == BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)
            properties.add("WRITE_NO_RESPONSE");
        return properties;
    }



    /*
     * converts bytes into a hex string
     */
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Two upper-case digits per byte, with no separators. Masking with 0xFF maps negative bytes
     * into 0..255, so -1 becomes 255, which gives "FF". Example: {0x0A, -1} gives "0AFF". An empty
     * array gives "", and null throws.
     */
    public static String bytesToHex(byte[] bytes)
    {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++)
        {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /*
     * converts a hex string into bytes
     */
    public static byte[] hexStringToByteArray(String s)
    {
        // Pairs of hex digits become one byte each, high digit shifted left by 4. Example: "0AFF"
        // has length 4, so the bytes are 0*16+10 = 10, then 15*16+15 = 255, cast to -1. An odd
        // length makes charAt(i + 1) throw StringIndexOutOfBoundsException. A non-hex character
        // counts as -1 from Character.digit and raises no error.
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2)
        {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /*
     * converts mac adress into a string
     */
    public static String macStringToHexString(String s)
    {
        // Removes every colon, so "AA:BB:CC" becomes "AABBCC". replaceAll takes a regular
        // expression, but ':' has no special meaning in one.
        s = s.replaceAll(":", "");
        return s;
    }

    /*
     * converts string in MAC adress
     */
    public static String hexStringToMacString(String s)
    {
        // Puts a colon after each pair except the last. "AABBCC" has length 6, so the loop runs
        // for i = 0 and 2 and builds "AA:BB:", and the last two characters add "CC" to give
        // "AA:BB:CC". With fewer than two characters, the final substring throws.
        String text = "";
        int textLength = s.length() - 2;
        for (int i = 0; i < textLength; i += 2)
        {
            text = text + s.substring(i, i + 2) + ":";
        }
        text = text + s.substring(s.length() - 2, s.length());
        return text;
    }

    /**
     * Returns the live map, not a copy, so a caller's changes alter what every send, read and
     * close loop in this service sees.
     */
    public HashMap<String, BluetoothGatt> getDevices()
    {
        return Devices;
    }

}
