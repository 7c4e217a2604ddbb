/*
 * All three methods switch over the same set of commands, and a caller uses them together: the
 * service and characteristic UUIDs say where to write, and getCommand gives the bytes. A command
 * outside that set gets null from all three, which marks it as unsupported on this bed. UUIDs are
 * parsed from the BLEProtocol strings on each call.
 */
package com.zentevan.svane.svaneremote.services;

import com.zentevan.svane.svaneremote.enums.BluetoothCommand;
import com.zentevan.svane.svaneremote.helpers.BedPositionMemory;
import com.zentevan.svane.svaneremote.protocol.BLEProtocol;
import com.zentevan.svane.svaneremote.protocol.BedProtocol;

import java.util.List;
import java.util.UUID;

/**
 * New beds: one characteristic per function under the head, feet and light services of
 * BLEProtocol, as RemoteActivity.sendCommand(byte[], int) pairs them. A move writes the motor mode,
 * a stop DIRECTION_NONE, the light its on/off state or level, a saved position the "HEAD" or "FEET"
 * bytes of a BedPositionMemory. Frames that address the whole bed (stop all, the Svane position,
 * the old memory positions) go to the command channel 0xF92A, like the software request. The
 * combined head+feet commands have none, so they are sent one section at a time.
 */
public class NewService implements BedService {

    @Override
    public UUID getUuidService(BluetoothCommand command) {
        switch (command) {
            case HEAD_UP:
            case HEAD_DOWN:
            case STOP_HEAD_UP:
            case STOP_HEAD_DOWN:
            case GOTO_SAVED_POSITION_HEAD:
                return UUID.fromString(BLEProtocol.HEAD_SERVICE);
            case FEET_UP:
            case FEET_DOWN:
            case STOP_FEET_UP:
            case STOP_FEET_DOWN:
            case GOTO_SAVED_POSITION_FEET:
                return UUID.fromString(BLEProtocol.FEET_SERVICE);
            case LIGHT_ON_OFF:
            case LIGHT_INTENSITY:
            case LIGHT_INCREASE:
            case LIGHT_DECREASE:
                return UUID.fromString(BLEProtocol.LIGHT_SERVICE);
            case STOP_ALL:
            case SVANE_POSITION:
            case GOTO_SAVED_POSITION:
                return UUID.fromString(BLEProtocol.DFU_SERVICE);
            default:
                return null;
        }
    }

    @Override
    public UUID getUuidCharacteristic(BluetoothCommand command) {
        switch (command) {
            case HEAD_UP:
            case STOP_HEAD_UP:
                return UUID.fromString(BLEProtocol.HEAD_UP_CHAR);
            case HEAD_DOWN:
            case STOP_HEAD_DOWN:
                return UUID.fromString(BLEProtocol.HEAD_DOWN_CHAR);
            case FEET_UP:
            case STOP_FEET_UP:
                return UUID.fromString(BLEProtocol.FOOT_UP_CHAR);
            case FEET_DOWN:
            case STOP_FEET_DOWN:
                return UUID.fromString(BLEProtocol.FOOT_DOWN_CHAR);
            case GOTO_SAVED_POSITION_HEAD:
                return UUID.fromString(BLEProtocol.HEAD_POSITION_CHAR);
            case GOTO_SAVED_POSITION_FEET:
                return UUID.fromString(BLEProtocol.FOOT_POSITION_CHAR);
            case LIGHT_ON_OFF:
                return UUID.fromString(BLEProtocol.LIGHT_UNDER_BED_ON_OFF_CHAR);
            case LIGHT_INTENSITY:
                return UUID.fromString(BLEProtocol.LIGHT_UNDER_BED_INTENISTY_CHAR);
            case LIGHT_INCREASE:
                return UUID.fromString(BLEProtocol.LIGHT_UNDER_BED_INCREASE_CHAR);
            case LIGHT_DECREASE:
                return UUID.fromString(BLEProtocol.LIGHT_UNDER_BED_DECREASE_CHAR);
            case STOP_ALL:
            case SVANE_POSITION:
            case GOTO_SAVED_POSITION:
                return UUID.fromString(BLEProtocol.DFU_START_CHAR);
            default:
                return null;
        }
    }

    @Override
    public byte[] getCommand(BedProtocol protocol, Object[] parameters, BluetoothCommand command) {
        switch (command) {
            case HEAD_UP:
            case HEAD_DOWN:
            case FEET_UP:
            case FEET_DOWN:
                // parameters[0] must be a boxed Integer. The cast chain unboxes it and keeps its
                // low 8 bits, e.g. 258 becomes 2, and any other type throws ClassCastException.
                return new byte[]{(byte) (int) (Integer) parameters[0]};
            case STOP_HEAD_UP:
            case STOP_HEAD_DOWN:
            case STOP_FEET_UP:
            case STOP_FEET_DOWN:
                // A stop goes to the same characteristic as the move it ends.
                return new byte[]{BedProtocol.DIRECTION_NONE};
            case LIGHT_ON_OFF:
                // parameters[0] must be a Boolean: true writes 1 and false writes 0.
                return new byte[]{(byte) ((Boolean) parameters[0] ? 1 : 0)};
            case LIGHT_INTENSITY:
            case LIGHT_INCREASE:
            case LIGHT_DECREASE:
                // The Integer in parameters[0] is cut to one byte, in the same way as a motor
                // mode.
                return new byte[]{(byte) (int) (Integer) parameters[0]};
            case GOTO_SAVED_POSITION_HEAD:
                // parameters[1] must be a BedPositionMemory, and parameters[0] is not read. The
                // array stored in the map is returned as is, and a memory without a HEAD entry
                // gives null, the same value as an unsupported command.
                return ((BedPositionMemory) parameters[1]).getBedPositions().get("HEAD");
            case GOTO_SAVED_POSITION_FEET:
                return ((BedPositionMemory) parameters[1]).getBedPositions().get("FEET");
            case STOP_ALL:
                // The frame comes from the protocol passed in, so its format follows that
                // protocol, not this service.
                return protocol.stoppAll();
            case SVANE_POSITION:
                // Built with both arguments 0.
                return protocol.goToSavePosition(0, 0);
            case GOTO_SAVED_POSITION:
                // parameters[0] is an Integer index into the List<byte[]> in parameters[1], e.g. 2
                // hands the third stored position to oldGoToPos. An index outside the list throws
                // IndexOutOfBoundsException, and the cast to List is unchecked.
                return protocol.oldGoToPos(((List<byte[]>) parameters[1]).get((Integer) parameters[0]));
            default:
                return null;
        }
    }
}
