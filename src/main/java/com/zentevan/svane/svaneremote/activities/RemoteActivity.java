/*
 * Runs a bed remote screen: a pager of control pages, a central button whose action depends on the
 * current page, and a link to the bound BedBleService, through which up to MAX_CONNECTED_BEDS beds
 * are connected and written to. Fragments call in through the OnFragmentInteractionListener and
 * bed-select methods. The service answers with broadcasts that mGattUpdateReceiver turns into
 * changes of ConnectedDevices, the shared connected flag, stored head and feet readings, and
 * firmware checks. A firmware revision below CURRENT_FIRMWARE_VERSION queues the bed in
 * devicesToUpdate; once the user agrees, the bed gets the bootload command and the Nordic DFU
 * service flashes an asset zip to the bed's address plus one, with progress arriving through
 * mDfuUpdateReceiver. onResume binds the service, registers both receivers, reloads preferences
 * and starts a scan that reconnects beds remembered from earlier sessions; onPause undoes these
 * steps and saves preferences before it forgets the connected beds.
 */
package com.zentevan.svane.svaneremote.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zentevan.svane.svaneremote.R;
import com.zentevan.svane.svaneremote.dfu.DfuService;
import com.zentevan.svane.svaneremote.enums.BluetoothCommand;
import com.zentevan.svane.svaneremote.fragments.Alarm_fragment;
import com.zentevan.svane.svaneremote.fragments.BaseFragment;
import com.zentevan.svane.svaneremote.fragments.BedSelectFragment;
import com.zentevan.svane.svaneremote.fragments.Memory_fragment;
import com.zentevan.svane.svaneremote.helpers.BedPositionMemory;
import com.zentevan.svane.svaneremote.helpers.CustomViewPager;
import com.zentevan.svane.svaneremote.helpers.Logger;
import com.zentevan.svane.svaneremote.helpers.OnFragmentInteractionListener;
import com.zentevan.svane.svaneremote.helpers.PagerAdapter;
import com.zentevan.svane.svaneremote.objects.Bed;
import com.zentevan.svane.svaneremote.okin_app.RemoteLegacyActivity;
import com.zentevan.svane.svaneremote.protocol.BedProtocol;
import com.zentevan.svane.svaneremote.protocol.LinonPIProtocol;
import com.zentevan.svane.svaneremote.receivers.AlarmReceiver;
import com.zentevan.svane.svaneremote.services.BedBleService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;
import no.nordicsemi.android.error.GattError;

/**
 * Acts as the listener for the pager's fragments, for the bed-select page and for the menu buttons
 * wired in onCreate. The receivers, the scan callback and the service connection are fields, so
 * the same objects can be registered and later unregistered.
 */
public class RemoteActivity extends FragmentActivity implements OnFragmentInteractionListener, BedSelectFragment.BedSelectedEvent, View.OnClickListener {

    // Bluetooth
    static final int REQUEST_ENABLE_BT = 1;
    static final String TAG = RemoteActivity.class.getSimpleName();
    /**
     * Scan length in milliseconds: scanLeDevice posts a stop 10000 ms, that is 10 s, after each
     * start.
     */
    private static final long SCAN_PERIOD = 10000;
    /**
     * deviceSelected and both startup scan callbacks refuse a new connection once ConnectedDevices
     * holds this many beds.
     */
    public static final int MAX_CONNECTED_BEDS = 2;
    // Alarm
    public static AlarmManager alarmManager;
    /**
     * Request code that onActivityResult matches for a result carrying the chosen alarm sound;
     * REQUEST_ENABLE_BT plays the same part for the Bluetooth prompt.
     */
    public static final int REQUEST_ALARM = 3;
    /**
     * Extra key whose int value onActivityResult stores in selected_alarm.
     */
    public static final String ALARM = "SELECTED_ALARM";
    /**
     * Extra key under which setAlarm puts the wake-up string resource id.
     */
    public static final String ALARM_MESSAGE = "alarm_message";
    // Versions
    public static String VERSION_LINON_PI = "LINON_PI";
    /**
     * Stored under pref_version; when onResume reads this value back, it hands over to
     * RemoteLegacyActivity.
     */
    public static String VERSION_OKIN = "OKIN";
    /**
     * True between a scan start and its stop; scanLeDevice ignores a start request while it is
     * set, so a second start during a scan starts nothing.
     */
    boolean mScanning = false;
    //Viewpager, for the different "activated buttons"
    public CustomViewPager viewPager;
    // Pages of the view pager
    public static final int FRAGMENT_SINGLE = 0;
    /**
     * Pager positions; SwitchFragment, onClick, updateSvaneButton and showExtendedHelpClick branch
     * on these values.
     */
    public static final int FRAGMENT_MEMORY = 1;
    public static final int FRAGMENT_BED_SELECT = 2;
    public static final int FRAGMENT_ALARM = 3;
    // Memory slots
    public static final int MEMORY_NONE = -1;
    /**
     * Slot indices into MemoryPositions, and the values memorySelected stores in
     * selected_save_slot; MEMORY_NONE equals the -1 used there for no slot.
     */
    public static final int MEMORY_MEM1 = 0;
    public static final int MEMORY_MEM2 = 1;
    public static final int POSITION = 0;
    /**
     * Fallback contents of the two MemoryPositions slots, written by loadPreferences whenever the
     * stored list does not hold exactly two entries.
     */
    public static final byte[] DEFAULT_READ_MEMORY = {-127, 56, -127, 19};
    public static final byte[] DEFAULT_TV_MEMORY = {-126, 115, -126, 4};
    /**
     * Cleared by convertFirmwareNameToValue when a name has nothing after its first three
     * characters; set again at the start of each checkVersion.
     */
    public boolean IS_APP_FIRMWARE_VERSION_RC = true;
    /**
     * Reloaded on each resume and defaults to VERSION_LINON_PI; VERSION_OKIN makes onResume switch
     * activities.
     */
    public String version;
    /**
     * Raw resource id of the alarm sound; it is R.raw.old_alarm until a result with ALARM replaces
     * it, and it is saved with the other preferences.
     */
    public int selected_alarm;
    /**
     * Maps a bed address to the name the user gave it; showSaveDialog keeps each name on at most
     * one address, and the map is serialized to a private file.
     */
    public HashMap<String, String> KnownDevices = new HashMap<>();
    /**
     * Beds currently connected. Lookups wrap an address in a new Bed, so contains, indexOf and
     * remove depend on Bed.equals matching beds by that address; when indexOf returns -1, the get
     * that follows it throws.
     */
    public List<Bed> ConnectedDevices = new ArrayList<>();
    /**
     * Addresses to reconnect when a startup scan sees them; savePreferences adds the connected
     * beds, and a user disconnect removes one.
     */
    public List<String> LastConnectedDevices = new ArrayList<>();
    /**
     * Addresses the user asked to disconnect. The next disconnect broadcast for such an address
     * removes it from here and from LastConnectedDevices, so the bed is not reconnected
     * automatically.
     */
    List<String> UserDisconnect = new ArrayList<>();
    /**
     * Two go-to-position payloads, slot MEMORY_MEM1 then MEMORY_MEM2, replayed by
     * sendCommand(int); a saved slot holds null when no qualifying bed had a position.
     */
    public List<byte[]> MemoryPositions = new ArrayList<>();
    /**
     * Toggled by the help button; pages receive it through showHelp and through the adapter.
     */
    public boolean helpMode = false;
    /**
     * One flag for all beds: any connect broadcast sets it, and it is cleared only when the last
     * bed disconnects. isDeviceBonded reports it, and every central-button action except the
     * bed-select rescan requires it.
     */
    public boolean connected = false;
    // Initial motor mode
    public int currentMode = BedProtocol.MODE_SINGLE;
    /**
     * Saved on pause and reloaded on resume; setAlarm sets it and cancelAlarm clears it.
     */
    public boolean alarm_on = false;
    /*
    When updating the firmware, these constants need to be updated
    together with the ZIP file which has the new firmware for the embedded device
    */
    public static final String CURRENT_FIRMWARE_VERSION = "1.0RC18";
    /**
     * Asset name of the zip flashed after checkVersion queues a bed; getBootloaderFile copies it
     * into the cache directory under the same name.
     */
    public static final String BOOTLOAD_FILE_NEW = "LinOnPro1_0RC18.zip";
    /**
     * Zips for hardware 16.0 and 16.1; handleCommand names them when a software version reply
     * shows outdated software.
     */
    public static final String BOOTLOAD_FILE_HW_16_0 = "LinONPI_rev16_5.zip";
    public static final String BOOTLOAD_FILE_HW_16_1 = "LinONPI_rev16_11.zip";
    /**
     * Revision numbers compared with bytes of the software version reply. All of them are below
     * 128, so comparing a signed byte with them gives the plain numeric result.
     */
    public static final int HW_MAIN_REW_16 = 16;
    public static final int HW_SUB_REW_0 = 0;
    public static final int HW_SUB_REW_1 = 1;
    /**
     * Expected software main revision on both hardware revisions; the expected sub revision
     * differs: 5 on 16.0 and 11 on 16.1.
     */
    public static final int CURRENT_SW_MAIN_REW = 16;
    public static final int CURRENT_SW_SUB_REW_16_0 = 5;
    public static final int CURRENT_SW_SUB_REW_16_1 = 11;
    // Communication
    // --------LINON_PI--------
    public BedProtocol protocol = new LinonPIProtocol();

    /**
     * -1 means no memory slot is chosen. memorySelected sets it, and SwitchFragment resets it on
     * each page change, so leaving the memory page drops a pending save.
     */
    public int selected_save_slot = -1;
    public HashMap<String, byte[]> bed = new HashMap<>();
    /**
     * Head and feet readings captured when slot MEMORY_MEM1 or MEMORY_MEM2 was saved;
     * sendCommand(int) writes them back. Both stay null until the first save in this activity
     * instance.
     */
    public BedPositionMemory bedPositionMemoryRead;
    public BedPositionMemory bedPositionMemoryTV;
    /**
     * Latest readings, keyed "HEAD" and "FEET", filled by data broadcasts from two characteristics
     * named in mGattUpdateReceiver. It is never cleared, so a save copies whatever arrived last.
     */
    HashMap<String, byte[]> positionsSaveAfterRead = new HashMap<>();
    HashMap<String, byte[]> bothSensorsPositionsFromBedService;
    /**
     * handleCommand(int, ...) reads its first four entries as a bed position.
     */
    ArrayList<Byte> bothSensorsValues = new ArrayList<>();
    public HashMap<Integer, HashMap<String, byte[]>> positionsSavedToMemory = new HashMap<>();
    /**
     * Addresses that need a firmware update. showBootloadDialog adds them and refreshes the bed
     * list; runDFUMode and a user disconnect in deviceSelected remove them.
     */
    public List<String> devicesToUpdate = new ArrayList<>();
    // Attributes
    BluetoothAdapter mBluetoothAdapter;
    /**
     * Null until Bluetooth is on: fetched in onResume when the adapter is enabled, or in
     * onActivityResult after the user turns Bluetooth on.
     */
    BluetoothLeScanner mBluetoothScanner;
    /**
     * Main-thread handler created in onCreate; it runs the scan stop and the delayed writes and
     * reads.
     */
    Handler mHandler;
    /**
     * Loaded once from assets in onCreate and handed to pages through getClockFont.
     */
    Typeface clockFont;
    PendingIntent pendingIntent;
    ProgressDialog progressDialog;
    ViewPager.OnPageChangeListener fragmentChangeListner;
    /**
     * Set in onServiceConnected and cleared in onDestroy or onServiceDisconnected; the delayed
     * runnables check it for null because they can run after it is cleared.
     */
    public BedBleService bedService;
    /**
     * Normal address of the bed being flashed. It is kept because DFU itself targets the address
     * plus one, and the completion broadcast reconnects this address.
     */
    private String baseAddress;
    // UUID attributes
    public String serviceUUID;
    /**
     * Service, characteristic and characteristic name of the latest data broadcast, overwritten by
     * each one.
     */
    public String characteristicUUID;
    public String characteristicName;
    //
    private NotificationManagerCompat notificationManagerCompat;
    private String mInitFilePath;
    private int mFileType;
    private Uri mInitFileStreamUri;
    private ProgressBar mProgressBar;

    private void checkVersion(final byte[] data, final String address, String name) {
        // A short name read from an earlier bed must not decide this bed's check.
        IS_APP_FIRMWARE_VERSION_RC = true;
        // The app's own version is parsed first: "1.0RC18" gives (10, 18) and leaves the RC flag
        // set.
        ConversionFirmwareNameToValueResult newFirmwareVersion = convertFirmwareNameToValue(RemoteActivity.CURRENT_FIRMWARE_VERSION);
        // If the device's name has nothing after its first three characters, the flag is false for
        // the checks below. A null name makes substring throw.
        ConversionFirmwareNameToValueResult currentFirmwareVersion = convertFirmwareNameToValue(name);
        int curV_1 = currentFirmwareVersion.getFirst();
        int curV_2 = currentFirmwareVersion.getSecond();
        int newV_1 = newFirmwareVersion.getFirst();
        int newV_2 = newFirmwareVersion.getSecond();
        // The two parts are joined without a separator, so (10, 18) is logged as 1018.
        Logger.e(TAG, "Current: " + curV_1+""+curV_2 + " :: New: " + newV_1 +""+ newV_2);

        /**
         * CHECK  @param curV_1 - CURRENT FIRMWARE VERSION ONLY NUMBERS,
         * and check @param newV_1 - NEWEST FIRMWARE VERSION ONLY NUMBERS
         * if current is less than published then go into BOOT MODE.
         */
        if (!IS_APP_FIRMWARE_VERSION_RC && curV_1 == newV_1 && curV_2 > 0) {
            Logger.e(TAG, "FIRST CASE BOOT");
            showBootloadDialog(address, RemoteActivity.BOOTLOAD_FILE_NEW, "ADJUSTABLE BED", name, CURRENT_FIRMWARE_VERSION);
        }
        /**
         * 1. IF CURRENT  firmware version  is less than the published version ->  BOOT MODE
         * 2. IF @param curV_1 &  @param newV_1 ARE EQUAL, THEN CHECK  @param curV_2 &  @param newV_2,
         * AND SEE WHICH IS SMALLER; THIS IS ONLY DONE WHEN THE APP FIRMWARE IS RC FIRMWARE
         */
        if (curV_1 <= newV_1) {
            // In this block the device major is at most the app's. A higher major, such as 11 from
            // "1.1RC1", skips the whole block and gets no update.
            try {
                // Equal majors are decided by the RC flag and the minors: device "1.0RC17" gives
                // (10, 17), and 17 < 18 queues the update, while "1.0RC18" queues nothing.
                if (curV_1 == newV_1) {
                    if (IS_APP_FIRMWARE_VERSION_RC) {
                        if (curV_2 < newV_2) {
                            Logger.e(TAG, "FIRST CASE BOOT");
                            showBootloadDialog(address, RemoteActivity.BOOTLOAD_FILE_NEW, "ADJUSTABLE BED", name, CURRENT_FIRMWARE_VERSION);
                        }
                    } else {
                        // Equal majors and a device name of only three characters, such as "1.0",
                        // which gives (10, 0): no update.
                        return;
                    }
                } else {
                    // Device major below the app's, for example "0.9RC20", which gives (9, 20)
                    // against (10, 18): the update is queued whatever the minors are.
                    Logger.e(TAG, "SECOND CASE BOOT");
                    showBootloadDialog(address, RemoteActivity.BOOTLOAD_FILE_NEW, "ADJUSTABLE BED", name, CURRENT_FIRMWARE_VERSION);
                }
            } catch (Exception e) {
                System.out.println("Unable to display toast");
                e.printStackTrace();
            }
        }
    }

    /**
     * Immutable pair returned by convertFirmwareNameToValue: the digits of the first three
     * characters, and the digits of the rest, each read as one int.
     */
    final class ConversionFirmwareNameToValueResult {
        private final int first;
        private final int second;

        public ConversionFirmwareNameToValueResult(int first, int second) {
            this.first = first;
            this.second = second;
        }

        public int getFirst() {
            return first;
        }

        public int getSecond() {
            return second;
        }
    }

    /**
     * Splits a version name at index 3 and keeps only the digits of each part. Example: "1.0RC18"
     * gives "1.0" -> 10 and "RC18" -> 18, so the result is (10, 18). A name of exactly three
     * characters has an empty second part, yields 0 there and clears IS_APP_FIRMWARE_VERSION_RC
     * until the next checkVersion sets it back to true. A name shorter than three characters, or
     * a non-empty part with no digits, makes substring or parseInt throw.
     */
    private ConversionFirmwareNameToValueResult convertFirmwareNameToValue(String firmwareName) {
        int curV_1 = 0;
        int curV_2 = 0;
        String firstString = firmwareName.substring(0, 3);
        String sencondString = firmwareName.substring(3);
        Logger.e(TAG, firstString + " :::::: " + sencondString);
        String firstStringValue = "";
        String secondStringValue = "";
        // Digits are concatenated in order and the dot is skipped, so "1.0" becomes "10", read as
        // 10 and not 1.0. "1.10RC2" splits as "1.1" and "0RC2", giving (11, 2).
        for (int i = 0; i < firstString.length(); i++) {
            if (Character.isDigit(firstString.charAt(i))) {
                firstStringValue = firstStringValue + firstString.charAt(i);
            }
        }
        System.out.println("First string value " + firstStringValue);
        curV_1 = Integer.parseInt(firstStringValue);
        if (sencondString.length() > 0) {
            for (int j = 0; j < sencondString.length(); j++) {
                if (Character.isDigit(sencondString.charAt(j))) {
                    secondStringValue = secondStringValue + sencondString.charAt(j);
                }
            }
            // Leading zeros survive into the digit string and vanish in parseInt: "RC08" yields
            // "08", read as 8.
            curV_2 = Integer.parseInt(secondStringValue);
        } else {
            IS_APP_FIRMWARE_VERSION_RC = false;
        }
        System.out.println("Second string value " + secondStringValue);

        return new ConversionFirmwareNameToValueResult(curV_1, curV_2);
    }

    // Asks the user whether the firmware of the device should be updated
    public void showDeviceUpdateDialog(final BluetoothDevice device) {
        // A device never queued has no entry here, so string concatenation shows "null" as its
        // version; a device queued by the eight-argument showBootloadDialog shows an empty
        // version.
        final String currentVersion = deviceVersions.get(device.getAddress());
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(R.string.update_software);
        alertDialog.setMessage(getString(R.string.boot_info) + "\nMAC: \t" + device.getAddress() + "\n(" + device.getName() + ")\n" + getString(R.string.current_version) + ":\t" + currentVersion + "\n" + getString(R.string.latest_version) + ":\t" + CURRENT_FIRMWARE_VERSION);
        alertDialog.setIcon(R.drawable.smallsvane);
        // Yes runs runDFUMode, which takes the bed off the update list before flashing it. Cancel
        // only dismisses, so the bed stays queued and the list still offers the update.
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes),
                new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                     /*
                     This is what happens when a user presses "YES", when a device needs firmware update
                     Run nordic chip in DFU Mode
                      */
                        runDFUMode(protocol.enableBootload(), device.getAddress(), BOOTLOAD_FILE_NEW);
                    }
                }
        );
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.cancel_btn),
                new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.cancel();
                    }
                }
        );
        alertDialog.show();
    }

    /**
     * Writes object with Java serialization into fileName, inside the app-private directory named
     * by R.string.data_file; getDir creates that directory when it is missing. The object and
     * everything it holds must be Serializable, as the HashMap, ArrayList and byte arrays stored
     * here are. Failures are only logged, and each log message mentions known devices whatever the
     * file is.
     */
    private <T> void saveObject(T object, String fileName) {
        String data_file = getString(R.string.data_file);
        String pref_known_devices = getString(R.string.pref_known_devices);

        try {
            File file = new File(getDir(data_file, Context.MODE_PRIVATE), fileName);
            ObjectOutputStream o = new ObjectOutputStream(new FileOutputStream(file));
            o.writeObject(object);
            o.flush();
            o.close();
        } catch (FileNotFoundException e) {
            Logger.e(TAG, "Could not store KNOWN DEVICES. File(" + data_file + ") was not found");
        } catch (IOException e) {
            Logger.e(TAG, "Could not store KNOWN DEVICES");
        }

    }

    /**
     * Reads back what saveObject wrote under fileName. On any failure it returns the object passed
     * in, so the caller keeps its current value, such as an empty list on first start. The cast is
     * unchecked, so a file holding another type fails at the caller's assignment with a
     * ClassCastException, not here.
     */
    private <T> T loadObject(T object, String fileName) {
        String data_file = getString(R.string.data_file);

        // OptionalDataException, FileNotFoundException and StreamCorruptedException all subclass
        // IOException, so their catches have to come before the IOException catch for the code to
        // compile.
        try {
            File file = new File(getDir(data_file, Context.MODE_PRIVATE), fileName);
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
            object = (T) in.readObject();
            in.close();
        } catch (ClassNotFoundException e) {
            Logger.e(TAG, "Could not read file, CLASS NOT FOUND");
        } catch (OptionalDataException e) {
            Logger.e(TAG, "Could not read file, Optional Data Exception");
        } catch (FileNotFoundException e) {
            Logger.e(TAG, "Could not read file, FILE NOT FOUND");
        } catch (StreamCorruptedException e) {
            Logger.e(TAG, "Could not read file, STREAM CORRUPTED");
        } catch (IOException e) {
            Logger.e(TAG, "Could not read file");
        }
        return object;
    }

    /**
     * Persists mode, alarm flag and alarm sound in the default SharedPreferences, and known
     * devices, memory positions and last-connected addresses as serialized files. The connected
     * beds are merged into LastConnectedDevices first, without duplicates, so the next startup
     * scan reconnects them. onPause calls this before clearing ConnectedDevices; in the reverse
     * order the addresses would be lost.
     */
    private void savePreferences() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(getString(R.string.pref_mode), currentMode);
        editor.putBoolean(getString(R.string.pref_alarm), alarm_on);
        editor.putInt(getString(R.string.pref_alarm_sound), selected_alarm);
        saveObject(KnownDevices, getString(R.string.pref_known_devices));
        saveObject(MemoryPositions, getString(R.string.pref_memory1));

        for (Bed bed : ConnectedDevices) {
            if (!LastConnectedDevices.contains(bed.getAddress())) {
                LastConnectedDevices.add(bed.getAddress());
            }
        }
        saveObject(LastConnectedDevices, getString(R.string.pref_last_connected));
        // commit writes synchronously, and its result is ignored; the serialized files were
        // already written above, whatever commit returns.
        editor.commit();
    }

    /**
     * Replaces the settings in memory with the stored ones. Absent keys give single mode, alarm
     * off, R.raw.old_alarm and VERSION_LINON_PI; a field backed by a file keeps its current value
     * when that file cannot be read.
     */
    private void loadPreferences() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        currentMode = preferences.getInt(getString(R.string.pref_mode), BedProtocol.MODE_SINGLE);
        alarm_on = preferences.getBoolean(getString(R.string.pref_alarm), false);
        selected_alarm = preferences.getInt(getString(R.string.pref_alarm_sound), R.raw.old_alarm);
        version = preferences.getString(getString(R.string.pref_version), VERSION_LINON_PI);
        // Load from filesystem
        KnownDevices = loadObject(KnownDevices, getString(R.string.pref_known_devices));
        LastConnectedDevices = loadObject(LastConnectedDevices, getString(R.string.pref_last_connected));

        MemoryPositions = loadObject(MemoryPositions, getString(R.string.pref_memory1));

        // A first start gives an empty list and gets both defaults. Any other count, for example
        // three entries, is reset too, so sendCommand(int) can index 0 and 1.
        if (MemoryPositions.size() != 2) {
            MemoryPositions.clear();
            MemoryPositions.add(DEFAULT_READ_MEMORY);
            MemoryPositions.add(DEFAULT_TV_MEMORY);
        }
        // Only MODE_DUAL and MODE_SINGLE survive a reload; any other stored mode falls back to
        // MODE_SINGLE.
        if (currentMode != BedProtocol.MODE_DUAL && currentMode != BedProtocol.MODE_SINGLE) {
            currentMode = BedProtocol.MODE_SINGLE;
        }
    }

    /**
     * Builds the pager, wires the menu buttons and sets the initial selection. Bluetooth is only
     * looked up here; binding, receivers and scans wait for onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_remote);

        mHandler = new Handler();
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter returns null on a device without Bluetooth; onResume and the startup scan
        // check for that.
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // From API 23 the location permission is requested at runtime, because Android requires it
        // to deliver BLE scan results; both requests use request code 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
        clockFont = Typeface.createFromAsset(getAssets(), "fonts/DS-DIGI.TTF");

        // Only onPageSelected acts: it restyles the menu for the newly selected page through
        // SwitchFragment.
        fragmentChangeListner = new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                SwitchFragment(position);
            }

        };

        // Also when the activity is recreated: the new layout's pager needs its adapter, which
        // finds the restored pages under their tags.
        viewPager = (CustomViewPager) findViewById(R.id.fragment_container);
        PagerAdapter adapter = new PagerAdapter(getSupportFragmentManager());

        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(fragmentChangeListner);
        // The page listener does not fire for the page already showing, so the first page's active
        // icon is set here.
        SwitchFragment(0);
        ImageButton singleMode = (ImageButton) findViewById(R.id.btn_menu_single_motor);
        ImageButton dualMode = (ImageButton) findViewById(R.id.btn_menu_dual_motor);
        ImageButton memoryMode = (ImageButton) findViewById(R.id.btn_menu_memory);
        ImageButton alarmMode = (ImageButton) findViewById(R.id.btn_menu_alarm);
        ImageButton btn_web = (ImageButton) findViewById(R.id.btn_web);
        ImageButton btn_help = (ImageButton) findViewById(R.id.btn_help);
        RelativeLayout btn_svane = (RelativeLayout) findViewById(R.id.btn_svane);
        Button btn_version = (Button) findViewById(R.id.btn_version);

        // togleHelpMode shows this button only while help mode is on; clicking it asks for
        // confirmation before switching to the legacy activity.
        btn_version.setText(R.string.switch_to_legacy);
        btn_version.setOnClickListener(this);

        singleMode.setOnClickListener(this);
        dualMode.setOnClickListener(this);
        memoryMode.setOnClickListener(this);
        alarmMode.setOnClickListener(this);
        btn_web.setOnClickListener(this);
        btn_help.setOnClickListener(this);
        btn_svane.setOnClickListener(this);

        // Sets the central button's label for the first page before any scan or connection exists.
        updateSvaneButton();
    }

    /**
     * Actions broadcast for Bluetooth events; mGattUpdateReceiver compares against the same five
     * strings, so a new action has to be added in both places.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zentevan.svane.svaneremote.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.zentevan.svane.svaneremote.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.zentevan.svane.svaneremote.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.zentevan.svane.svaneremote.bluetooth.le.ACTION_NOTIFY_SET");
        intentFilter.addAction("com.zentevan.svane.svaneremote.bluetooth.le.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    /**
     * Registered through LocalBroadcastManager in onResume, so only broadcasts sent inside this
     * app process reach mDfuUpdateReceiver. BROADCAST_LOG is accepted but falls into its default
     * branch.
     */
    private static IntentFilter makeDfuUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DfuService.BROADCAST_PROGRESS);
        intentFilter.addAction(DfuService.BROADCAST_ERROR);
        intentFilter.addAction(DfuService.BROADCAST_LOG);
        return intentFilter;
    }

    /**
     * Returns the stored version, or the field's current value when nothing is stored.
     */
    private String getVersion() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        return sharedPref.getString(getString(R.string.pref_version), version);
    }

    /**
     * Writes the field to pref_version synchronously.
     */
    private void setVersion() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(getString(R.string.pref_version), version);
        Logger.d(TAG, "Version ==>" + version);
        editor.commit();
    }

    /**
     * Stores VERSION_OKIN before starting RemoteLegacyActivity, so the choice survives restarts:
     * loadPreferences reads it back, and onResume calls this method again. finish removes this
     * activity, so Back does not return to it.
     */
    public void changeVersion() {
        version = VERSION_OKIN;
        setVersion();
        Intent intent = new Intent(this, RemoteLegacyActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    /**
     * Each resume rebuilds the Bluetooth side in this order: enable prompt or scanner, service
     * binding, receivers, preferences, then the startup scan. The scan needs the version read by
     * loadPreferences and an enabled adapter.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // With Bluetooth off, the system prompt opens and the scanner stays null; onActivityResult
        // fetches the scanner after the user accepts.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
            Logger.d(TAG, "Enabeling BLE..");
        } else {
            mBluetoothScanner = mBluetoothAdapter.getBluetoothLeScanner();
        }

        Intent gattServiceIntent = new Intent(this, BedBleService.class);
        // Bound through the application context, so the same context can unbind in onDestroy;
        // BIND_AUTO_CREATE starts the service if it is not running.
        if (!getApplicationContext().bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE)) {
            Logger.e(TAG, "Could not bind to BedBleService");
        }

        // Static and fetched once; setAlarm and cancelAlarm need at least one onResume to have
        // run.
        if (alarmManager == null) {
            alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        }

        Logger.e(TAG, "***************************mGattUpdateReceiver***************");
        // Paired with unregisterReceiver in onPause; the lifecycle puts a pause between two
        // resumes, so each registration is undone once.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        LocalBroadcastManager.getInstance(this).registerReceiver(mDfuUpdateReceiver, makeDfuUpdateIntentFilter());
        // Runs on every resume, so values loaded from preferences and files replace those in
        // memory, before the alarm page shows the alarm state. version is read here before
        // deciding whether to switch to the legacy activity.
        loadPreferences();
        // Runs after loadPreferences, so the alarm page shows the stored flag and not the one held
        // before the pause.
        BaseFragment frag = getCurrentFragment();
        // Restore the alarm state in the alarm fragment
        if (frag != null && frag.getClass().equals(Alarm_fragment.class)) {
            Alarm_fragment fragment = (Alarm_fragment) frag;
            fragment.alarm_on = alarm_on;
            fragment.updateView(findViewById(R.id.btn_set_alarm));
        }
        // A stored VERSION_OKIN leaves this activity at once, before any scan starts.
        if (version.equals(VERSION_OKIN)) {
            changeVersion();
        } else {
            // No startup scan while the bed-select page is showing: its refresh button scans with
            // the page's own callback, and scanLeDevice lets only one scan run at a time.
            if ((mBluetoothAdapter != null) && (mBluetoothAdapter.isEnabled()) && (viewPager.getCurrentItem() != FRAGMENT_BED_SELECT)) {
                requestLEScan(true, onStartUpLEScanCallback);
            }
        }
        // Paired with the unregister call in onPause.
        DfuServiceListenerHelper.registerProgressListener(this, mDfuProgressListener);
    }

    /**
     * Undoes onResume: receivers off, state saved, connections closed through the service, DFU
     * listener off, startup scan stopped. The service stays bound until onDestroy.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mGattUpdateReceiver);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mDfuUpdateReceiver);

        // Saving first lets savePreferences copy the connected addresses into LastConnectedDevices
        // before the clear below drops them.
        savePreferences();
        ConnectedDevices.clear();
        // Calls the service's close without an address; the beds come back through the startup
        // scan on the next resume.
        if ((ConnectedDevices != null) && (bedService != null)) {
            bedService.close();
        }

        DfuServiceListenerHelper.unregisterProgressListener(this, mDfuProgressListener);
        // Ends the startup scan that onResume started, whose callback connects through this remote.
        if (mBluetoothScanner != null) {
            requestLEScan(false, onStartUpLEScanCallback);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Unbinds with the application context used for binding and drops the service reference; the
     * delayed runnables null-check bedService for this reason.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mServiceConnection != null) {
            getApplicationContext().unbindService(mServiceConnection);
            bedService = null;
        }
    }

    /**
     * Handles the Bluetooth enable prompt and the alarm sound result; other request codes are
     * ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_OK) {
                // A refusal leaves the scanner null; the next onResume prompts again, because the
                // adapter is still off.
                mBluetoothScanner = mBluetoothAdapter.getBluetoothLeScanner();
            }
        }
        if (requestCode == REQUEST_ALARM) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle bundle = data.getExtras();
                // The extra is boxed, and the cast unboxes it; the choice is saved at once instead
                // of waiting for onPause.
                selected_alarm = (int) bundle.get(ALARM);
                savePreferences();
            }
        }
    }

    /**
     * Resets all four menu icons to inactive, then activates the one for position. It also clears
     * selected_save_slot, so a save started on the memory page does not carry over. When called
     * from onPageSelected, the pager already reports position as current, so getCurrentFragment
     * returns the new page.
     */
    private void SwitchFragment(int position) {
        ImageButton singleMode = (ImageButton) findViewById(R.id.btn_menu_single_motor);
        ImageButton dualMode = (ImageButton) findViewById(R.id.btn_menu_dual_motor);
        ImageButton memoryMode = (ImageButton) findViewById(R.id.btn_menu_memory);
        ImageButton alarmMode = (ImageButton) findViewById(R.id.btn_menu_alarm);

        singleMode.setImageResource(R.drawable.button_motor_inactive);
        dualMode.setImageResource(R.drawable.button_ble_inactive);
        memoryMode.setImageResource(R.drawable.button_memory_inactive);
        alarmMode.setImageResource(R.drawable.button_clock_inactive);
        selected_save_slot = -1;
        updateSvaneButton();

        BaseFragment frag = getCurrentFragment();
        // A page restored when the activity is recreated has no view yet in onCreate.
        if(frag != null && frag.getView() != null){
            frag.showHelp(helpMode);
        }

        switch (position) {
            case FRAGMENT_SINGLE:
                singleMode.setImageResource(R.drawable.button_motor_active);
                break;
            case FRAGMENT_MEMORY:
                // The cast holds because getCurrentFragment returns the page at the pager's
                // current item, which is the memory page here; its selection is cleared to match
                // selected_save_slot being -1.
                Memory_fragment fragment = (Memory_fragment) getCurrentFragment();
                fragment.deselectMemory();
                fragment.selectedMemory = -1;
                memoryMode.setImageResource(R.drawable.button_memory_active);
                break;
            case FRAGMENT_BED_SELECT:
                dualMode.setImageResource(R.drawable.button_ble_active);
                break;
            case FRAGMENT_ALARM:
                alarmMode.setImageResource(R.drawable.button_clock_active);
                break;
        }
    }
    /**
     * Handles the central button and the menu buttons; every click, whatever the view, ends by
     * asking the current page to update.
     */
    @Override
    public void onClick(View v) {
        //Main bed remote button
        switch (v.getId()) {
            case R.id.btn_svane:
                // The central button's action depends on the page: the single page returns to
                // single mode, bed-select rescans, memory saves into a chosen slot, and otherwise
                // SVANE_POSITION goes to all connected beds. Every action except the rescan needs
                // the connected flag.
                int fragment = viewPager.getCurrentItem();


                // In another mode, the first press on the single page only returns to MODE_SINGLE
                // and sends nothing.
                if(fragment == FRAGMENT_SINGLE && currentMode != BedProtocol.MODE_SINGLE && isDeviceBonded()){
                    currentMode = BedProtocol.MODE_SINGLE;
                    updateSvaneButton();
                    break;
                }else if(fragment == FRAGMENT_BED_SELECT) {
                    // The bed-select page's own callback receives the results, so no connection is
                    // needed; a press during a running scan is ignored by scanLeDevice.
                    scanLeDevice(true, ((BedSelectFragment)getCurrentFragment()).getLeScanCallback());
                    updateSvaneButton();
                    break;
                }else if (fragment == FRAGMENT_MEMORY && selected_save_slot != -1 && isDeviceBonded()){
                    Logger.e(TAG, "SAVE TO MEMORY BUTTON" + selected_save_slot);
                    if (ConnectedDevices.size() == 0) {
                        break;
                    }
                    Logger.e(TAG, "SELECTED SAVE SLOT BEFORE ADDED " + selected_save_slot);
                    // The slot gets the position of the first connected bed whose name contains
                    // "JMC". Without such a bed it becomes null, and sendCommand(int) then skips
                    // the old go-to-position write.
                    MemoryPositions.set(selected_save_slot, getPositionOfFirstOldBed());
                     switch (selected_save_slot) {

                        case MEMORY_MEM1:
                            Logger.e(TAG, "CASE 0 TO READ");
                            bedPositionMemoryRead = new BedPositionMemory();
                            // Copies the HEAD and FEET readings held now: those that arrived after
                            // memorySelected asked for a read, or older ones if that read has not
                            // been answered yet.
                            for (String keys : positionsSaveAfterRead.keySet()) {
                                bedPositionMemoryRead.addValues(keys, positionsSaveAfterRead.get(keys));
                            }

                            break;

                        case MEMORY_MEM2:
                            Logger.e(TAG, "CASE 1 TO TV");
                            bedPositionMemoryTV = new BedPositionMemory();
                            for (String keys : positionsSaveAfterRead.keySet()) {
                                bedPositionMemoryTV.addValues(keys, positionsSaveAfterRead.get(keys));
                            }
                            break;
                    }
                    break;
                }else if(isDeviceBonded()){
                    // Reached on any page while connected when none of the cases above applies,
                    // including the memory page with no slot chosen and the single page already in
                    // single mode.
                    bedService.sendData(protocol, BluetoothCommand.SVANE_POSITION, null, ConnectedDevices);
                    break;
                }
                break;
            // Menu buttons only change the page; onPageSelected then restyles the menu through
            // SwitchFragment.
            case R.id.btn_menu_single_motor:
                viewPager.setCurrentItem(FRAGMENT_SINGLE, true);
                break;
            case R.id.btn_menu_dual_motor:
                viewPager.setCurrentItem(FRAGMENT_BED_SELECT, true);
                break;
            case R.id.btn_menu_memory:
                viewPager.setCurrentItem(FRAGMENT_MEMORY, true);
                break;
            case R.id.btn_menu_alarm:
                viewPager.setCurrentItem(FRAGMENT_ALARM, true);
                break;
            case R.id.btn_web:
                goToWeb();
                break;
            case R.id.btn_help:
                togleHelpMode();
                break;
            case R.id.btn_version:
                showVersionChange();
                break;
        }
        getCurrentFragment().update();
    }

    /**
     * Walks the service's GATT map in its iteration order and considers only devices whose name
     * contains "JMC". Returns the position of the first such device that is in ConnectedDevices
     * with a position set, or null when none qualifies.
     */
    private byte[] getPositionOfFirstOldBed() {
        for (String keys : bedService.getDevices().keySet()) {
            BluetoothGatt gatt = bedService.getDevices().get(keys);
            if (gatt.getDevice().getName().contains("JMC")) {
                for (Bed bed : ConnectedDevices) {
                    if (bed.equals(new Bed(gatt.getDevice().getAddress()))) {
                        if (bed.getPosition() != null) {
                            return bed.getPosition();
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Sends a raw command to the connected beds. A go-to-position command, first byte 0x10 and
     * second byte other than 4, is rewritten when two beds are connected so that both receive the
     * same position; any other command, or any command with one bed connected, goes out unchanged
     * to all connected beds.
     */
    @Override
    public void sendCommand(byte[] data) {
        if (data[0] == 0x10 && !(data[1] == 4)) {
            Logger.e(TAG, "*******************SEND COMMAND GO TO POS");
            if (ConnectedDevices.size() == 2) {
                // if there are two devices, take the current positions
                Bed bed_0 = ConnectedDevices.get(0);
                Bed bed_1 = ConnectedDevices.get(1);
                byte[] pos_0 = bed_0.getPosition();
                byte[] pos_1 = bed_1.getPosition();
                // The first two bytes (0x10, cmd) = data[0], data[1]. The rest
                // of the data array contains the four position bytes
                if (bed_1.has_position) {
                    // Bed 0's position is copied after bed 1's, so bed 0's wins. With {1, 2, 3, 4}
                    // on bed 1 and {5, 6, 7, 8} on bed 0, both beds get bytes 5, 6, 7, 8; with
                    // neither set, the caller's bytes 2 to 5 stay. The array needs at least six
                    // bytes.
                    data[2] = pos_1[0];
                    data[3] = pos_1[1];
                    data[4] = pos_1[2];
                    data[5] = pos_1[3];
                }
                if (bed_0.has_position){
                    data[2] = pos_0[0];
                    data[3] = pos_0[1];
                    data[4] = pos_0[2];
                    data[5] = pos_0[3];
                }

                // The same array goes to each bed by address, so the two beds receive identical
                // bytes.
                bedService.sendData(data, bed_0.getAddress());
                bedService.sendData(data, bed_1.getAddress());
            } else {
                // Only one connected device
                bedService.sendData(data, ConnectedDevices);
            }
        } else {
            bedService.sendData(data, ConnectedDevices);
        }
    }

    /**
     * Replays memory slot 0 or 1. First the old single-payload position from MemoryPositions is
     * sent through sendCommand(byte[]); then, if a save in this activity captured them, the head
     * and feet readings are written back to the characteristics they were read from. Other
     * positions do nothing.
     */
    @Override
    public void sendCommand(int position) {

        switch (position) {
            case 0:
                //Old memory mode
               if (MemoryPositions.get(0) != null) {
                   sendCommand(protocol.oldGoToPos(MemoryPositions.get(0)));
               }

                if (bedPositionMemoryRead != null && bedPositionMemoryRead.getBedPositions().get("HEAD") != null) {
                  Logger.e(TAG, "HEAD: " + printBytes(bedPositionMemoryRead.getBedPositions().get("HEAD")));
                  // Same service and characteristic pair as the HEAD reading stored in
                  // mGattUpdateReceiver; the FEET write below likewise uses the pair its reading
                  // came from.
                  bedService.sendData(bedPositionMemoryRead.getBedPositions().get("HEAD"), ConnectedDevices, "0000abcb-0000-1000-8000-00805f9b34fb", "0000143d-0000-1000-8000-00805f9b34fb");
                    try {
                        // Blocks the calling thread for one second between the head write and the
                        // feet write.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Logger.e(TAG, "SLEEPING PROBLEM");
                    }
                  Logger.e(TAG, "FEET: " + printBytes(bedPositionMemoryRead.getBedPositions().get("FEET")));
                  bedService.sendData(bedPositionMemoryRead.getBedPositions().get("FEET"), ConnectedDevices, "0000c258-0000-1000-8000-00805f9b34fb", "0000143d-0000-1000-8000-00805f9b34fb");
              }

                break;
            case 1:
                //Old memory mode
                if (MemoryPositions.get(1) != null) {
                    sendCommand(protocol.oldGoToPos(MemoryPositions.get(1)));
                }
                // Same sequence as slot 0, using the readings saved for slot 1.
                if (bedPositionMemoryTV != null && bedPositionMemoryTV.getBedPositions().get("HEAD") != null) {
                    Logger.e(TAG, "HEAD: " + printBytes(bedPositionMemoryTV.getBedPositions().get("HEAD")));
                    bedService.sendData(bedPositionMemoryTV.getBedPositions().get("HEAD"), ConnectedDevices, "0000abcb-0000-1000-8000-00805f9b34fb", "0000143d-0000-1000-8000-00805f9b34fb");
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Logger.e(TAG, "SLEEPING PROBLEM");
                    }
                    Logger.e(TAG, "FEET: " + printBytes(bedPositionMemoryTV.getBedPositions().get("FEET")));
                    bedService.sendData(bedPositionMemoryTV.getBedPositions().get("FEET"), ConnectedDevices, "0000c258-0000-1000-8000-00805f9b34fb", "0000143d-0000-1000-8000-00805f9b34fb");
                }
                break;
        }
    }


    /**
     * Lets the service build the bytes for cmd from the given protocol and arguments and send them
     * to every connected bed; returns the service's result.
     */
    @Override
    public boolean sendCommand(BedProtocol protocol, Object[] arg, BluetoothCommand cmd) {
        return bedService.sendData(protocol, cmd, arg, ConnectedDevices);
    }

    /**
     * Writes data to one fixed service and characteristic pair, chosen by position, for all
     * connected beds; a position outside 1 to 10 sends nothing. Positions 1 to 4 cover two
     * characteristics on each of the services used for head and feet, 5 to 7 a third service, and
     * 9 and 10 one more characteristic on the head and feet services.
     */
    @Override
    public void sendCommand(byte[] data, int position) {
        // Send to single characteristic
        switch (position) {
            case 1:
                bedService.sendData(data, ConnectedDevices, "0000abcb-0000-1000-8000-00805f9b34fb", "000001ac-0000-1000-8000-00805f9b34fb");
                break;
            case 2:
                bedService.sendData(data, ConnectedDevices, "0000abcb-0000-1000-8000-00805f9b34fb", "0000bae9-0000-1000-8000-00805f9b34fb");
                break;
            case 3:
                bedService.sendData(data, ConnectedDevices, "0000c258-0000-1000-8000-00805f9b34fb", "000001ac-0000-1000-8000-00805f9b34fb");
                break;
            case 4:
                bedService.sendData(data, ConnectedDevices, "0000c258-0000-1000-8000-00805f9b34fb", "0000bae9-0000-1000-8000-00805f9b34fb");
                break;
            case 5:
                bedService.sendData(data, ConnectedDevices, "0000d07b-0000-1000-8000-00805f9b34fb", "0000a8e0-0000-1000-8000-00805f9b34fb");
                break;
            case 6:
                bedService.sendData(data, ConnectedDevices, "0000d07b-0000-1000-8000-00805f9b34fb", "0000b5e9-0000-1000-8000-00805f9b34fb");
                break;
            case 7:
                bedService.sendData(data, ConnectedDevices, "0000d07b-0000-1000-8000-00805f9b34fb", "00003fb2-0000-1000-8000-00805f9b34fb");
                break;
            case 8:
                // Needs at least four bytes: bytes 0 and 1 go to the HEAD pair at once, bytes 2
                // and 3 go to the FEET pair later.
                System.out.println(data[0] +", "+ data[1]);
                bedService.sendData(new byte[]{data[0], data[1]}, ConnectedDevices, "0000abcb-0000-1000-8000-00805f9b34fb", "0000143d-0000-1000-8000-00805f9b34fb");
                // The second write follows five seconds later, without holding the calling thread.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The array is read when the runnable runs, so any change the caller makes
                        // to it within those five seconds is what gets sent.
                        System.out.println(data[2]+", "+ data[3]);
                        // The activity can lose the service within the five seconds.
                        if (bedService != null) {
                            bedService.sendData(new byte[]{data[2], data[3]}, ConnectedDevices, "0000c258-0000-1000-8000-00805f9b34fb", "0000143d-0000-1000-8000-00805f9b34fb");
                        }
                    }
                }, 5000);
                break;
            case 9:
                bedService.sendData(data, ConnectedDevices, "0000abcb-0000-1000-8000-00805f9b34fb", "0000fb6e-0000-1000-8000-00805f9b34fb");
                break;

            case 10:
                bedService.sendData(data, ConnectedDevices, "0000c258-0000-1000-8000-00805f9b34fb", "0000fb6e-0000-1000-8000-00805f9b34fb");
                break;
        }
    }

    /**
     * Sets the central button's picture, text and help line from the current page and
     * selected_save_slot. It shows a picture by default, the save text on the memory page once a
     * slot is chosen, and the refresh help line on the bed-select page.
     */
    private void updateSvaneButton() {
        ImageView svaneImg = (ImageView) findViewById(R.id.btn_svane_img);
        TextView svaneTxt = (TextView) findViewById(R.id.btn_svane_txt);
        TextView svaneInfo = (TextView) findViewById(R.id.svane_info_text);
        Logger.i(TAG, "FRAGMETN = " + viewPager.getCurrentItem() + ", mode = " + currentMode);


        svaneImg.setVisibility(View.VISIBLE);
        svaneTxt.setVisibility(View.INVISIBLE);
        svaneInfo.setText(R.string.info_svane_short);


        if (viewPager != null
                && selected_save_slot != -1
                && viewPager.getCurrentItem() == FRAGMENT_MEMORY) {
            svaneImg.setVisibility(View.INVISIBLE);
            svaneTxt.setVisibility(View.VISIBLE);
            svaneTxt.setText(R.string.save_btn);
            svaneInfo.setText(R.string.info_svane_save_short);

        } else if (viewPager != null && viewPager.getCurrentItem() == FRAGMENT_BED_SELECT) {
            svaneInfo.setText(R.string.info_refresh_short);
        }

    }


    @Override
    public void memorySelected(int selected_save_slot) {
        this.selected_save_slot = selected_save_slot;
        // Reads the first connected bed's position, which Save stores; with no bed there is none.
        if (!ConnectedDevices.isEmpty()) {
            bedService.readData(ConnectedDevices.get(0).getAddress());
        }
        updateSvaneButton();
    }

    @Override
    public boolean isAlarmOn() {
        Logger.e(TAG, "ALARM ON");
        return alarm_on;
    }

    /**
     * Schedules a wall-clock alarm that wakes the device and broadcasts the implicit action at
     * calendar's time. With request code 0 and this action, getBroadcast yields one PendingIntent,
     * so a new call replaces the earlier alarm. Needs alarmManager from onResume.
     */
    @Override
    public void setAlarm(Calendar calendar) {
        Logger.e(TAG, "ALARM SET: " + calendar.get(Calendar.HOUR_OF_DAY) + " , " + calendar.get(Calendar.MINUTE) + " , " + calendar.getTimeInMillis());
        Intent intent = new Intent("com.zentevan.svane.svaneremote");
        intent.putExtra(ALARM_MESSAGE, R.string.wake_up);
        pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);

        // Only the flag is kept; the alarm time itself is not stored here.
        alarm_on = true;
    }

    /**
     * Builds an explicit broadcast to AlarmReceiver that carries notification, and fires it delay
     * milliseconds from now on the elapsed-time clock, which ignores wall-clock changes.
     * FLAG_UPDATE_CURRENT replaces the extras of an earlier pending one.
     */
    private void scheduleNotification(Notification notification, int delay) {
        Intent notificationIntent = new Intent(this, AlarmReceiver.class);
        notificationIntent.putExtra(AlarmReceiver.NOTIFICATION_ID, 1);
        notificationIntent.putExtra(AlarmReceiver.NOTIFICATION, notification);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        long futureInMillis = SystemClock.elapsedRealtime() + delay;
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);
    }

    /**
     * Builds a plain notification with content as its text and the app's small icon.
     */
    private Notification getNotification(String content) {
        Notification.Builder builder = new Notification.Builder(this);
        builder.setContentTitle("Scheduled Notification");
        builder.setContentText(content);
        builder.setSmallIcon(R.drawable.smallsvane);
        return builder.build();
    }



    /**
     * Posts the alarm notification at once under id 1, replacing an earlier notification with that
     * id; it is built for channel id "channel".
     */
    private void setAlarmNotification() {
        notificationManagerCompat = NotificationManagerCompat.from(this);
        Notification notification = new NotificationCompat.Builder(this, "channel")
                .setSmallIcon(R.drawable.smallsvane) //set icon for notification
                .setContentTitle("Svane") //set title of notification
                .setContentText("Alarm")//this is notification message
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory("msg")
                .build();

        notificationManagerCompat.notify(1,notification);
    }

    @Override
    public void cancelAlarm() {
        Logger.e(TAG, "ALARM CANCEL");
        // Extras do not count when PendingIntents are matched, so this Intent equals setAlarm's
        // and getBroadcast returns the pending one. It is removed from the AlarmManager and then
        // cancelled itself.
        PendingIntent sender = PendingIntent.getBroadcast(this, 0, new Intent("com.zentevan.svane.svaneremote"), 0);
        alarmManager.cancel(sender);
        sender.cancel();
        alarm_on = false;
    }

    /**
     * Asks before leaving the app, then opens R.string.svane_url with ACTION_VIEW.
     */
    private void goToWeb() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.web_prompt_title);
        builder.setMessage(R.string.web_prompt);

        builder.setPositiveButton(R.string.open_website, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.svane_url)));
                startActivity(intent);
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
    /**
     * Flips helpMode and passes it both to the current page directly and to the adapter. Then it
     * shows or hides the help texts and the version button, and swaps the help button's
     * background.
     */
    private void togleHelpMode(){
        helpMode = !helpMode;
        BaseFragment frag = getCurrentFragment();

        if(frag != null){
            frag.showHelp(helpMode);
        }

        ((PagerAdapter)viewPager.getAdapter()).setHelp(helpMode);

        if(helpMode){
            findViewById(R.id.svane_info).setVisibility(View.VISIBLE);
            findViewById(R.id.navigation_info).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_help).setBackground(getDrawable(R.drawable.button_exit));
            findViewById(R.id.btn_version).setVisibility(View.VISIBLE);

        }else{
            findViewById(R.id.svane_info).setVisibility(View.GONE);
            findViewById(R.id.navigation_info).setVisibility(View.GONE);
            findViewById(R.id.btn_help).setBackground(getDrawable(R.drawable.button_help));
            findViewById(R.id.btn_version).setVisibility(View.GONE);
        }
    }

    /**
     * Help taps: the central-button help matches the short text updateSvaneButton chose for the
     * same page, the navigation help is fixed, and any other view goes to the current page's own
     * handler.
     */
    public void showExtendedHelpClick(View view){
        switch (view.getId()){
            case R.id.svane_info:
                if(viewPager.getCurrentItem() == FRAGMENT_MEMORY){
                    showExtendedHelp(R.string.info_svane_save_long);
                }else if(viewPager.getCurrentItem() == FRAGMENT_BED_SELECT){
                    showExtendedHelp(R.string.info_refresh_long);
                }else{
                    showExtendedHelp(R.string.info_svane_long);
                }
                break;
            case R.id.navigation_info:
                showExtendedHelp(R.string.info_navigation_long);
                break;
            default:
                BaseFragment frag = getCurrentFragment();
                frag.showExtendedHelpClick(view);
                break;
        }
    }

    @Override
    public void showExtendedHelp(int text){
        createCustomAlert(this, text);
    }

    /**
     * Non-cancelable dialog with a 0 to 100 scale. Style 0, ProgressDialog.STYLE_SPINNER, is used
     * at DFU start, and 1, STYLE_HORIZONTAL, once progress reports begin; the DFU receiver
     * dismisses it on completion, abort or error.
     */
    public Dialog showProgressDialog(int style) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getString(R.string.update_software));
        progressDialog.setMessage(getString(R.string.boot_progress));
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(style);
        progressDialog.setCancelable(false);
        progressDialog.show();
        return progressDialog;
    }

    public void createCustomAlert(Context context, int text) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setMessage(text);
        alertDialog.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.setCancelable(true);
        AlertDialog customAlert = alertDialog.create();
        // Must be requested before show sets up the content; this variant has no title.
        customAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        customAlert.show();
    }

    /**
     * Titled variant; the DFU receiver uses it for success and error.
     */
    public void createCustomAlert(int title, int text) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getString(title));
        alertDialog.setMessage(text);
        alertDialog.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.setCancelable(true);
        alertDialog.create().show();
    }

    /**
     * Confirmation for changeVersion; Cancel only dismisses.
     */
    public void showVersionChange() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.switch_to_legacy);
        alertDialog.setMessage(R.string.info_legacy);
        alertDialog.setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        changeVersion();
                    }
                });
        alertDialog.setNegativeButton(R.string.cancel_btn,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.setCancelable(true);
        alertDialog.create().show();
    }

    @Override
    public Typeface getClockFont(){
        return clockFont;
    }

    /**
     * Finds the current page by the tag "android:switcher:" + pager id + ":" + item, the form
     * FragmentPagerAdapter gives its pages. Returns null before the pager exists, or when no
     * fragment carries that tag yet.
     */
    public BaseFragment getCurrentFragment(){
        if(viewPager != null){
            return (BaseFragment)getSupportFragmentManager().findFragmentByTag("android:switcher:"+viewPager.getId()+":"+viewPager.getCurrentItem());
        }
        return null;
    }

    /**
     * Save: an empty name only closes the dialog, and a name already used by another address is
     * refused with a toast; otherwise the name is stored and the map written to file at once. The
     * same address may keep its own name. Delete removes the entry in memory only, so the file
     * changes at the next savePreferences.
     */
    public void showSaveDialog(final String address) {
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(R.string.save_dialog_title);
        alertDialog.setMessage(getString(R.string.name_bed_with_address) + address);
        final EditText input = new EditText(this);
        input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        alertDialog.setView(input);
        alertDialog.setIcon(R.drawable.smallsvane);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.save_btn),
                new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = input.getText().toString();
                        if (name.isEmpty()) {
                            alertDialog.cancel();
                            return;
                        }
                        //check if some one already has that name
                        for (Map.Entry<String, String> entry : KnownDevices.entrySet()) {
                            if (entry.getValue().equals(name) && !entry.getKey().equals(address)) {
                                Toast.makeText(getApplicationContext(), R.string.another_bed_has_this_name, Toast.LENGTH_LONG).show();
                                alertDialog.cancel();
                                return;
                            }
                        }

                        if (KnownDevices.containsKey(address)) {
                            KnownDevices.remove(address);
                        }
                        KnownDevices.put(address, name);
                        saveObject(KnownDevices, getString(R.string.pref_known_devices));
                        alertDialog.cancel();
                        getCurrentFragment().update();

                    }
                });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.delete_btn),
                new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (KnownDevices.containsKey(address)) {
                            KnownDevices.remove(address);
                        }
                        getCurrentFragment().update();
                    }
                });
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.cancel_btn),
                new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.cancel();
                    }
                });
        alertDialog.show();
    }

    /**
     * Queues the bed for an update with an empty version text and refreshes the list; only the
     * address is kept. The dialog itself comes later from showDeviceUpdateDialog, which flashes
     * BOOTLOAD_FILE_NEW.
     */
    public void showBootloadDialog(String baseAddress, String filename, int v1, int v2, int vr1, int vr2, int vd1, int dv2) {
        // Bootload to new software
        this.devicesToUpdate.add(baseAddress);
        this.deviceVersions.put(baseAddress, "");
        updateDeviceList();
    }

    /**
     * Same as the other variant, but keeps v as the version text the update dialog shows.
     */
    public void showBootloadDialog(String baseAddress, String filename, String deviceName, String v, String vr) {
        // Bootload to new software
        this.devicesToUpdate.add(baseAddress);
        this.deviceVersions.put(baseAddress, v);
        updateDeviceList();
    }

    /**
     * Refreshes the bed list when the bed-select page is current; the other pages show no list.
     */
    private void updateDeviceList(){
        BaseFragment selectFragment = getCurrentFragment();
        if(selectFragment instanceof BedSelectFragment){
            selectFragment.update();
        }
    }

    /**
     * Order matters: the bed leaves the update list, its normal address is kept for reconnecting
     * after completion, and the bootload command goes to that address; only then does DFU start on
     * the incremented address.
     */
    private void runDFUMode(byte[] command, String address, String filename) {

        this.devicesToUpdate.remove(address);
        this.deviceVersions.remove(address);
        baseAddress = address;
        bedService.sendData(command, address);
        afterStartDFUMode(address, filename);
    }

    /**
     * Works out the DFU address from the normal one, asks deviceSelected to connect to it, starts
     * DfuService with "DfuTarg" as the device name, and shows a spinner.
     */
    private void afterStartDFUMode(String address, String filename) {

        // Example: a last byte of 0x10 becomes 0x11; a last byte of 0xff becomes 0x00 and carries
        // into the byte before it.
        byte[] baseMac = BedBleService.hexStringToByteArray(BedBleService.macStringToHexString(address));

        // The device advertises in DFU mode with its address incremented by one
        incrementAtIndex(baseMac, 5);
        String address_bootload = BedBleService.bytesToHex(baseMac);
        address = BedBleService.hexStringToMacString(address_bootload);

        Logger.e(TAG, "OLD ADDRESS: " + baseAddress + "  :: NEW: " + address);

        // The DFU address is not in ConnectedDevices, so this asks the service to connect to it,
        // or shows the two-bed toast at the limit.
        deviceSelected(address);
        starDFU(address, "DfuTarg", filename);
        showProgressDialog(0);
    }

    /**
     * A start posts a stop after SCAN_PERIOD with the same callback, and is ignored while a scan
     * runs; a stop works at any time. After an early stop, the posted stop stays queued and runs
     * later.
     */
    private void scanLeDevice(final boolean enable, final ScanCallback callback) {
        if (enable && !mScanning) {
            // Scan for a fixed period only
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScanning = false;
                    Logger.d(TAG, "Stop le scan");
                    updateSvaneButton();
                    mBluetoothScanner.stopScan(callback);
                }
            }, SCAN_PERIOD);
            mScanning = true;
            Logger.d(TAG, "Start le scan");
            mBluetoothScanner.startScan(callback);
        } else if (!enable) {
            mScanning = false;
            updateSvaneButton();
            Logger.d(TAG, "Stop le scan");
            mBluetoothScanner.stopScan(callback);
        }
    }

    /**
     * Copies the asset into the cache directory only when no file of that name exists there yet,
     * so a changed zip needs a new file name to reach devices. Any failure while copying becomes a
     * RuntimeException.
     */
    private File getBootloaderFile(String filename) {
        Logger.e(TAG, "GET BOOTLOADER FILE");
        File _bootfile = new File(getCacheDir() + "/" + filename);
        if (!_bootfile.exists()) {
            try {
                Logger.e(TAG, "FILE: " + _bootfile.getName() + " EXIST " + filename);
                InputStream in = getAssets().open(filename);
                int size = in.available();
                byte[] buffer = new byte[size];
                in.read(buffer);
                in.close();
                FileOutputStream out = new FileOutputStream(_bootfile);
                out.write(buffer);
                out.close();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        Logger.e(TAG, "FILE: " + _bootfile.getName() + " EXIST " + filename);
        return _bootfile;
    }

/**
 * Starts DfuService directly with the address, the name, automatic file type, the cached zip's
 * path and no bond kept; the service reports through the broadcasts mDfuUpdateReceiver handles.
 */
private void starDFU(String address, String name, String filename) {
    Logger.e(TAG, "*********************** DFU STARTED ****************");
    File bootloader = getBootloaderFile(filename);
    final Uri fileStreamUri = Uri.fromFile(bootloader);

    Intent service = new Intent(RemoteActivity.this, DfuService.class);
    service.putExtra(DfuService.EXTRA_DEVICE_ADDRESS, address);
    service.putExtra(DfuService.EXTRA_DEVICE_NAME, name);
    service.putExtra(DfuService.EXTRA_FILE_TYPE, DfuService.TYPE_AUTO);
    service.putExtra(DfuService.EXTRA_FILE_PATH, fileStreamUri.getPath());
    service.putExtra(DfuService.EXTRA_KEEP_BOND, false);
    startService(service);
}

    /**
     * Same kind of service start as starDFU, but name, file type and bond flag come from the
     * Intent that started this activity, falling back to automatic type and no bond; buttonless
     * DFU is enabled.
     */
    private void startDFUService(String address, String name, String filename) {
        Logger.e(TAG, "START DFU SERVICE");
        File bootloader = getBootloaderFile(filename);
        final Uri fileStreamUri = Uri.fromFile(bootloader);

        final Intent intent = getIntent();
        String mDeviceName = intent.getStringExtra(DfuService.EXTRA_DEVICE_NAME);
        String mFilePath = intent.getStringExtra(DfuService.EXTRA_FILE_PATH);
        String mInitFilePath = intent.getStringExtra(DfuService.EXTRA_INIT_FILE_PATH);
        int mFileType = intent.getIntExtra(DfuService.EXTRA_FILE_TYPE, DfuService.TYPE_AUTO); // default is ZIP file;
        boolean mKeepBond = intent.getBooleanExtra(DfuService.EXTRA_KEEP_BOND, false);

        final Intent service = new Intent(this, DfuService.class);
        service.putExtra(DfuService.EXTRA_DEVICE_ADDRESS, address);
        service.putExtra(DfuService.EXTRA_DEVICE_NAME, mDeviceName);
        service.putExtra(DfuService.EXTRA_FILE_TYPE, mFileType);
        service.putExtra(DfuService.EXTRA_FILE_PATH, fileStreamUri.getPath());
        service.putExtra(DfuService.EXTRA_KEEP_BOND, mKeepBond);
        // Enable the experimental buttonless DFU
        service.putExtra(DfuService.EXTRA_UNSAFE_EXPERIMENTAL_BUTTONLESS_DFU, true);

        startService(service);
    }

    /**
     * Builds the start through DfuServiceInitiator: a zip when mFileType equals TYPE_AUTO,
     * otherwise a bin or hex file together with the init file fields.
     */
    private void startDFU(String address, String name, String filename) {
        Logger.e(TAG, "DFU METHOD: " + address + " , " + name + " , " + filename);
        File bootloader = getBootloaderFile(filename);
        final Uri fileStreamUri = Uri.fromFile(bootloader);

        final DfuServiceInitiator starter = new DfuServiceInitiator(address)
                .setDeviceName(name)
                .setKeepBond(false)
                .setForceDfu(false)
                .setPacketsReceiptNotificationsEnabled(true)
                .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);

        if (mFileType == DfuService.TYPE_AUTO) {
            Logger.e(TAG, "STARTER AUTO: " + fileStreamUri + " , " + bootloader.getPath());
            starter.setZip(fileStreamUri, bootloader.getPath());
        } else {
            Logger.e(TAG, "STARTER AUTO ELSE");
            starter.setBinOrHex(mFileType, fileStreamUri, bootloader.getPath())
                    .setInitFile(mInitFileStreamUri, mInitFilePath);
        }
        starter.start(this, DfuService.class);
    }

    /**
     * Reports the shared connected flag; no Bluetooth bond state is read.
     */
    public boolean isDeviceBonded() {
        if (connected) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Position 0 copies the first four entries of bothSensorsValues into the position of the bed
     * with this address; the list needs four entries, and the bed must be in ConnectedDevices.
     */
    public void handleCommand(int position, byte[] data, String address) {
        Logger.e(TAG, "*************************IS HANDLE COMMAND ");
        switch (position) {
            case 0 :
                ConnectedDevices.get(ConnectedDevices.indexOf(new Bed(address))).setPosition(new byte[]{bothSensorsValues.get(0), bothSensorsValues.get(1), bothSensorsValues.get(2), bothSensorsValues.get(3)});
                break;
        }
    }

    /**
     * Example: {1, -2} gives "{1, -2, }"; null, a position not read, gives "null".
     */
    private String printBytes(byte[] data) {
        if (data == null) {
            return "null";
        }
        String output = "{";

        for (int i = 0; i < data.length; i++) {
            // Each byte is printed signed and followed by ", ", including the last one.
            output += data[i] + ", ";
        }

        output += "}";

        return output;
    }

    /**
     * Handles the replies that mGattUpdateReceiver does not handle itself.
     */
    public void handleCommand(byte[] data, String address) {
        Logger.d(TAG, "Data from device -> " + BedBleService.bytesToHex(data));

        // Replies are keyed on their first byte. The software version reply expects at least six
        // bytes: software main and sub revision at indices 2 and 3, hardware main and sub
        // revision at 4 and 5.
        switch (data[0]) {
            case LinonPIProtocol.SW_REVISION: { // Software Version
                byte mv = data[2];
                byte sv = data[3];
                byte hmv = data[4]; // Hardware version
                byte hsv = data[5];
                if (hmv == HW_MAIN_REW_16 && hsv == HW_SUB_REW_0) {
                    // && binds tighter than ||, so any main revision other than 16 queues an
                    // update, and with main 16 only a sub revision below 5 does: 16.3 queues, 16.5
                    // and 16.7 do not, and 17.0 does.
                    if (mv != CURRENT_SW_MAIN_REW ||
                            sv != CURRENT_SW_SUB_REW_16_0 && mv <= CURRENT_SW_MAIN_REW && sv < CURRENT_SW_SUB_REW_16_0) {
                        // Software is outdated
                        Logger.i(TAG, "Old software, request bootload");
                        showBootloadDialog(address, BOOTLOAD_FILE_HW_16_0, mv, sv, CURRENT_SW_MAIN_REW, CURRENT_SW_SUB_REW_16_0, hmv, hsv);
                    }
                } else if (hmv == HW_MAIN_REW_16 && hsv == HW_SUB_REW_1) {
                    // Same rule with sub revision 11 for hardware 16.1: 16.9 queues, 16.11 does
                    // not.
                    if (mv != CURRENT_SW_MAIN_REW ||
                            sv != CURRENT_SW_SUB_REW_16_1 && mv <= CURRENT_SW_MAIN_REW && sv < CURRENT_SW_SUB_REW_16_1) {
                        // Software is outdated
                        Logger.i(TAG, "Old software, request bootload");
                        showBootloadDialog(address, BOOTLOAD_FILE_HW_16_1, mv, sv, CURRENT_SW_MAIN_REW, CURRENT_SW_SUB_REW_16_1, hmv, hsv);
                    }
                }
                break;
            }
            // Position reply: bytes 2 to 5 become the bed's stored position, which the
            // go-to-position rewrite and the memory save read.
            case 63: // Get position returned
                ConnectedDevices.get(ConnectedDevices.indexOf(new Bed(address)))
                        .setPosition(new byte[]{data[2], data[3], data[4], data[5]});
                break;
            default:
                Logger.d(TAG, "Unknown command. Not handled");
        }
    }

    /**
     * Adds one to baseMac[i] in place. A byte equal to 0xff becomes 0 and the carry moves to index
     * i - 1; at index 0 the carry is dropped. Example: {..., 0x12, 0xff} becomes {..., 0x13,
     * 0x00}, and {..., 0x12, 0x7f} becomes {..., 0x12, 0x80}.
     */
    private void incrementAtIndex(byte[] baseMac, int i) {
        if (baseMac[i] == (byte) 0xff) {
            baseMac[i] = (byte) 0;
            if (i > 0) incrementAtIndex(baseMac, i - 1);
        } else {
            baseMac[i]++;
        }
    }

    /**
     * Entry point through which pages start or stop scans.
     */
    @Override
    public void requestLEScan(boolean enable, ScanCallback callback) {
        scanLeDevice(enable, callback);
    }

    /**
     * The naming dialog returns at once, so the page update here runs before the user answers;
     * Save updates the page again.
     */
    @Override
    public void saveDevice(String address) {
        showSaveDialog(address);
        getCurrentFragment().update();
    }

    /**
     * Toggles a bed: a connected bed is disconnected, and a new one is connected while below the
     * limit. The result arrives later as a broadcast, so ConnectedDevices is not changed here.
     */
    @Override
    public void deviceSelected(String address) {
        Logger.e(TAG, "DEVICE SELECTED: " + address);
        if (ConnectedDevices.contains(new Bed(address))) {//were previously connected
            // Recorded before disconnecting, so the disconnect broadcast can recognize a user
            // disconnect and drop the bed from LastConnectedDevices.
            UserDisconnect.add(address);
            bedService.disconnect(address);
            // A bed the user disconnects is no longer offered an update.
            devicesToUpdate.remove(address);
            updateDeviceList();
        } else { //were not connected before
            // Connect for the first time
            if (ConnectedDevices.size() >= MAX_CONNECTED_BEDS) {
                Toast.makeText(RemoteActivity.this, R.string.cannot_connet_more_than_2, Toast.LENGTH_LONG).show();
            } else {
                bedService.connect(address);
            }
        }
    }

    //Bluetooth connection to the bed or to the device
    //This connects to the bedService and receives the intent from BedBleService
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Every action handled here reads the bed's address from this extra.
            final String address = intent.getStringExtra("address");
            if ("com.zentevan.svane.svaneremote.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                Logger.e(TAG, "ACTION_GATT_CONNECTED");
                // connected is one flag shared by all beds: set while at least one bed is
                // connected.
                connected = true; // Set link to bed
                //Check if we already have this device or not
                if (!ConnectedDevices.contains(new Bed(address))) {
                    // The RSSI extra falls back to Short.MIN_VALUE when absent.
                    ConnectedDevices.add(new Bed(address, intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE)));
                }
                getCurrentFragment().update();
            } else if ("com.zentevan.svane.svaneremote.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                Logger.e(TAG, "ACTION_GATT_DISCONNECTED");
                ConnectedDevices.remove(new Bed(address));
                connected = !ConnectedDevices.isEmpty(); // Clear link when no bed is left
                //Check if the user disconnected this device manually
                if (UserDisconnect.contains(address)) {
                    if (LastConnectedDevices.contains(address)) {
                        LastConnectedDevices.remove(address);
                    }
                    UserDisconnect.remove(address); //they are canceled out
                }
                // Each disconnected bed's GATT is closed by address, whether or not the user asked
                // for the disconnect.
                bedService.close(address);

                getCurrentFragment().update();
            } else if ("com.zentevan.svane.svaneremote.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                Logger.e(TAG, "ACTION_GATT_SERVICES_DISCOVERED");
                // Later commands use the protocol the service chose for this bed.
                protocol = bedService.getProtocol();
                // Read the device information, 1 second between the reads; the later reads are
                // posted, so that the main thread is not held meanwhile
                bedService.readData(address, UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"), UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb"));
                // In the standard Device Information service 180a, 2a26 holds the firmware
                // revision, 2a27 the hardware revision and 2a29 the manufacturer name; only the
                // 2a26 reply is acted on below.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (bedService != null) {
                            bedService.readData(address, UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"), UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb"));
                        }
                    }
                }, 1000);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (bedService != null) {
                            bedService.readData(address, UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"), UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb"));
                        }
                    }
                }, 2000);
            } else if ("com.zentevan.svane.svaneremote.bluetooth.le.ACTION_NOTIFY_SET".equals(action)) {
                Logger.e(TAG, "ACTION_NOTIFY_SET");
                // Once notifications are on, the bed is asked for its software version; the reply
                // comes back as data and reaches handleCommand.
                bedService.sendData(protocol.requestSoftware(), address);
            } else if ("com.zentevan.svane.svaneremote.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                Logger.e(TAG, "ACTION_DATA_AVAILABLE");
                final byte[] data = intent.getByteArrayExtra("com.zentevan.svane.svaneremote.bluetooth.le.EXTRA_DATA");
                serviceUUID = intent.getStringExtra("SERVICE");
                characteristicUUID = intent.getStringExtra("CHARACTERISTIC");
                characteristicName = intent.getStringExtra("CHARACTERISTIC_NAME");
                /*
                When the firmware revision has been read, call checkVersion to see
                whether the device needs an update
                */
                if (serviceUUID.equals("0000180a-0000-1000-8000-00805f9b34fb")) {
                    if (characteristicUUID.equals("00002a26-0000-1000-8000-00805f9b34fb")) {
                        // Prints asset file names to standard output; its result is ignored.
                        listAssetFiles("");
                        // The firmware revision is taken from the CHARACTERISTIC_NAME extra, not
                        // from data, so checkVersion's parsing rules apply to that string.
                        checkVersion(data, address, characteristicName);
                    }
                }else if (serviceUUID.equals("0000abcb-0000-1000-8000-00805f9b34fb") && characteristicUUID.equals("0000143d-0000-1000-8000-00805f9b34fb")) {
                    // Kept for a memory save from the central button; the next reading from the
                    // same characteristic overwrites it.
                    positionsSaveAfterRead.put("HEAD", data);
                } else if (serviceUUID.equals("0000c258-0000-1000-8000-00805f9b34fb") && characteristicUUID.equals("0000143d-0000-1000-8000-00805f9b34fb")) {
                    positionsSaveAfterRead.put("FEET", data);
                }else if (data[0] == 0x10) {
                    ConnectedDevices.get(ConnectedDevices.indexOf(new Bed(address)))
                            .setPosition(new byte[]{data[2], data[3], data[4], data[5]});
                } else {
                    // Other replies, such as the software version that requestSoftware() asks for
                    handleCommand(data, address);
                }

            }
        }
    };

    /*
    * Store versions of devices here, for now until we can connect to them and read the versions
    * */
    private Map<String, String> deviceVersions = new HashMap<>();
    /*
     The BroadcastReceiver that listens to event from the Dfu service
     register with this class
     */
    private final BroadcastReceiver mDfuUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            switch (action) {
                case DfuService.BROADCAST_PROGRESS: {
                    // Named states such as connecting or completed are handled first; any other
                    // value is a percentage for the progress bar.
                    final int progress = intent.getIntExtra(DfuService.EXTRA_DATA,0);
                    final float speed = intent.getFloatExtra(DfuService.EXTRA_SPEED_B_PER_MS, 0.0f);
                    final float avgSpeed = intent.getFloatExtra(DfuService.EXTRA_AVG_SPEED_B_PER_MS,0.0f);
                    final int currentPart = intent.getIntExtra(DfuService.EXTRA_PART_CURRENT,0);
                    final int totalParts = intent.getIntExtra(DfuService.EXTRA_PARTS_TOTAL, 0);

                    switch (progress){
                        case DfuService.PROGRESS_CONNECTING:
                            Logger.i(TAG, "DFU:Connecting"); break;
                        case DfuService.PROGRESS_STARTING:
                            Logger.i(TAG, "DFU:Starting"); break;
                        case DfuService.PROGRESS_ENABLING_DFU_MODE:
                            Logger.i(TAG, "DFU:Enabeling DFU Mode"); break; //-3
                        case DfuService.PROGRESS_VALIDATING:
                            Logger.i(TAG,"DFU:Validating"); break;
                        case DfuService.PROGRESS_DISCONNECTING:
                            Logger.i(TAG,"DFU:Disconnection"); break;
                        case DfuService.PROGRESS_COMPLETED:
                            // Success: the progress is dismissed, the user is told, and the bed is
                            // reconnected by its normal address.
                            Logger.i(TAG, "DFU:Completed");
                            if (progressDialog != null){
                                progressDialog.dismiss();

                            }
                            progressDialog = null;
                            createCustomAlert(R.string.success, R.string.boot_success);
                            Logger.e(TAG, "baseAddress " + baseAddress);
                            // Reconnects the bed by the normal address stored when its update
                            // started.
                            deviceSelected(baseAddress);
                            break;
                        case DfuService.PROGRESS_ABORTED:
                            Logger.i(TAG, "DFU:Aborted");
                            if (progressDialog != null){
                                progressDialog.dismiss();
                            }
                            progressDialog = null;
                            createCustomAlert(R.string.error, R.string.boot_error);
                            break;
                        default:
                            // Progress 0 swaps the spinner from afterStartDFUMode for a horizontal
                            // bar, and later values fill it; without a dialog the value is only
                            // logged.
                            if(progressDialog != null){
                                if(progress == 0){
                                    progressDialog.dismiss();
                                    showProgressDialog(1);
                                }else{
                                    progressDialog.setProgress(progress);
                                }
                            }
                            Logger.i(TAG,"Progress:"+progress
                                    +", Speed:"+speed
                                    +" ,avgSpeed:" + avgSpeed
                                    +", CurrentPrt:"+currentPart
                                    + "PartsTot:" + totalParts);
                    }
                    break;
                }
                case DfuService.BROADCAST_ERROR: {
                    final int error = intent.getIntExtra(DfuService.EXTRA_DATA,0);
                    final int errorType = intent.getIntExtra(DfuService.EXTRA_ERROR_TYPE, 0);
                    // Communication-state errors are decoded as connection errors and others as
                    // GATT errors; in both cases the progress is closed and an error is shown.
                    if (errorType != DfuService.ERROR_TYPE_COMMUNICATION_STATE){
                        Logger.e(TAG,"Error:" + error + "Error Type:" + errorType + ", " + GattError.parse(error));
                    }else{
                        Logger.e(TAG, "Error:" + error + "Error Type:" + errorType + ", " + GattError.parseConnectionError(error));
                    }
                    if(progressDialog != null){progressDialog.dismiss();}
                    progressDialog = null;
                    createCustomAlert(R.string.error, R.string.boot_error);
                    break;
                }
                default:

                    break;
            }
        }
    };

    /**
     * Only logs two DFU events; it is registered and unregistered with the activity's resume and
     * pause.
     */
    private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(final String deviceAddress) {
            Logger.e(TAG, "ON DEVICE CONNECTING");
        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
            Logger.e(TAG, "ON DFU PROCESS STARTING");
        }

    };

    /**
     * CB for general bluetooth scanning
     * */
    private ScanCallback onStartUpLEScanCallback = new ScanCallback() {
        @Override
        public void onBatchScanResults(final List<ScanResult> results) {
            super.onBatchScanResults(results);
            // Each result in LastConnectedDevices that is not connected is reconnected while fewer
            // than MAX_CONNECTED_BEDS beds are connected. The count changes only when a connect
            // broadcast arrives, not when deviceSelected asks.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < results.size(); i++) {
                        BluetoothDevice bluetoothDevice = results.get(i).getDevice();
                        if (LastConnectedDevices.contains(bluetoothDevice.getAddress()) && !ConnectedDevices.contains(new Bed(bluetoothDevice.getAddress())) && ConnectedDevices.size() < RemoteActivity.MAX_CONNECTED_BEDS) {
                            deviceSelected(bluetoothDevice.getAddress());
                        }
                    }
                }
            });
        }

        @Override
        public void onScanFailed(final int error) {
            super.onScanFailed(error);
            Logger.e(TAG, "Failed to scan LE devices. ErrorCode: " + error);
        }

        @Override
        public void onScanResult(final int callbackType,final ScanResult result) {
            super.onScanResult(callbackType, result);
            // Same reconnect rule as for batch results, applied to a single result.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BluetoothDevice bluetoothDevice = result.getDevice();
                    if (LastConnectedDevices.contains(bluetoothDevice.getAddress()) && !ConnectedDevices.contains(new Bed(bluetoothDevice.getAddress())) && ConnectedDevices.size() < RemoteActivity.MAX_CONNECTED_BEDS) {
                        deviceSelected(bluetoothDevice.getAddress());
                    }
                }
            });
        }
    };

    /**
     * Keeps the service once bound; if the service cannot initialize Bluetooth, the activity
     * finishes.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            bedService = ((BedBleService.LocalBinder) service).getService();
            if (!bedService.initialize()) {
                Logger.e(TAG, "Unable to initialize Bluetooth");
                finish();
            }

            if (ConnectedDevices != null) {
                for (String item : LastConnectedDevices) {
                    if (ConnectedDevices.size() >= RemoteActivity.MAX_CONNECTED_BEDS) {
                        break;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Runs when the connection to the service is lost; close runs before the reference is
            // dropped.
            bedService.close();
            bedService = null;
        }
    };

    /*
    * Lists the files in the assets folder recursively
    * */
    private boolean listAssetFiles(String path) {

        // Walks the asset tree from path: an entry with children is treated as a folder and
        // descended into, one without as a file. A listing error returns false and stops the walk.
        String [] list;
        try {
            list = getAssets().list(path);
            if (list.length > 0) {
                // This is a folder
                for (String file : list) {
                    if (!listAssetFiles(path + "/" + file))
                        return false;
                    else {
                        // This is a file
                        System.out.println("File: " + file);
                    }
                }
            }
        } catch (IOException e) {
            return false;
        }

        return true;
    }

    /*
    * A method to check the informations of the device about version
    * */
    private void checkInformationsAboutVersion(byte[] data, String characteristicName) {
        // Only logs the bytes.
        Logger.e(TAG, "CHECK INFO ABOUT: " + printBytes(data));
    }
}
