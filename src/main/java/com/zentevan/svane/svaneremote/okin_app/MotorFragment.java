/*
 * Drives the bed motors from press-and-hold buttons. Each touch event on the head, foot, read or
 * TV button updates a pressed flag, and a command is then worked out from all the flags together
 * and sent through the hosting RemoteLegacyActivity. Read and TV send a memory keycode while held,
 * and the first event after both are released sends a stop-all packet. Otherwise the head and foot
 * flags are packed into a 4-byte keycode by getKeyCode. The light button is a plain click that
 * sends one light packet, and the motor mode only chooses the figure image that showHelp swaps for
 * info icons.
 */
package com.zentevan.svane.svaneremote.okin_app;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.zentevan.svane.svaneremote.R;
import com.zentevan.svane.svaneremote.fragments.BaseFragment;
import com.zentevan.svane.svaneremote.helpers.Logger;
import com.zentevan.svane.svaneremote.helpers.OnFragmentInteractionListener;
import com.zentevan.svane.svaneremote.protocol.BedProtocol;

import java.util.Arrays;

/**
 * Fragment with the motor and position buttons.
 * Only {@link RemoteLegacyActivity} is used as the
 * {@link OnFragmentInteractionListener} for interaction events.
 * Use the {@link MotorFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MotorFragment extends BaseFragment implements View.OnClickListener, View.OnTouchListener {
    public static final String TAG = MotorFragment.class.getSimpleName();

    /**
     * Bundle keys shared by newInstance, which writes the arguments, and onCreate, which reads
     * them.
     */
    private static final String ARG_HELP = "HELP";
    private static final String ARG_MODE = "MODE";

    private boolean showingHelp;
    /**
     * Motor mode from the arguments, compared with BedProtocol.MODE_DUAL. It stays 0 when there
     * are no arguments.
     */
    private int mode;
    /**
     * Stays null unless the host is a RemoteLegacyActivity, and it is cleared on detach. Touches
     * then still update the flags, but nothing is sent.
     */
    private OnFragmentInteractionListener mListener;


    /**
     * Pressed flags, each true from ACTION_DOWN until ACTION_UP or ACTION_CANCEL on its button.
     * They persist between events, so each command reflects every button held at that moment.
     */
    private boolean head_up = false;
    private boolean head_down = false;
    private boolean feet_up = false;
    private boolean feet_down = false;
    private boolean going_to_tv_pos = false;
    private boolean going_to_read_pos = false;
    /**
     * Set while a position command is being sent, so that the first event after both position
     * buttons are released sends a stop instead of a head/foot keycode.
     */
    private boolean was_going_to_pos = false;

    public MotorFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment MotorFragment.
     */
    public static MotorFragment newInstance(boolean help, int motorMode) {
        MotorFragment fragment = new MotorFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_HELP,help);
        args.putInt(ARG_MODE,motorMode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            showingHelp = getArguments().getBoolean(ARG_HELP);
            // getInt returns 0 when the key is absent, so the mode falls back to 0.
            mode = getArguments().getInt(ARG_MODE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_single_motor, container, false);

        ImageButton readPos = (ImageButton) v.findViewById(R.id.btn_singel_read_pos);
        ImageButton tvPos = (ImageButton) v.findViewById(R.id.btn_singel_tv_pos);
        ImageButton lightPos = (ImageButton) v.findViewById(R.id.btn_singel_light_pos);
        ImageButton headUp = (ImageButton) v.findViewById(R.id.btn_singel_head_up);
        ImageButton headDown = (ImageButton) v.findViewById(R.id.btn_singel_head_down);
        ImageButton footUp = (ImageButton) v.findViewById(R.id.btn_singel_foot_up);
        ImageButton footDown = (ImageButton) v.findViewById(R.id.btn_singel_foot_down);

        // Only MODE_DUAL changes the picture. Any other mode keeps the image set in the layout.
        ImageView manImg = (ImageView)v.findViewById(R.id.man_img);
        // Dual mode shows the dual motor image
        if(mode == BedProtocol.MODE_DUAL) manImg.setImageResource(R.drawable.dualman);

        // The light button reacts to clicks. The motor and position buttons use touch, so that
        // both press and release are seen and the command can follow how long the finger stays
        // down.
        lightPos.setOnClickListener(this);
        readPos.setOnTouchListener(this);
        tvPos.setOnTouchListener(this);
        headUp.setOnTouchListener(this);
        headDown.setOnTouchListener(this);
        footUp.setOnTouchListener(this);
        footDown.setOnTouchListener(this);

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {// Only RemoteLegacyActivity is used as the callback
            if(context instanceof RemoteLegacyActivity)
                mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the host here stops any further commands from reaching a detached activity.
        mListener = null;
    }


    /**
     * Swaps the figure image for the seven info icons and back. It calls getView(), so it needs
     * the view created in onCreateView.
     */
    @Override
    public void showHelp(boolean isShowingHelp) {
        showingHelp = isShowingHelp;
        Logger.d(TAG,"Show help: "+showingHelp);
        int visibility;

        if(showingHelp)
        {
            getView().findViewById(R.id.man_img).setVisibility(View.GONE);

            visibility = View.VISIBLE;
        }else
        {
            getView().findViewById(R.id.man_img).setVisibility(View.VISIBLE);
            visibility = View.GONE;
        }

        getView().findViewById(R.id.info_single_read_pos).setVisibility(visibility);
        getView().findViewById(R.id.info_single_tv_pos).setVisibility(visibility);
        getView().findViewById(R.id.info_single_light_pos).setVisibility(visibility);
        getView().findViewById(R.id.info_single_head_up).setVisibility(visibility);
        getView().findViewById(R.id.info_single_head_down).setVisibility(visibility);
        getView().findViewById(R.id.info_single_foot_up).setVisibility(visibility);
        getView().findViewById(R.id.info_single_foot_down).setVisibility(visibility);
    }

    @Override
    public void showExtendedHelpClick(View view) {
        if(mListener!=null)
        {
            // Maps each info icon to its long help text. Unknown ids send nothing.
            switch (view.getId())
            {
                case R.id.info_single_read_pos: mListener.showExtendedHelp(R.string.info_read_long);break;
                case R.id.info_single_tv_pos: mListener.showExtendedHelp(R.string.info_tv_long);break;
                case R.id.info_single_light_pos: mListener.showExtendedHelp(R.string.info_light_long_legacy);break;
                case R.id.info_single_head_up: mListener.showExtendedHelp(R.string.info_head_up_long);break;
                case R.id.info_single_head_down: mListener.showExtendedHelp(R.string.info_head_down_long);break;
                case R.id.info_single_foot_up: mListener.showExtendedHelp(R.string.info_foot_up_long);break;
                case R.id.info_single_foot_down: mListener.showExtendedHelp(R.string.info_foot_down_long);break;
            }
        }
    }

    /**
     * There is no view state to reset here, since motor state lives only in the pressed flags.
     */
    @Override
    public void update() { }

    /**
     * Only the light button is registered for clicks. Its packet uses the same createSimpleCommand
     * framing as the stop packets sent from onTouch.
     */
    @Override
    public void onClick(View v) {
        // Legacy lights
        if(v.getId()==R.id.btn_singel_light_pos&&mListener!=null)
            mListener.sendCommand(FurniBusPacket.createSimpleCommand(
                    (byte) 0xE0,
                    (byte) 0xFE,
                    FurniBusPacket.KEYCODE_LIGHT,
                    (byte) 0x05));

    }




    /*For commands sent to table
    * The keycode is a 4 Bytes array where the Down Upkeycodes can be combined
    *  when the trigger is pressed the corresponding flag is set.
    * */
    private byte [] getKeyCode()
    {
        byte[] command = new byte[4];
        // On each motor, opposite directions cancel out. head_up alone gives 1, head_down alone
        // gives 2, and both or neither give 0. The feet give 4 or 8 in the same way. Holding head
        // up and feet down gives 1 | 8 = 9 in command[3], while the first three bytes stay 0.
        byte motor12Press = (byte)((head_up&&!head_down)?1: (head_down&&!head_up)?2:0);
        byte motor34Press = (byte)((feet_up&&!feet_down)?4: (feet_down&&!feet_up)?8:0);
        command[0] = 0;
        command[1] = 0;
        command[2] = 0;
        command[3] = (byte)(motor12Press|motor34Press);
        return command;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        byte[] keycode;

        // First records which button changed. Events other than down, up and cancel, such as
        // ACTION_MOVE, leave the flags as they are but still reach the sending step below, which
        // then sends the current command again.
        switch (v.getId())
        {
            case R.id.btn_singel_read_pos:
                // Held while moving to the position; stop is sent when released
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    going_to_read_pos = true;
                }else if(event.getAction() == MotionEvent.ACTION_UP||event.getAction() == MotionEvent.ACTION_CANCEL)
                {
                    going_to_read_pos = false;
                }
                break;

            case R.id.btn_singel_tv_pos:
                // Held while moving to the position; stop is sent when released
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    going_to_tv_pos = true;
                }else if(event.getAction() == MotionEvent.ACTION_UP||event.getAction() == MotionEvent.ACTION_CANCEL)
                {
                    going_to_tv_pos = false;
                }
                break;
            case R.id.btn_singel_head_up:
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    head_up = true;
                }else if(event.getAction() == MotionEvent.ACTION_UP||event.getAction() == MotionEvent.ACTION_CANCEL)
                {
                    head_up = false;
                }
                break;
            case R.id.btn_singel_head_down:
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    head_down = true;
                }else if(event.getAction() == MotionEvent.ACTION_UP||event.getAction() == MotionEvent.ACTION_CANCEL)
                {
                    head_down = false;
                }
                break;

            case R.id.btn_singel_foot_up:
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    feet_up = true;
                }else if(event.getAction() == MotionEvent.ACTION_UP||event.getAction() == MotionEvent.ACTION_CANCEL)
                {
                    feet_up = false;
                }
                break;
            case R.id.btn_singel_foot_down:
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    feet_down = true;
                }else if(event.getAction() == MotionEvent.ACTION_UP||event.getAction() == MotionEvent.ACTION_CANCEL)
                {
                    feet_down = false;
                }
                break;
        }


        // With no listener, the flags still track presses, but no command is sent and
        // was_going_to_pos is left unchanged.
        if(mListener!=null)
        {


            // Only go to pos if we now is pressing read/tv
            if(going_to_read_pos||going_to_tv_pos)
            {
                // If read and TV are both held, neither memory keycode is sent. was_going_to_pos
                // is still set, so releasing them later sends a stop.
                Logger.d(TAG,"SHOULD GO TO POS!");
                // Go Read pos if ONLY read button is pressed
                if(going_to_read_pos&&!going_to_tv_pos)
                    mListener.sendCommand(FurniBusPacket.KEYCODE_MEM_1);
                // Go TV pos if ONLY tv button is pressed
                else if(!going_to_read_pos&&going_to_tv_pos)
                    mListener.sendCommand(FurniBusPacket.KEYCODE_MEM_2);

                was_going_to_pos = true;

            }else // Neither position button is pressed
            {
                // Example: hold read (MEM_1 is sent on each event), then release it. Both position
                // flags are now false and was_going_to_pos is true, so one stop-all packet is sent
                // and the flag is cleared. Later events take the else branch, where the packed
                // head/foot keycode is wrapped by createSimpleCommand if it equals
                // KEYCODE_STOP_ALL, and is sent as the raw 4 bytes otherwise.
                if (was_going_to_pos)
                {
                    Logger.d(TAG,"STOP!");
                    //sends stop
                    mListener.sendCommand(FurniBusPacket.createSimpleCommand(
                            (byte) 0xE0,
                            (byte) 0xFE,
                            FurniBusPacket.KEYCODE_STOP_ALL,
                            (byte) 0x05));

                    // No longer going to pose will instead issue simpleCommand based on head-feet state
                    was_going_to_pos =false;

                }
                else
                    { // It is just a single FEET/HEAD UP/DOWN
                    // Get command based on up/down states of the head and feet
                    keycode = getKeyCode();

                    // Keycode matches stop-all: send it as a simple stop command
                    if(Arrays.equals(keycode, FurniBusPacket.KEYCODE_STOP_ALL))
                        mListener.sendCommand(FurniBusPacket.createSimpleCommand(
                                (byte) 0xE0,
                                (byte) 0xFE,
                                FurniBusPacket.KEYCODE_STOP_ALL,
                                (byte) 0x05));
                    else // normal sending of up / down command
                        mListener.sendCommand(keycode);
                }
            }


        }


        // Returning false leaves the event unconsumed, so the button's own touch handling still
        // runs after this listener.
        return false;
    }
}
