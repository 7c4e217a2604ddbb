package com.zentevan.svane.svaneremote.helpers;

import android.graphics.Typeface;

import com.zentevan.svane.svaneremote.enums.BluetoothCommand;
import com.zentevan.svane.svaneremote.protocol.BedProtocol;

import java.util.Calendar;

/**
 * What the pages ask of the remote that hosts them: sending to the bed, memory selection, the
 * alarm, help texts and the clock font.
 */
public interface OnFragmentInteractionListener {

    void sendCommand(byte[] data);

    void sendCommand(int position);

    void sendCommand(byte[] data, int position);

    boolean sendCommand(BedProtocol protocol, Object[] parameters, BluetoothCommand command);

    void memorySelected(int slot);

    boolean isAlarmOn();

    void setAlarm(Calendar calendar);

    void cancelAlarm();

    void showExtendedHelp(int text);

    Typeface getClockFont();
}
