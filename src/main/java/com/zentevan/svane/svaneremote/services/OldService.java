/*
 * Every command maps to one service and characteristic, except the separate head and feet memory
 * moves, for which both UUID methods return null. getUuidService is derived from
 * getUuidCharacteristic, so the two always agree on which commands are supported. getCommand
 * builds each frame through the protocol passed in and expresses every motor command as a pair of
 * head and feet directions.
 */
package com.zentevan.svane.svaneremote.services;

import com.zentevan.svane.svaneremote.enums.BluetoothCommand;
import com.zentevan.svane.svaneremote.protocol.BedProtocol;
import com.zentevan.svane.svaneremote.protocol.OldProtocol;

import java.util.List;
import java.util.UUID;

/**
 * Old beds (advertised name holds "JMC"): every command is a frame of the given protocol written
 * to one fixed characteristic, which also notifies the bed's replies. Separate head and feet
 * memories are not kept by these beds.
 */
public class OldService implements BedService {

    /**
     * Both strings are parsed anew on each call of the UUID methods.
     */
    public static String SERVICE_UUID = OldProtocol.SERVICE_UUID;
    public static String CHARACTERISTIC_UUID = OldProtocol.CHARACTERISTIC_UUID;

    @Override
    public UUID getUuidService(BluetoothCommand command) {
        return getUuidCharacteristic(command) == null ? null : UUID.fromString(SERVICE_UUID);
    }

    @Override
    public UUID getUuidCharacteristic(BluetoothCommand command) {
        if (command == BluetoothCommand.GOTO_SAVED_POSITION_HEAD || command == BluetoothCommand.GOTO_SAVED_POSITION_FEET)
            return null;
        return UUID.fromString(CHARACTERISTIC_UUID);
    }

    @Override
    public byte[] getCommand(BedProtocol protocol, Object[] parameters, BluetoothCommand command) {
        // Each move becomes one motorCommand(head, feet) call, e.g. HEAD_UP_FEET_DOWN gives
        // (DIRECTION_UP, DIRECTION_DOWN), and a single-section move passes DIRECTION_NONE for the
        // other section.
        int up = BedProtocol.DIRECTION_UP;
        int down = BedProtocol.DIRECTION_DOWN;
        int none = BedProtocol.DIRECTION_NONE;
        switch (command) {
            case HEAD_UP:
                return protocol.motorCommand(up, none);
            case HEAD_DOWN:
                return protocol.motorCommand(down, none);
            case FEET_UP:
                return protocol.motorCommand(none, up);
            case FEET_DOWN:
                return protocol.motorCommand(none, down);
            case HEAD_UP_FEET_UP:
                return protocol.motorCommand(up, up);
            case HEAD_UP_FEET_DOWN:
                return protocol.motorCommand(up, down);
            case HEAD_DOWN_FEET_UP:
                return protocol.motorCommand(down, up);
            case HEAD_DOWN_FEET_DOWN:
                return protocol.motorCommand(down, down);
            case LIGHT_ON_OFF:
                return protocol.setLight((Boolean) parameters[0]);
            case LIGHT_INTENSITY:
            case LIGHT_INCREASE:
            case LIGHT_DECREASE:
                // Intensity, increase and decrease all build the same frame from the Integer in
                // parameters[0], with the other two arguments 0.
                return protocol.setLight((Integer) parameters[0], 0, 0);
            case SVANE_POSITION:
                return protocol.goToSavePosition(0, 0);
            case GOTO_SAVED_POSITION:
                return protocol.oldGoToPos(((List<byte[]>) parameters[1]).get((Integer) parameters[0]));
            // The separate head and feet memory moves, and any other unlisted command, also land
            // here and get a stop-all frame, although the UUID methods give no characteristic for
            // the two memory moves.
            default:
                // STOP_ALL and the stops of one direction
                return protocol.stoppAll();
        }
    }
}
