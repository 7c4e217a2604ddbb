/*
 * Alarm screen that shows a clock, a set/cancel alarm button and a button for choosing the alarm
 * sound. The host activity must implement OnFragmentInteractionListener, or onAttach throws. That
 * listener owns the real alarm: it is asked whether an alarm is on when the view is built, and it
 * is told to set or cancel one. When no alarm is on, the set button opens a 24-hour time picker;
 * the chosen time moves to tomorrow if it is not in the future. updateView swaps the button icon
 * to match alarm_on, and showHelp shows or hides the info views.
 */
package com.zentevan.svane.svaneremote.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextClock;
import android.widget.TimePicker;
import android.widget.Toast;

import com.zentevan.svane.svaneremote.R;
import com.zentevan.svane.svaneremote.activities.RemoteActivity;
import com.zentevan.svane.svaneremote.helpers.Logger;
import com.zentevan.svane.svaneremote.helpers.OnFragmentInteractionListener;
import com.zentevan.svane.svaneremote.protocol.AlarmPicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Alarm_fragment extends BaseFragment implements View.OnClickListener {
    /**
     * Bundle key under which newInstance stores the help flag for onCreate to read.
     */
    private static final String ARG_PARAM1 = "param1";
    static final int RQS_1 = 1;

    /**
     * Read from the arguments in onCreate and replaced by each showHelp call.
     */
    private boolean help_mode;

    /**
     * Set in onAttach and cleared in onDetach, so callbacks that may run after detach check it for
     * null first.
     */
    private OnFragmentInteractionListener mListener;
    private static final String TAG = "Alarm_fragment";


    TimePickerDialog timePickerDialog;
    TimePicker myTimePicker;
    /**
     * Local copy of the listener's alarm state, refreshed on every onCreateView and flipped on set
     * or cancel, which keeps the icon in step.
     */
    public boolean alarm_on;



    /**
     * help becomes the initial help_mode.
     */
    public static Alarm_fragment newInstance(boolean help) {
        Alarm_fragment fragment = new Alarm_fragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_PARAM1, help);
        fragment.setArguments(args);
        return fragment;
    }

    public Alarm_fragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment is built with the bare constructor instead of
        // newInstance; help_mode then stays false.
        if (getArguments() != null) {
            help_mode = getArguments().getBoolean(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View layout = inflater.inflate(R.layout.fragment_alarm, container, false);

        Logger.e(TAG, "ON CREATE VIEW ALARM");

        // No null check is needed here, because onAttach runs before onCreateView and has already
        // set mListener.
        alarm_on = mListener.isAlarmOn();
        Typeface font = mListener.getClockFont();

        TextClock textClockTime = (TextClock) layout.findViewById(R.id.textClock);
        RelativeLayout btnSetAlarm = (RelativeLayout) layout.findViewById(R.id.btn_set_alarm);
        RelativeLayout btnSelectAlarmSound = (RelativeLayout) layout.findViewById(R.id.btn_select_alarm_sound);

        btnSetAlarm.setOnClickListener(this);
        btnSelectAlarmSound.setOnClickListener(this);


        textClockTime.setTypeface(font);

        // The inflated layout is passed in because getView() returns nothing until this method has
        // returned it.
        updateView(layout);

        return layout;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    TimePickerDialog.OnTimeSetListener onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
            @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM HH:mm");
            Calendar currentTime = Calendar.getInstance();
            long now = currentTime.getTimeInMillis();
            System.out.println("DAY:" + currentTime.get(Calendar.DAY_OF_MONTH));

            // The clone keeps today's date, and only the time of day is replaced; zeroing seconds
            // and milliseconds makes the alarm fall on the exact minute.
            Calendar setTime = (Calendar) currentTime.clone();
            setTime.set(Calendar.HOUR_OF_DAY, selectedHour);
            setTime.set(Calendar.MINUTE, selectedMinute);
            setTime.set(Calendar.SECOND, 0);
            setTime.set(Calendar.MILLISECOND, 0);

            long requestedTime = setTime.getTimeInMillis();

            // Example: at 14:30:20, picking 14:30 gives 14:30:00, which is before now, so it moves
            // to tomorrow; picking 15:00 stays today. requestedTime is not updated after this
            // step, so the log shows the unshifted value.
            if (requestedTime <= now) {
                setTime.add(Calendar.DAY_OF_MONTH, 1);
            }
            String date = sdf.format(setTime.getTime());
            Logger.e(TAG, "TIME SET: " + setTime.get(Calendar.HOUR_OF_DAY) + " :: " + setTime.get(Calendar.MINUTE) + " :: " + now + " :: " + requestedTime);
            Toast.makeText(getContext(), "Alarm set to: " + date, Toast.LENGTH_LONG).show();

            setAlarm(setTime);
        }

        // If the fragment has been detached, nothing is set and alarm_on is unchanged, even though
        // the toast has already been shown.
        private void setAlarm(Calendar setTime) {

            if (mListener != null) {
                mListener.setAlarm(setTime);
                alarm_on = true;
                // getView() works here because this runs from the dialog, after the view exists.
                updateView(getView());
            }

        }
    };

    /**
     * The picker opens at the current hour and minute, and onClick always passes true for 24-hour
     * mode.
     */
    private void openTimePickerDialog(boolean is24r) {
        Calendar calendar = Calendar.getInstance();

        timePickerDialog = new TimePickerDialog(
                getActivity(),
                onTimeSetListener,
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                is24r);
        timePickerDialog.setTitle(R.string.set_alarm);

        timePickerDialog.show();
    }

    @Override
    public void update() {

    }

    @Override
    public void showHelp(boolean help_mode) {
        this.help_mode = help_mode;
        Logger.d(TAG, "Show help: " + help_mode);
        int visibility;
        if (this.help_mode) {
            visibility = View.VISIBLE;
        } else {
            visibility = View.GONE;
        }
        // getView() is non-null only between onCreateView and onDestroyView, so showHelp must be
        // called inside that window.
        View layout = getView();
        layout.findViewById(R.id.info_set_alarm).setVisibility(visibility);
        layout.findViewById(R.id.info_select_alarm_sound).setVisibility(visibility);
    }

    @Override
    public void showExtendedHelpClick(View v) {
        if (mListener != null) {
            // Each info view opens its matching long help text; any other id is ignored.
            switch (v.getId()) {
                case R.id.info_select_alarm_sound:
                    mListener.showExtendedHelp(R.string.info_select_alarm_sound_long);
                    break;
                case R.id.info_set_alarm:
                    mListener.showExtendedHelp(R.string.info_set_alarm_long);
                    break;
            }
        }
    }
    @Override

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_set_alarm:
                // Cancelling takes effect at once, but setting only opens the picker; alarm_on
                // turns true later, in setAlarm, once a time is chosen.
                if (alarm_on) {
                    if (mListener != null) {
                        mListener.cancelAlarm();
                        alarm_on = false;
                    }
                } else {
                    Logger.e(TAG, "TIME PICKER DIALOG");
                    openTimePickerDialog(true);
                }
                // The search starts at the clicked button, so the icon must be a child of
                // btn_set_alarm; after a time is picked, setAlarm refreshes the icon again.
                updateView(v);
                break;
            case R.id.btn_select_alarm_sound:
                Intent alarmSoundPicker = new Intent(getActivity(), AlarmPicker.class);
                // The picker is started from the activity, so its result arrives in the activity
                // rather than in this fragment.
                getActivity().startActivityForResult(alarmSoundPicker, RemoteActivity.REQUEST_ALARM);
                break;
        }
    }

    /**
     * v may be any view whose subtree contains btn_set_alarm_img, such as the whole layout or the
     * set button.
     */
    public void updateView(View v) {
        ImageView iconView = (ImageView) v.findViewById(R.id.btn_set_alarm_img);

        if (alarm_on) {
            iconView.setImageResource(R.drawable.alarm_active);
        } else {
            iconView.setImageResource(R.drawable.alarm_inactive);
        }
    }
}
