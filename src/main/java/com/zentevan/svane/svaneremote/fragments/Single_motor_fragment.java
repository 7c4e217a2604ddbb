/*
 * Runs a bed remote screen with two memory-position buttons, a light button and four motor
 * buttons, and turns each touch into BluetoothCommand sends through the host activity's listener.
 * Pressing a motor button sets a direction flag and a head or feet command, and motorRunnable
 * resends those commands every 100 ms on motorHandler until a release clears them and a stop
 * sequence goes out. A short tap on the light button toggles it, and a longer hold while it is on
 * starts lightRunnable, which ramps the intensity up and down every 100 ms. The intensity is kept
 * in default shared preferences across pause and resume. onAttach and onCreateView must run before
 * any touch arrives, because they set mListener, Parent and protocol, which the touch handlers
 * use.
 */
package com.zentevan.svane.svaneremote.fragments;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.zentevan.svane.svaneremote.R;
import com.zentevan.svane.svaneremote.activities.RemoteActivity;
import com.zentevan.svane.svaneremote.enums.BluetoothCommand;
import com.zentevan.svane.svaneremote.helpers.Logger;
import com.zentevan.svane.svaneremote.helpers.OnFragmentInteractionListener;
import com.zentevan.svane.svaneremote.protocol.BedProtocol;

import java.util.Calendar;

/**
 * The same instance is the click listener for the two memory buttons and the touch listener for
 * the four motor buttons, so all of them share the flag and command fields below.
 */
public class Single_motor_fragment extends BaseFragment implements View.OnClickListener, View.OnTouchListener {

    private static final String TAG = Single_motor_fragment.class.getSimpleName();

    /**
     * Bundle keys that newInstance writes and onCreate reads back.
     */
    private static final String ARG_PARAM1 = "helpMode";
    private static final String ARG_PARAM2 = "motorMode";

    /**
     * Boundary in milliseconds between a tap and a hold on the light button, measured from the
     * last ACTION_DOWN.
     */
    public static final int CLICK_TIME_MILLIS = 200;
    /**
     * Pressed state of each motor button. It is set true on press and false on release, and the
     * stop block only runs once no motor button is pressed or a release has set a stop flag.
     */
    private boolean head_up = false;
    private boolean head_down = false;
    private boolean feet_up = false;
    private boolean feet_down = false;
    /**
     * Set on release, and each one is cleared after its direction-specific stop is sent. Only one
     * of them is handled per touch event, in the order feet down, feet up, head down, head up.
     */
    private boolean head_up_stop = false;
    private boolean head_down_stop = false;
    private boolean feet_up_stop = false;
    private boolean feet_down_stop = false;
    private boolean motor_handler_running = false;
    /**
     * Keeps ACTION_MOVE events from posting lightRunnable a second time while the ramp is already
     * running. It is cleared on release and in onDetach.
     */
    private boolean light_handler_running = false;
    private boolean help_mode;
    private int mode;
    /**
     * Starts at 90 and is replaced in onResume by the stored value, which also defaults to 90.
     */
    private int lightIntensity = 90;
    /**
     * Step per ramp tick. Its sign flips at the bounds and is kept between holds, so a new hold
     * continues in the direction the last one ended in.
     */
    private int lightAmount = 5;
    /**
     * Each loop reposts itself on its own handler, so removeCallbacks has to be called with the
     * same handler and runnable pair to stop it.
     */
    private Handler motorHandler = new Handler();
    private Handler lightHandler = new Handler();

    private OnFragmentInteractionListener mListener;
    private BedProtocol protocol;
    private RemoteActivity Parent;

    /**
     * Direction currently held on each axis, or null when that axis is idle. motorRunnable reads
     * both on every tick, so nulling one stops it from being resent on the next tick.
     */
    private BluetoothCommand headCommand;
    private BluetoothCommand feetCommand;
    /**
     * Intensity before the most recent ramp step. Comparing against it decides whether the step is
     * sent as an increase or a decrease.
     */
    private int valuBeforeChangeIntensity;

    /**
     * One tick sends the held commands. If both axes are held it first tries a single combined
     * command. For example, with head up and feet down held it sends HEAD_UP_FEET_DOWN, and if
     * sendCommand returns false it falls back to HEAD_UP and then FEET_DOWN 100 ms later. The mode
     * field goes with every send.
     */
    private Runnable motorRunnable = new Runnable() {
        public void run() {
            boolean dual = false;
            if (mListener != null && protocol != null) {
                if (headCommand != null && feetCommand != null) {
                    BluetoothCommand command = null;
                    if (headCommand == BluetoothCommand.HEAD_UP && feetCommand == BluetoothCommand.FEET_UP)
                        command = BluetoothCommand.HEAD_UP_FEET_UP;
                    if (headCommand == BluetoothCommand.HEAD_UP && feetCommand == BluetoothCommand.FEET_DOWN)
                        command = BluetoothCommand.HEAD_UP_FEET_DOWN;
                    if (headCommand == BluetoothCommand.HEAD_DOWN && feetCommand == BluetoothCommand.FEET_UP)
                        command = BluetoothCommand.HEAD_DOWN_FEET_UP;
                    if (headCommand == BluetoothCommand.HEAD_DOWN && feetCommand == BluetoothCommand.FEET_DOWN)
                        command = BluetoothCommand.HEAD_DOWN_FEET_DOWN;

                    System.out.println("SENDING BOTH HEAD AND FEET COMMAND " + command.name() + " ########################################################################################");
                    dual = mListener.sendCommand(protocol, new Object[]{mode}, command);

                }

                // Runs when only one axis is held or the combined send returned false.
                if (!dual && headCommand != null) {
                    System.out.println("SENDING HEAD COMMAND " + headCommand.name() + " ########################################################################################");
                    mListener.sendCommand(protocol, new Object[]{mode}, headCommand);
                }

                if (!dual && feetCommand != null) {
                    // Blocks the handler's thread for 100 ms so the head and feet sends are spaced
                    // apart.
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    System.out.println("SENDING FEET COMMAND " + feetCommand.name() + " ########################################################################################");
                    mListener.sendCommand(protocol, new Object[]{mode}, feetCommand);
                }

            } else {
                Logger.e(TAG, "Trying to send but No Protocol!");
            }
            // Reposts whether or not anything was sent, so the loop only ends through
            // removeCallbacks.
            motorHandler.postDelayed(this, 100);
        }
    };
    /**
     * One ramp tick. The bound check comes before the step: starting at 90 with a step of 5 the
     * value goes 95, 100, then flips and goes 95 and down to 5, then flips and goes 10 and up. A
     * value that is not on the step grid can pass a bound by less than one step before it turns.
     */
    private Runnable lightRunnable = new Runnable() {
        public void run() {
            if (mListener != null && protocol != null) {

                if (lightIntensity >= 100 || lightIntensity <= 6)
                    lightAmount *= -1;
                valuBeforeChangeIntensity = lightIntensity;
                lightIntensity += lightAmount;

                // A rising value sends LIGHT_INCREASE and a falling one sends LIGHT_DECREASE, each
                // carrying the new absolute intensity.
                if (lightIntensity > valuBeforeChangeIntensity)
                    mListener.sendCommand(protocol, new Object[]{lightIntensity}, BluetoothCommand.LIGHT_INCREASE);
                else
                    mListener.sendCommand(protocol, new Object[]{lightIntensity}, BluetoothCommand.LIGHT_DECREASE);

                Logger.d(TAG, "Light intensity = " + lightIntensity);
            } else {
                Logger.e(TAG, "Trying to send but No Protocol!");
            }
            lightHandler.postDelayed(this, 100);

        }
    };

    /**
     * Light state as tracked by taps on this screen. It picks the command sent on a tap and the
     * icon shown.
     */
    private boolean light_on = false;
    private boolean light_down = false;
    /**
     * Time in milliseconds of the last ACTION_DOWN on the light button, -1 before the first press.
     */
    private long light_down_time = -1;


    public Single_motor_fragment() {
        // Required empty public constructor
    }

    /**
     * Stores the help flag and bed mode as fragment arguments so onCreate can read them back,
     * including when the fragment is recreated from its arguments.
     */
    public static Single_motor_fragment newInstance(boolean helpMode, int mode) {
        Single_motor_fragment fragment = new Single_motor_fragment();

        Bundle args = new Bundle();
        args.putBoolean(ARG_PARAM1, helpMode);
        args.putInt(ARG_PARAM2, mode);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, help_mode stays false and mode stays 0.
        if (getArguments() != null) {
            help_mode = getArguments().getBoolean(ARG_PARAM1);
            mode = getArguments().getInt(ARG_PARAM2);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated without attaching, as required when the view is returned from onCreateView.
        View view = inflater.inflate(R.layout.fragment_single_motor, container, false);

        ImageButton btn_singel_read_pos = (ImageButton) view.findViewById(R.id.btn_singel_read_pos);
        ImageButton btn_singel_tv_pos = (ImageButton) view.findViewById(R.id.btn_singel_tv_pos);
        ImageButton btn_singel_light_pos = (ImageButton) view.findViewById(R.id.btn_singel_light_pos);
        ImageButton btn_singel_head_up = (ImageButton) view.findViewById(R.id.btn_singel_head_up);
        ImageButton btn_singel_head_down = (ImageButton) view.findViewById(R.id.btn_singel_head_down);
        ImageButton btn_singel_foot_up = (ImageButton) view.findViewById(R.id.btn_singel_foot_up);
        ImageButton btn_singel_foot_down = (ImageButton) view.findViewById(R.id.btn_singel_foot_down);
        ImageView man_image = (ImageView) view.findViewById(R.id.man_img);

        //Dual mode uses a different image than the default drawable
        if (mode == BedProtocol.MODE_DUAL)
            man_image.setImageResource(R.drawable.dualman);

        // The memory buttons react on click. The light button has its own listener that tells taps
        // from holds, and the motor buttons go to onTouch so that press and release are both seen.
        btn_singel_read_pos.setOnClickListener(this);
        btn_singel_tv_pos.setOnClickListener(this);
        btn_singel_light_pos.setOnTouchListener(new LightTouchListener());
        btn_singel_head_up.setOnTouchListener(this);
        btn_singel_head_down.setOnTouchListener(this);
        btn_singel_foot_up.setOnTouchListener(this);
        btn_singel_foot_down.setOnTouchListener(this);

        // protocol is copied once when the view is created. If the activity's protocol is still
        // null at that point, every send is skipped with a "No Protocol" log until the view is
        // created again.
        protocol = ((RemoteActivity) this.getActivity()).protocol;

        return view;

    }

    /**
     * Formats bytes as signed decimals, for example {1, -2} becomes "{1, -2, }" with a trailing
     * separator. It is only used by the GATT callback logs.
     */
    private String printBytes(byte[] bytes) {
        String val = "{";
        for (int i = 0; i < bytes.length; i++) {
            val = val + bytes[i] + ", ";
        }
        val = val + "}";
        return val;
    }

    /**
     * Both casts run inside the try, so a host that fails either cast makes attach throw a
     * ClassCastException with the listener message.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (OnFragmentInteractionListener) context;
            Parent = (RemoteActivity) context;

        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the intensity saved by onPause, or 90 if nothing has been saved yet.
        lightIntensity = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(getString(R.string.pref_light_intensity), 90);
    }

    @Override
    public void onPause() {
        super.onPause();
        // commit writes synchronously, so an intensity changed during a hold is stored before the
        // fragment is paused.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        editor.putInt(getString(R.string.pref_light_intensity), lightIntensity);
        editor.commit();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // With mListener null nothing is sent; the repeat loops end here.
        mListener = null;
        // Removing the pending posts stops both loops at once. The one-off delayed memory feet
        // sends stay queued, but they check mListener and do nothing after detach.
        motorHandler.removeCallbacks(motorRunnable);
        lightHandler.removeCallbacks(lightRunnable);
        // Reset so that the ramp can start again after a later attach.
        light_handler_running = false;
    }

    /**
     * Uses getView, so it must only be called while the view exists. Help mode shows every info
     * overlay and hides the figure image, and leaving it does the reverse.
     */
    @Override
    public void showHelp(boolean help_mode) {
        int highlight;

        this.help_mode = help_mode;
        Logger.d(TAG, "Show help: " + help_mode);
        if (this.help_mode) {
            highlight = View.VISIBLE;
            getView().findViewById(R.id.man_img).setVisibility(View.GONE);
        } else {
            highlight = View.GONE;
            getView().findViewById(R.id.man_img).setVisibility(View.VISIBLE);
        }

        View view = getView();

        view.findViewById(R.id.info_single_read_pos).setVisibility(highlight);
        view.findViewById(R.id.info_single_tv_pos).setVisibility(highlight);
        view.findViewById(R.id.info_single_light_pos).setVisibility(highlight);
        view.findViewById(R.id.info_single_head_up).setVisibility(highlight);
        view.findViewById(R.id.info_single_head_down).setVisibility(highlight);
        view.findViewById(R.id.info_single_foot_up).setVisibility(highlight);
        view.findViewById(R.id.info_single_foot_down).setVisibility(highlight);
    }

    @Override
    public void showExtendedHelpClick(View v) {
        // Maps an info overlay id to its long help string. Any other id leaves -1, and then
        // nothing is shown.
        int text = -1;

        if (mListener != null) {
            switch (v.getId()) {
                case R.id.info_single_read_pos:
                    text = R.string.info_read_long;
                    break;
                case R.id.info_single_tv_pos:
                    text = R.string.info_tv_long;
                    break;
                case R.id.info_single_light_pos:
                    text = R.string.info_light_long;
                    break;
                case R.id.info_single_head_up:
                    text = R.string.info_head_up_long;
                    break;
                case R.id.info_single_head_down:
                    text = R.string.info_head_down_long;
                    break;
                case R.id.info_single_foot_up:
                    text = R.string.info_foot_up_long;
                    break;
                case R.id.info_single_foot_down:
                    text = R.string.info_foot_down_long;
                    break;
            }
            if (text != -1)
                mListener.showExtendedHelp(text);
        }
    }

    @Override
    public void onClick(View v) {
        // Read from the activity at click time, and this local hides the mode field inside this
        // method.
        int mode = ((RemoteActivity) this.getActivity()).currentMode;


        // Slot 0 of MemoryPositions is READ and slot 1 is TV. The bedPosition fields are the head
        // and feet memories, and having either kind stored is enough for the button to act.
        boolean readMem = Parent.MemoryPositions.get(0) != null;
        boolean tvMem = Parent.MemoryPositions.get(1) != null;
        boolean readMemHead = (Parent.bedPositionMemoryRead != null);
        boolean tvMemHead = (Parent.bedPositionMemoryTV != null);


        // In help mode, and when no listener or protocol is available, clicks are ignored.
        if (!help_mode) {
            if (mListener != null && protocol != null) {
                switch (v.getId()) {
                    case R.id.btn_singel_read_pos:
                        Logger.e(TAG, "************** BUTTON READ ******************");
                        // An unbonded device ignores the click without a toast.
                        if (Parent.isDeviceBonded()) {
                            if (!readMem && !readMemHead) {
                                Toast.makeText(v.getContext(), "There is no saved READ position", Toast.LENGTH_LONG).show();
                                break;
                            } else {
                                if (readMem)
                                    mListener.sendCommand(protocol, new Object[]{0, Parent.MemoryPositions}, BluetoothCommand.GOTO_SAVED_POSITION);
                                if (readMemHead)
                                    mListener.sendCommand(protocol, new Object[]{0, Parent.bedPositionMemoryRead}, BluetoothCommand.GOTO_SAVED_POSITION_HEAD);
                                // Head goes first, then feet after one second, posted so that the
                                // UI thread is not held for that second.
                                if (readMemHead)
                                    motorHandler.postDelayed(new Runnable() {
                                        // Runs one second after the head command. The fragment may
                                        // have detached by then, hence the listener check.
                                        public void run() {
                                            if (mListener != null)
                                                mListener.sendCommand(protocol, new Object[]{0, Parent.bedPositionMemoryRead}, BluetoothCommand.GOTO_SAVED_POSITION_FEET);
                                        }
                                    }, 1000);
                                break;
                            }
                        }
                        break;

                    case R.id.btn_singel_tv_pos:
                        Logger.e(TAG, "************** BUTTON TV ******************");
                        // Same flow as READ with slot index 1: a toast if nothing is stored,
                        // otherwise a stored-slot send, a head send, and the feet send one second
                        // later.
                        if (Parent.isDeviceBonded()) {
                            if (!tvMem && !tvMemHead) {
                                Toast.makeText(v.getContext(), "There is no saved TV position", Toast.LENGTH_LONG).show();
                                break;
                            } else {
                                // Slot index 1 selects the TV entry.
                                if (tvMem)
                                    mListener.sendCommand(protocol, new Object[]{1, Parent.MemoryPositions, Parent.bedPositionMemoryRead}, BluetoothCommand.GOTO_SAVED_POSITION);
                                if (tvMemHead)
                                    mListener.sendCommand(protocol, new Object[]{1, Parent.bedPositionMemoryTV}, BluetoothCommand.GOTO_SAVED_POSITION_HEAD);
                                if (tvMemHead)
                                    motorHandler.postDelayed(new Runnable() {
                                        public void run() {
                                            if (mListener != null)
                                                mListener.sendCommand(protocol, new Object[]{1, Parent.bedPositionMemoryTV}, BluetoothCommand.GOTO_SAVED_POSITION_FEET);
                                        }
                                    }, 1000);
                                break;
                            }
                        }


                }
            }
        }
    }

    /**
     * Maps the pressed flags to motor codes for protocol.motorCommand: 1 means up, 2 means down,
     * and 0 means neither or both. For example, head up and head down held together give head 0.
     */
    private byte[] getCommand() {
        int head_motor = 0;
        int feet_motor = 0;

        if (head_up && !head_down)
            head_motor = 1;
        else if (head_down && !head_up)
            head_motor = 2;

        if (feet_up && !feet_down)
            feet_motor = 1;
        else if (feet_down && !feet_up)
            feet_motor = 2;

        return protocol.motorCommand(head_motor, feet_motor);
    }

    /**
     * Press and release both follow the same route: update the flags, restart or stop the repeat
     * loop, then send stops if needed. It returns false so that the button's own touch handling
     * still runs.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // With an unbonded device or in help mode, touches only fall through to the button itself.
        if (Parent.isDeviceBonded()) {
            if (help_mode)
                return false;
            int id = v.getId();
            // Press down: mark the motor button as pressed.
            if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_POINTER_DOWN) {
                // Paging is turned off while a motor button is held so that a sideways finger does
                // not swipe the pager, and it is turned back on at release or cancel.
                Parent.viewPager.setPagingEnabled(false);
                switch (id) {
                    case R.id.btn_singel_head_up:
                        Logger.e(TAG, "************** BUTTON HEAD UP ******************");
                        head_up = true;
                        break;
                    case R.id.btn_singel_head_down:
                        Logger.e(TAG, "************** BUTTON HEAD DOWN ******************");
                        head_down = true;
                        break;
                    case R.id.btn_singel_foot_up:
                        Logger.e(TAG, "************** BUTTON FOOT UP ******************");
                        feet_up = true;
                        break;
                    case R.id.btn_singel_foot_down:
                        Logger.e(TAG, "************** BUTTON FOOT DOWN ******************");
                        feet_down = true;
                        break;
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                // Stop any commands running.
                Parent.viewPager.setPagingEnabled(true);
                // A release clears the whole axis command. For example, releasing head up nulls
                // headCommand even if head down is still held.
                switch (id) {
                    case R.id.btn_singel_head_up:
                        head_up = false;
                        head_up_stop = true;
                        headCommand = null;
                        break;
                    case R.id.btn_singel_head_down:
                        head_down = false;
                        head_down_stop = true;
                        headCommand = null;
                        break;
                    case R.id.btn_singel_foot_up:
                        feet_up = false;
                        feet_up_stop = true;
                        feetCommand = null;
                        break;
                    case R.id.btn_singel_foot_down:
                        feet_down = false;
                        feet_down_stop = true;
                        feetCommand = null;
                        break;
                }
            }

            /* Send command continously depending on what buttons is pressed.
             * On press down, restart the runnable on the handler so it keeps sending
             * the command for the corresponding direction.
             * */
            if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_POINTER_DOWN) {
                // Removing and then posting restarts the loop at once with the new direction and
                // keeps a single copy of the runnable queued.
                if (head_up || head_down || feet_up || feet_down) {
                    motorHandler.removeCallbacks(motorRunnable);
                    motor_handler_running = false;
                    // Without a listener or protocol the flags are still set, but no loop starts.
                    if (mListener != null && protocol != null) {
                        switch (id) {
                            case R.id.btn_singel_head_up:
                                System.out.println("-------------------------- HEAD UP -------------------------");
                                headCommand = BluetoothCommand.HEAD_UP;
                                motorHandler.post(motorRunnable);
                                break;
                            case R.id.btn_singel_head_down:
                                System.out.println("-------------------------- HEAD DOWN -------------------------");
                                headCommand = BluetoothCommand.HEAD_DOWN;
                                motorHandler.post(motorRunnable);
                                break;
                            case R.id.btn_singel_foot_up:
                                System.out.println("-------------------------- FEET UP -------------------------");
                                feetCommand = BluetoothCommand.FEET_UP;
                                motorHandler.post(motorRunnable);
                                break;
                            case R.id.btn_singel_foot_down:
                                System.out.println("-------------------------- FEET DOWN -------------------------");
                                System.out.println("btn_singel_foot_down");
                                feetCommand = BluetoothCommand.FEET_DOWN;
                                motorHandler.post(motorRunnable);
                                break;

                        }
                    }
                }
            }


            /*Stop any command if no button for motor control is pressed */
            if (((!head_up && !head_down) && (!feet_up && !feet_down)) || (head_up_stop || head_down_stop || feet_up_stop || feet_down_stop)) {

                // Stop for all direction
                if (headCommand == null && feetCommand == null) {
                    // Both axes are idle, so the loop ends and STOP_ALL goes out. After a 100 ms
                    // pause on the touch thread, the direction-specific stop for the released
                    // button follows. For example, releasing feet down alone sends STOP_ALL and
                    // then STOP_FEET_DOWN, and clears feet_down_stop.
                    motorHandler.removeCallbacks(motorRunnable);
                    motor_handler_running = false;
                    if (mListener != null && protocol != null) {
                        mListener.sendCommand(protocol, null, BluetoothCommand.STOP_ALL);
                        headCommand = null;
                        feetCommand = null;
                        // Short pause before sending the direction specific stop.
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                            Logger.e(TAG, "Could not sleep in Callback");
                        }

                        if (feet_down_stop) {
                            mListener.sendCommand(protocol, null, BluetoothCommand.STOP_FEET_DOWN);
                            feet_down_stop = false;
                        } else if (feet_up_stop) {
                            mListener.sendCommand(protocol, null, BluetoothCommand.STOP_FEET_UP);
                            feet_up_stop = false;
                        } else if (head_down_stop) {
                            mListener.sendCommand(protocol, null, BluetoothCommand.STOP_HEAD_DOWN);
                            head_down_stop = false;
                        } else if (head_up_stop) {
                            mListener.sendCommand(protocol, null, BluetoothCommand.STOP_HEAD_UP);
                            head_up_stop = false;
                        }
                    }
                } else {
                    // The other axis is still held, so the loop keeps sending it, and only the
                    // released direction gets its stop command.
                    if (feet_down_stop) {
                        mListener.sendCommand(protocol, null, BluetoothCommand.STOP_FEET_DOWN);
                        feet_down_stop = false;
                    } else if (feet_up_stop) {
                        mListener.sendCommand(protocol, null, BluetoothCommand.STOP_FEET_UP);
                        feet_up_stop = false;
                    } else if (head_down_stop) {
                        mListener.sendCommand(protocol, null, BluetoothCommand.STOP_HEAD_DOWN);
                        head_down_stop = false;
                    } else if (head_up_stop) {
                        mListener.sendCommand(protocol, null, BluetoothCommand.STOP_HEAD_UP);
                        head_up_stop = false;
                    }

                }

            }
        }

        return false;
    }

    @Override
    public void update() {

    }

    /**
     * Abstract GATT callback that logs descriptor and characteristic traffic and disconnects after
     * any characteristic read or write. It starts service discovery on each connection state
     * change, whatever the new state is, and after discovery it prints the service tree and hands
     * the connection to perform.
     */
    private abstract class MikeCallback extends BluetoothGattCallback {
        public abstract void perform(BluetoothGatt gatt);

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            Logger.d(TAG, " descriptor read " + descriptor.getUuid() + " :: " + printBytes(descriptor.getValue()));

        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            Logger.d(TAG, " descriptor write " + descriptor.getUuid() + " :: " + printBytes(descriptor.getValue()));

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Logger.d(TAG, "successful characteristic write " + characteristic.getUuid() + " :: " + characteristic.getStringValue(0) + " :: " + printBytes(characteristic.getValue()));
            } else
                Logger.d(TAG, "failed characteristic write " + characteristic.getUuid());
            // Disconnecting after each write, success or failure, ends the connection after one
            // operation.
            gatt.disconnect();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Logger.d(TAG, "successful characteristic read " + characteristic.getUuid() + " :: " + characteristic.getStringValue(0) + " :: " + printBytes(characteristic.getValue()));
            } else
                Logger.d(TAG, "failed characteristic read " + characteristic.getUuid());
            gatt.disconnect();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            Logger.d(TAG, ">>>> onServicesDiscovered: ");

            for (BluetoothGattService service : gatt.getServices()) {
                System.out.println(">>>>>>>>>>>>  Service: " + service.getUuid().toString());
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    System.out.println(">>>>>>>>>>>> >>>>>>>>>>>>  characteristic: " + characteristic.getUuid().toString());
                    for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
                        System.out.println(">>>>>>>>>>>> >>>>>>>>>>>> >>>>>>>>>>>> descriptor: " + descriptor.getUuid().toString());
                    }
                }
            }
            // Called after the service dump, so a subclass's perform sees discovery already
            // finished.
            perform(gatt);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            Logger.d(TAG, ">>>>>>>>  ConnectionStateChange:  " + newState);
            gatt.discoverServices();
        }
    }

    /**
     * Tells a tap from a hold on the light button by the time since ACTION_DOWN, using the shared
     * light_on, light_down_time and light_handler_running fields.
     */
    private class LightTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (Parent.isDeviceBonded()) {
                // Current time, read once per event and compared with light_down_time.
                Calendar curent_cal = Calendar.getInstance();
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    light_down = true;
                    light_down_time = curent_cal.getTimeInMillis();
                }

                if (event.getAction() == MotionEvent.ACTION_MOVE) {

                    // The ramp only starts on a move event. For example, with the light on, a move
                    // 250 ms after the press starts it, while a finger that stays completely still
                    // produces no move events and no ramp.
                    if ((curent_cal.getTimeInMillis() - light_down_time) > CLICK_TIME_MILLIS && light_on && !light_handler_running) {
                        lightHandler.post(lightRunnable);
                        light_handler_running = true;
                    }
                }
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {

                    // A release within CLICK_TIME_MILLIS of the press counts as a tap and toggles
                    // the light. A longer hold, or a cancel (the pager took the drag), only ends
                    // the ramp.
                    if (event.getAction() == MotionEvent.ACTION_UP && curent_cal.getTimeInMillis() - light_down_time <= CLICK_TIME_MILLIS) {
                        // Turning on sends the stored intensity with LIGHT_INTENSITY, and turning
                        // off sends LIGHT_ON_OFF with false.
                        light_on = !light_on;
                        if (light_on) {
                            Logger.e(TAG, "********** LIGHT INTENSITY ********************");
                            mListener.sendCommand(protocol, new Object[]{lightIntensity}, BluetoothCommand.LIGHT_INTENSITY);

                        } else {
                            Logger.e(TAG, "********** LIGHT ON OFF ********************");
                            mListener.sendCommand(protocol, new Object[]{light_on}, BluetoothCommand.LIGHT_ON_OFF);
                        }
                    }
                    light_down = false;
                    // Every release or cancel stops the ramp and sets the icon, whether or not it was
                    // a tap.
                    lightHandler.removeCallbacks(lightRunnable);
                    light_handler_running = false;
                    if (light_on)
                        ((ImageButton) v).setImageResource(R.drawable.light_active);
                    else
                        ((ImageButton) v).setImageResource(R.drawable.light_inactive);
                }
            }


            // Returning false leaves the event to the button's own handling as well.
            return false;
        }

    }
}
