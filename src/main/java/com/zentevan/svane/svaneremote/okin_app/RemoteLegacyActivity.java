/*
 * Runs a remote for an adjustable bed over classic Bluetooth through a FurniBusService, with a
 * ViewPager of four control pages (0 single motor, 1 memory, 2 dual motor, 3 alarm). onStart makes
 * sure Bluetooth is on and creates the service with mBluetootHandler for its callbacks. onResume
 * connects it to the first matching bonded device, and onStop stops it again. Menu taps and swipes
 * both end in switchFragment, which restyles the menu and the central button; touches on that
 * button become stop, mode-switch or memory commands through sendCommand. Fragments call back
 * through OnFragmentInteractionListener to send commands, pick a memory slot or set and cancel the
 * wake-up alarm.
 */
package com.zentevan.svane.svaneremote.okin_app;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zentevan.svane.svaneremote.R;
import com.zentevan.svane.svaneremote.activities.RemoteActivity;
import com.zentevan.svane.svaneremote.enums.BluetoothCommand;
import com.zentevan.svane.svaneremote.fragments.BaseFragment;
import com.zentevan.svane.svaneremote.helpers.Logger;
import com.zentevan.svane.svaneremote.helpers.OnFragmentInteractionListener;
import com.zentevan.svane.svaneremote.protocol.BedProtocol;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Set;
import java.util.UUID;

/**
 * Hosts the pager and the central button, and routes every command from the pages and the button
 * to the one FurniBusService instance.
 */
public class RemoteLegacyActivity extends FragmentActivity implements View.OnClickListener, View.OnTouchListener,
        OnFragmentInteractionListener {

    /**
     * Log tag used for every Logger call in this activity.
     */
    private static final String TAG = "SvaneRemoteLegacy";
    /**
     * Gates the lifecycle and state-change log lines; with true they are always written.
     */
    private static final boolean D = true;

    /**
     * Values of selected_save_slot; savePos maps 0, 1 and 2 to the three memory key codes and any
     * other value, including MEMORY_NONE, to the stop-all key.
     */
    public static final int MEMORY_SVANE = 0;
    public static final int MEMORY_MEM1 = 1;
    public static final int MEMORY_MEM2 = 2;
    public static final int MEMORY_NONE = -1;

    /**
     * Values of current_mode; setMode accepts only these two and ignores anything else.
     */
    public static final int MODE_SINGLE = 1;
    public static final int MODE_DUAL = 2;

    /**
     * Extra key under which setAlarm puts the text of the alarm broadcast.
     */
    public static final String ALARM_MESSAGE = "alarm_message";

    final int SOCKET_CONNECTED = 1;
    final int DATA_RECEIVED = 2;
    final int MESSAGE_READ = 3;

    // Intent request codes
    private static final int REQUEST_CONNECT_DEVICE = 1;
    /**
     * Request code for the system enable-Bluetooth prompt; onActivityResult matches on it.
     */
    private static final int REQUEST_ENABLE_BT = 2;

    // UUID for connection port
    private static final UUID FURNIBUS_UUID = UUID
            .fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Starts in single mode and is changed only by setMode; switchFragment and onTouch compare it
     * with the page to decide whether the central button shows "activate".
     */
    int current_mode = MODE_SINGLE;
    /**
     * Set by memorySelected when a page picks a slot, and reset to MEMORY_NONE at the end of
     * savePos; while it is not MEMORY_NONE the memory page shows "save" on the central button.
     */
    int selected_save_slot = MEMORY_NONE;

    /**
     * Kept only in memory: setAlarm sets it, cancelAlarm clears it, and a new instance starts with
     * false.
     */
    boolean alarm_on = false;
    /**
     * Flipped by togleHelpMode; switchFragment reads it to refresh the short help text on every
     * page change.
     */
    boolean helpMode = false;

    /**
     * Main-thread Handler created in onCreate; savePos posts its timed steps here, and onDestroy
     * clears it.
     */
    Handler mHandler;
    /**
     * Static, so it is fetched once in onStart and shared by every instance of this activity;
     * setAlarm and cancelAlarm use it.
     */
    public static AlarmManager alarmManager;
    /**
     * Holds the broadcast intent of the last setAlarm call.
     */
    PendingIntent pendingIntent;

    BluetoothAdapter mBluetoothAdapter = null;

    ViewPager viewPager;
    LegacyAdapter pAdapter = null;

    /**
     * Created once, either in onStart when Bluetooth is already on or in onActivityResult after
     * the user enables it. It stays null until then, and sendCommand does nothing while it is
     * null.
     */
    private FurniBusService furniBus = null;

    Typeface clockFont;

    /**
     * Loaded from preferences in onCreate; changeVersion overwrites and stores it before switching
     * activities.
     */
    String version;

    private FragmentChangeListener fragmentChangeListner = new FragmentChangeListener();

    /**
     * Only onPageSelected acts, so swiping to a page restyles the menu and central button the same
     * way a menu tap does.
     */
    private class FragmentChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int position) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            switchFragment(position);
        }
    }

    /**
     * Returns the stored version; when nothing is stored it falls back to the field's current
     * value.
     */
    private String getVersion(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getString(getString(R.string.pref_version), version);
    }
    /**
     * commit writes synchronously, so the new value is stored before changeVersion starts the next
     * activity.
     */
    private void setVersion(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(getString(R.string.pref_version), version);
        Logger.d(TAG,"Version ==>" + version);
        editor.commit();
    }

    /**
     * Stores the other version, starts RemoteActivity and finishes this one, so Back does not
     * return to this remote.
     */
    public void changeVersion(){
        version = RemoteActivity.VERSION_LINON_PI;
        setVersion();

        Intent serverIntent = new Intent(this, RemoteActivity.class);
        startActivity(serverIntent);
        finish();
    }

    /**
     * Confirmation dialog; only the positive button calls changeVersion, while cancel or dismiss
     * leaves everything as it is.
     */
    public void showVersionChange(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.switch_to_ble);
        builder.setMessage(R.string.info_remote);
        builder.setPositiveButton(R.string.yes, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                changeVersion();
            }
        });
        builder.setNegativeButton(R.string.cancel_btn, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setCancelable(true);
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_remote);
        // Created before the Bluetooth check, so onDestroy still has a handler to clear when the
        // activity finishes early below.
        mHandler = new Handler();

        // Get local Bluetooth adapter
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Loaded once here and handed to the pages through getClockFont.
        clockFont = Typeface.createFromAsset(getAssets(), "fonts/DS-DIGI.TTF");

        // Add ViewPager, also when recreated: the adapter finds the restored pages by their tags
        viewPager = (ViewPager) findViewById(R.id.fragment_container);
        pAdapter = new LegacyAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pAdapter);
        viewPager.addOnPageChangeListener(fragmentChangeListner);

        // Load Button Images
        ImageButton btn_single_motor = (ImageButton) findViewById(R.id.btn_menu_single_motor);
        ImageButton btn_dual_motor = (ImageButton) findViewById(R.id.btn_menu_dual_motor);
        // switchFragment resets all four menu icons later anyway; this sets the dual icon before
        // any page has been selected.
        btn_dual_motor.setImageResource(R.drawable.button_dualmotor_inactive);
        ImageButton btn_memory = (ImageButton) findViewById(R.id.btn_menu_memory);
        ImageButton btn_alarm = (ImageButton) findViewById(R.id.btn_menu_alarm);
        ImageButton btn_web = (ImageButton) findViewById(R.id.btn_web);
        ImageButton btn_help = (ImageButton) findViewById(R.id.btn_help);
        RelativeLayout btn_svane = (RelativeLayout) findViewById(R.id.btn_svane);
        Button btn_version = (Button) findViewById(R.id.btn_version);
        btn_version.setText(R.string.switch_to_ble);

        // Attach Button Listeners
        btn_version.setOnClickListener(this);
        btn_single_motor.setOnClickListener(this);
        btn_dual_motor.setOnClickListener(this);
        btn_memory.setOnClickListener(this);
        btn_alarm.setOnClickListener(this);
        btn_web.setOnClickListener(this);
        btn_help.setOnClickListener(this);
        // A touch listener instead of a click listener, because onTouch must react to both press
        // and release.
        btn_svane.setOnTouchListener(this);

        version = getVersion();
    }

    /**
     * When Bluetooth is off, the service is not created here; the enable prompt's result arrives
     * in onActivityResult, which creates it and connects. Otherwise onResume does the connecting.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (D) Logger.e(TAG, "++ ON START ++");

        // If BT is not on, request that it be enabled.
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
            // Otherwise, setup the session
        } else {
            if (furniBus == null) {
                Logger.i(TAG,"Creating new furnibuss");
                furniBus = new FurniBusService(this, mBluetootHandler);
            }
        }
        // Only the first instance in the process sets this static; later instances reuse it.
        if(alarmManager == null) {
            alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        }
    }

    /**
     * Connects only when the service exists and reports STATE_NONE, so returning to the screen
     * reconnects without connecting twice.
     */
    @Override
    protected synchronized void onResume() {
        super.onResume();
        if (D) Logger.e(TAG, "+ ON RESUME +");

        if(furniBus != null){
            Logger.i(TAG, "Furnibuss exists");
            if(furniBus.getState() == FurniBusService.STATE_NONE){
                Logger.i(TAG, "Should try and connect!");
                getAndConnectFurniBusDevice();
            }
        }
    }

    @Override
    protected synchronized void onPause() {
        super.onPause();
        if (D) Logger.e(TAG, "- ON PAUSE -");
    }

    /**
     * Stops the service whenever the activity leaves the screen but keeps the object, so onResume
     * can reconnect it.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (furniBus != null) {
            furniBus.stop();
        }
        if (D) Logger.e(TAG, "-- ON STOP --");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any savePos steps still queued, so none of them touches views or sends commands
        // after destruction.
        mHandler.removeCallbacksAndMessages(null);
        if (D) Logger.e(TAG, "--- ON DESTROY ---");
    }

    /**
     * The page indices do not follow the menu order: single motor 0, memory 1, dual motor 2, alarm
     * 3. setCurrentItem reaches switchFragment through onPageSelected when the page changes.
     */
    @Override
    public void onClick(View v) {
        Logger.e(TAG,"************************remoteLegacyOnClick");
        switch (v.getId()) {
            case R.id.btn_menu_single_motor:
                viewPager.setCurrentItem(0, true);
                break;
            case R.id.btn_menu_dual_motor:
                viewPager.setCurrentItem(2, true);
                break;
            case R.id.btn_menu_memory:
                viewPager.setCurrentItem(1, true);
                break;
            case R.id.btn_menu_alarm:
                viewPager.setCurrentItem(3, true);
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
            default:
                break;
        }
    }

    /**
     * On release or cancel, the memory page with its label showing saves, as when a slot is
     * chosen; a page whose mode does not match current_mode switches mode; otherwise stop-all is
     * sent. switchFragment then refreshes the button. Example: in single mode on page 2, release
     * calls setMode(MODE_DUAL), and switchFragment(2) replaces "activate" with the image. On
     * press, when no label shows and the page matches the mode, KEYCODE_MEM_0 goes to sendCommand
     * unwrapped.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        TextView btn_svane_txt;
        RelativeLayout btn_svane_layout;
        btn_svane_txt = (TextView) findViewById(R.id.btn_svane_txt);
        btn_svane_layout = (RelativeLayout) findViewById(R.id.btn_svane);
        Logger.e(TAG,"************************remoteLegacyOnTouch");

        if (v.getId() == R.id.btn_svane) {
            int pos = viewPager.getCurrentItem();
            if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {

                if (pos == 1 && btn_svane_txt.getVisibility() == View.VISIBLE) {
                    btn_svane_layout.setSelected(true);
                    savePos();
                } else {
                    if (current_mode == MODE_SINGLE && pos == 2) {
                        setMode(MODE_DUAL);
                    } else if (current_mode == MODE_DUAL && pos == 0) {
                        setMode(MODE_SINGLE);
                    } else {
                        sendCommand(FurniBusPacket.createSimpleCommand((byte) 0xE0, (byte) 0xFE,
                                FurniBusPacket.KEYCODE_STOP_ALL, (byte) 0x05));
                    }
                }

                switchFragment(pos);

            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (btn_svane_txt.getVisibility() != View.VISIBLE) {
                    if ((current_mode == MODE_SINGLE && pos == 0)
                            || (current_mode == MODE_DUAL && pos == 2)) {
                        sendCommand(FurniBusPacket.KEYCODE_MEM_0);
                    }
                }
            }
        }

        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false;
    }

    public void getAndConnectFurniBusDevice(){
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

        // An error alert appears only when there are no bonded devices or furniBus is null. If no
        // bonded device name contains "OKIN-i", nothing happens. Only the first match is
        // connected; a device whose name is not known yet is passed over.
        if (pairedDevices.size() > 0 && furniBus != null) {
            for (BluetoothDevice device : pairedDevices) {
                if(device.getName() != null && device.getName().contains("OKIN-i")){
                    furniBus.connect(device);
                    break;
                }
            }
        }else{
            createCustomAlert(R.string.error, R.string.bt_connection_error);
        }
    }

    /**
     * current_mode is set before the command goes out, so a switchFragment call right after it, as
     * in onTouch, already sees the new mode.
     */
    public void setMode(int mode) {
        if (mode == MODE_SINGLE) {
            current_mode = mode;
            sendCommand(FurniBusPacket.createSimpleCommand((byte) 0xE0, (byte) 0xFE,
                    FurniBusPacket.KEYCODE_SINGLE_MODE, (byte) 0x05));
        } else if (mode == MODE_DUAL) {
            current_mode = mode;
            sendCommand(FurniBusPacket.createSimpleCommand((byte) 0xE0, (byte) 0xFE,
                    FurniBusPacket.KEYCODE_DUAL_MODE, (byte) 0x05));
        }
    }

    public void savePos() {
        // The runnable is posted 10 ms later to the activity's Handler on the UI thread, which is
        // what lets the view updates at the end run here. It sends the save key, posts itself
        // again 1000 ms later for the next one, and after the third waits 1000 ms plus 750 ms,
        // about 3.75 s in all, before the final command is sent; the thread is free in between.
        // onDestroy drops what is still to come.
        mHandler.postDelayed(new Runnable() {
            // Lives in the anonymous instance, so re-posting this same runnable keeps the count of
            // save commands already sent.
            int saves = 0;

            @Override
            public void run() {
                if (saves < 3) {
                    sendCommand(FurniBusPacket.createSimpleCommand((byte) 0xE0, (byte) 0xFE,
                            FurniBusPacket.KEYCODE_SAVE_MEM_POS, (byte) 0x05));
                    saves++;
                    // Trace: after the first and second sends saves is 1 and 2, so the delay is
                    // 1000 ms; after the third it is 3 and the delay is 1750 ms, after which the
                    // branch below runs.
                    mHandler.postDelayed(this, saves < 3 ? 1000 : 1750);
                    return;
                }
                byte[] keyCode;
                switch (selected_save_slot) {
                    case 0:
                        keyCode = FurniBusPacket.KEYCODE_MEM_0;
                        break;
                    case 1:
                        keyCode = FurniBusPacket.KEYCODE_MEM_1;
                        break;
                    case 2:
                        keyCode = FurniBusPacket.KEYCODE_MEM_2;
                        break;
                    default:
                        keyCode = FurniBusPacket.KEYCODE_STOP_ALL;
                        break;
                }
                sendCommand(FurniBusPacket.createSimpleCommand((byte) 0xE0, (byte) 0xFE,
                        keyCode, (byte) 0x05));


                // Resetting before switchFragment makes the memory page show the image again
                // instead of "save".
                selected_save_slot = MEMORY_NONE;
                switchFragment(viewPager.getCurrentItem());
                getCurrentFragment().update();
                RelativeLayout btn_svane_layout = (RelativeLayout) findViewById(R.id.btn_svane);
                btn_svane_layout.setSelected(false);
            }
        }, 10);
    }

    /**
     * Resets all four menu icons to inactive and hides both parts of the central button. It then
     * sets the short help text from the pager's current item, which may differ from position, and
     * activates only the icon and button state for position. INVISIBLE keeps the label's space
     * while the image shows. onTouch and showExtendedHelpClick read the label's visibility and
     * text set here to decide what the button does.
     */
    public void switchFragment(int position) {
        ImageButton btn_single_motor = (ImageButton) findViewById(R.id.btn_menu_single_motor);
        ImageButton btn_dual_motor = (ImageButton) findViewById(R.id.btn_menu_dual_motor);
        ImageButton btn_memory = (ImageButton) findViewById(R.id.btn_menu_memory);
        ImageButton btn_alarm = (ImageButton) findViewById(R.id.btn_menu_alarm);

        RelativeLayout btn_svane_layout;
        ImageView btn_svane_img;
        TextView btn_svane_txt;

        btn_svane_layout = (RelativeLayout) findViewById(R.id.btn_svane);
        btn_svane_img = (ImageView) findViewById(R.id.btn_svane_img);
        btn_svane_txt = (TextView) findViewById(R.id.btn_svane_txt);

        btn_single_motor.setImageResource(R.drawable.button_motor_inactive);
        btn_dual_motor.setImageResource(R.drawable.button_dualmotor_inactive);
        btn_memory.setImageResource(R.drawable.button_memory_inactive);
        btn_alarm.setImageResource(R.drawable.button_clock_inactive);

        btn_svane_img.setVisibility(View.GONE);
        btn_svane_txt.setVisibility(View.GONE);

        if (helpMode) {
            TextView infoText = (TextView) findViewById(R.id.svane_info_text);
            if (viewPager.getCurrentItem() == 1 && selected_save_slot != MEMORY_NONE) {
                infoText.setText(R.string.info_svane_save_short);
            } else if (viewPager.getCurrentItem() == 0 && current_mode == MODE_DUAL) {
                infoText.setText(R.string.info_svane_activate_single_mode_short);
            } else if (viewPager.getCurrentItem() == 2 && current_mode == MODE_SINGLE) {
                infoText.setText(R.string.info_svane_activate_dual_mode_short);
            } else {
                infoText.setText(R.string.info_svane_short);
            }
        }

        BaseFragment frag = getCurrentFragment();
        if(frag!=null){
            frag.showHelp(helpMode);
        }

        switch (position) {
            case 0:
                btn_single_motor.setImageResource(R.drawable.button_motor_active);
                if (current_mode == MODE_SINGLE) {
                    btn_svane_img.setVisibility(View.VISIBLE);
                    btn_svane_txt.setVisibility(View.INVISIBLE);
                } else if (current_mode == MODE_DUAL) {
                    btn_svane_txt.setVisibility(View.VISIBLE);
                    btn_svane_txt.setText(R.string.activate);
                }

                break;
            case 1:
                btn_memory.setImageResource(R.drawable.button_memory_active);
                if (selected_save_slot != MEMORY_NONE) {
                    btn_svane_txt.setVisibility(View.VISIBLE);
                    btn_svane_txt.setText(R.string.save_btn);
                } else {
                    btn_svane_img.setVisibility(View.VISIBLE);
                }
                break;
            case 2:
                btn_dual_motor.setImageResource(R.drawable.button_dualmotor_active);
                if (current_mode == MODE_SINGLE) {
                    btn_svane_txt.setVisibility(View.VISIBLE);
                    btn_svane_txt.setText(R.string.activate);
                } else if (current_mode == MODE_DUAL) {
                    btn_svane_img.setVisibility(View.VISIBLE);
                    btn_svane_txt.setVisibility(View.INVISIBLE);
                }
                break;
            case 3:
                btn_alarm.setImageResource(R.drawable.button_clock_active);
                btn_svane_img.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Shows the long help text in a dialog without a title.
     */
    @Override
    public void showExtendedHelp(int resource_id) {

        createCustomAlert(this, resource_id);
    }

    /**
     * The help for the central button is chosen from its current label: "save", "activate" (with
     * the other mode's text), or the general text when no label shows. Views other than the two
     * info views are handed to the current page.
     */
    public void showExtendedHelpClick(View v) {
        if (v.getId() == R.id.svane_info) {
            TextView btn_svane_txt = (TextView) findViewById(R.id.btn_svane_txt);
            if (btn_svane_txt.getVisibility() == View.VISIBLE) {
                if (btn_svane_txt.getText().equals(getString(R.string.save_btn))) {
                    showExtendedHelp(R.string.info_svane_save_long);
                } else if (btn_svane_txt.getText().equals(getString(R.string.activate))) {
                    if (current_mode == MODE_SINGLE) {
                        showExtendedHelp(R.string.info_svane_activate_dual_mode_long);
                    }
                    if (current_mode == MODE_DUAL) {
                        showExtendedHelp(R.string.info_svane_activate_single_mode_long);
                    }
                }
            } else {
                showExtendedHelp(R.string.info_svane_long);
            }
        } else if (v.getId() == R.id.navigation_info) {
            showExtendedHelp(R.string.info_navigation_long);
        } else {
            // ask fragment
            getCurrentFragment().showExtendedHelpClick(v);
        }
    }

    /**
     * Sends a command: 4-byte key codes are set as the current key code,
     * anything else is queued.
     * @param message The bytes to send.
     */
    @Override
    public void sendCommand(byte[] message) {

        if (furniBus != null) {
            // Messages of length 4 go to setKeyCode as the current key; a null message also takes
            // that branch.
            if (message != null && message.length != 4) {
                furniBus.addCommandToQueue(message);
            } else {
                furniBus.setKeyCode(message);
            }
        }
    }

    @Override
    public void sendCommand(int key) {
    }



    /**
     * Called by the memory page; refreshing the page makes the central button show "save", so the
     * next release on it starts savePos.
     */
    @Override
    public void memorySelected(int memory) {
        selected_save_slot = memory;
        switchFragment(viewPager.getCurrentItem());
    }

    /**
     * The font loaded once in onCreate.
     */
    @Override
    public Typeface getClockFont() {
        return clockFont;
    }

    @Override
    public boolean isAlarmOn() {
        return alarm_on;
    }

    /**
     * Schedules a one-shot RTC_WAKEUP broadcast at the given time. With flags 0, getBroadcast
     * returns the existing PendingIntent when one matches, and set replaces an alarm already
     * scheduled with it. Needs alarmManager, which onStart fetches.
     */
    @Override
    public void setAlarm(Calendar calendarSet) {
        Intent alarmIntent = new Intent("com.zentevan.svane.svaneremote");
        alarmIntent.putExtra(ALARM_MESSAGE, "Wake up!");
        pendingIntent = PendingIntent.getBroadcast(this, 0, alarmIntent, 0);
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendarSet.getTimeInMillis(), pendingIntent);

        alarm_on = true;
    }

    /**
     * Rebuilds an intent with the same action and request code 0; extras are not part of the
     * match, so getBroadcast returns the PendingIntent from setAlarm. The alarm and that
     * PendingIntent are then both cancelled.
     */
    @Override
    public void cancelAlarm() {
        Intent intent = new Intent("com.zentevan.svane.svaneremote");
        PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);

        alarmManager.cancel(sender);
        sender.cancel();

        alarm_on = false;
    }

    /**
     * Asks before opening the URL from resources in an external viewer; only the positive button
     * leaves the app.
     */
    private void goToWeb(){
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setTitle(R.string.web_prompt_title);
        builder.setMessage(R.string.web_prompt);
        builder.setPositiveButton(R.string.open_website, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(getString(R.string.svane_url)));
                startActivity(i);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.No, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Pushes the new flag to the adapter, so pages created later start in the right state, and to
     * the current page, which already exists. It then applies the same short-text rules as
     * switchFragment. The version switch button, the info views and the exit icon show only while
     * help mode is on.
     */
    private void togleHelpMode(){
        helpMode = !helpMode;

        pAdapter.setHelp(helpMode);
        BaseFragment frag = getCurrentFragment();
        if(frag!=null){
            frag.showHelp(helpMode);
        }
        LegacyAdapter adapter = (LegacyAdapter) viewPager.getAdapter();
        adapter.setHelp(helpMode);

        if (helpMode) {
            TextView infoText = (TextView) findViewById(R.id.svane_info_text);
            if (viewPager.getCurrentItem() == 1 && selected_save_slot != MEMORY_NONE) {
                infoText.setText(R.string.info_svane_save_short);
            } else if (viewPager.getCurrentItem() == 0 && current_mode == MODE_DUAL) {
                infoText.setText(R.string.info_svane_activate_single_mode_short);
            } else if (viewPager.getCurrentItem() == 2 && current_mode == MODE_SINGLE) {
                infoText.setText(R.string.info_svane_activate_dual_mode_short);
            } else {
                infoText.setText(R.string.info_svane_short);
            }
            findViewById(R.id.svane_info).setVisibility(View.VISIBLE);
            findViewById(R.id.navigation_info).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_help).setBackground(getDrawable(R.drawable.button_exit));
            findViewById(R.id.btn_version).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.svane_info).setVisibility(View.GONE);
            findViewById(R.id.navigation_info).setVisibility(View.GONE);
            findViewById(R.id.btn_version).setVisibility(View.GONE);
            findViewById(R.id.btn_help).setBackground(getDrawable(R.drawable.button_help));
        }
    }

    /**
     * Looks up the page by the tag "android:switcher:<container id>:<current item>". The result is
     * null when no fragment carries that tag yet, and also when the pager is not set up.
     */
    public BaseFragment getCurrentFragment() {
        if (viewPager != null) {
            return (BaseFragment) getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.fragment_container + ":"
                            + viewPager.getCurrentItem());
        } else {
            return null;
        }
    }

    /**
     * Message-only dialog; FEATURE_NO_TITLE is requested on the created dialog before show.
     */
    public void createCustomAlert(Context context, int text_id) {
        AlertDialog.Builder alert2 = new AlertDialog.Builder(context);
        alert2.setMessage(text_id);
        alert2.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert2.setCancelable(true);
        AlertDialog alert = alert2.create();
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alert.show();
    }

    /**
     * Any exception while building or showing the dialog is logged instead of thrown, so the
     * Bluetooth handler and the connect path can call it at any time.
     */
    public void createCustomAlert(int resourceTitle, int resourceMsg) {
        try {
            AlertDialog.Builder alert2 = new AlertDialog.Builder(this);
            alert2.setTitle(getString(resourceTitle));
            alert2.setMessage(resourceMsg);
            alert2.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alert2.setCancelable(true);
            alert2.create().show();
        } catch (Exception e) {
            Logger.e(TAG, "Could not show costume alert");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.d(TAG, "onActivityResult " + resultCode);
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                // When the request to enable Bluetooth returns
                if (resultCode == RESULT_OK) {
                    // Bluetooth is now enabled, so set up a session, as onStart does when it is on
                    if (furniBus == null) {
                        furniBus = new FurniBusService(this, mBluetootHandler);
                    }
                    getAndConnectFurniBusDevice();
                } else {
                    // User did not enable Bluetooth or an error occured
                    Logger.d(TAG, "BT not enabled");
                    Toast.makeText(this, "Bluetooth not enabled, leaving", Toast.LENGTH_SHORT).show();
                    finish();
                }

                break;
            case RemoteActivity.REQUEST_ALARM:
                // The sound chosen in AlarmPicker, which PopupActivity plays when the alarm rings
                if (resultCode == RESULT_OK) {
                    // When the picker returns no sound extra, R.raw.old_alarm is stored; commit
                    // writes it right away.
                    PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(getString(R.string.pref_alarm_sound),
                            data.getIntExtra(RemoteActivity.ALARM, R.raw.old_alarm)).commit();
                }
                break;
        }
    }

    // The Handler that gets information back from the FurniBussService
    private final Handler mBluetootHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1:
                    // state change
                    if (D) Logger.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                    break;
                case 2:
                    // data read
                    Logger.d(TAG, "Read: " + FurniBusPacket.bytesToHex(Arrays.copyOfRange((byte[]) msg.obj, 0, msg.arg1)));
                    break;
                case 3:
                    // data written
                    Logger.d(TAG,"Write: " + FurniBusPacket.bytesToHex((byte[]) msg.obj));
                    break;
                case 4:
                    // connected device name
                    Bundle b = msg.getData();
                    // The service sends the connected device's name in the bundle under
                    // "device_name".
                    String device_name = b.getString("device_name");
                    Toast.makeText(getApplicationContext(),
                            "Connected to " + device_name, Toast.LENGTH_SHORT).show();
                    break;
                case 5:
                    // toast message
                    Toast.makeText(getApplicationContext(),
                            msg.getData().getString("toast"), Toast.LENGTH_SHORT).show();
                    break;
                case 6:
                    // bluetooth error
                    createCustomAlert(R.string.error, R.string.bt_connection_error);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void sendCommand(byte[] data, int position) {
    }

    @Override
    public boolean sendCommand(BedProtocol protocol, Object[] parameters, BluetoothCommand command) {
        return true;
    }



}
