/*
 * Encodes bed commands as two-byte arrays that start with 0x10 and carry the action in the second
 * byte, where head up, head down, foot up and foot down are the separate bits 0x01, 0x02, 0x10 and
 * 0x20. motorCommand merges the head and foot bits into one command. stoppAll and goToSavePosition
 * return fixed arrays, and the UUID getters return the static strings. The other builders return
 * empty arrays, but both setLight overloads return null.
 */
package com.zentevan.svane.svaneremote.protocol;

public class OldProtocol implements BedProtocol {

    public static String SERVICE_UUID = "00001234-0000-1000-8000-00805f9b34fb";
    public static String CHARACTERISTIC_UUID = "00001111-0000-1000-8000-00805f9b34fb";

    private static final byte NONE = (byte) 0x00;
    /**
     * stoppAll returns this array itself rather than a copy, so writing into the returned array
     * changes what later calls give.
     */
    private static final byte[] ALL_OFF = {0x10, NONE};
    private static final byte[] HEAD_UP  = {0x10, 0x01};
    private static final byte[] HEAD_DOWN = {0x10, 0x02};
    private static final byte[] FOOT_UP = {0x10, 0x10};
    private static final byte[] FOOT_DOWN = {0x10, 0x20};
    private static final byte[] FLATTEN_BED = {0x10, (byte) 0x81};
    private static final byte[] SAVE_POS          = {0x10, 0x40};
    private static final byte[] GO_TO_SAVED_POS   = {0x10, (byte) 0x80};

    @Override
    public String getServiceUUID() {
        return SERVICE_UUID;
    }

    @Override
    public String getCharacteristicUUID() {
        return CHARACTERISTIC_UUID;
    }


    @Override
    public byte[] motorCommand(int head, int foot) {
        byte[] motorCommand = new byte[2];

        // Adding the bits acts like OR because no two flags overlap; e.g. head UP with foot DOWN
        // gives 0x01 + 0x20 = 0x21, so the command is {0x10, 0x21}. Any other direction adds
        // nothing, and two NONEs give {0x10, 0x00}, the same bytes as ALL_OFF.
        byte d = NONE;
        // head
        if(head == BedProtocol.DIRECTION_UP)
            d += HEAD_UP[1];
        else if(head == BedProtocol.DIRECTION_DOWN)
            d += HEAD_DOWN[1];

        //foot
        if(foot == BedProtocol.DIRECTION_UP)
            d += FOOT_UP[1];
        else if(foot == BedProtocol.DIRECTION_DOWN)
            d += FOOT_DOWN[1];


        motorCommand[0] = 0x10;
        motorCommand[1] = d;

        return motorCommand;
    }

    @Override
    public byte[] stoppAll() {
        return ALL_OFF;
    }

    @Override
    public byte[] readPosition() {
        return new byte[0];
    }

    @Override
    public byte[] goToPos(byte[] data) {
        return new byte[0];
    }

    @Override
    public byte[] oldGoToPos(byte[] data) {
        return new byte[0];
    }

    /**
     * memNumber and region are ignored, and every call returns GO_TO_SAVED_POS, {0x10, 0x80}.
     */
    @Override
    public byte[] goToSavePosition(int memNumber, int region) {
        return GO_TO_SAVED_POS;
    }

    @Override
    public byte[] gotToSavePosition() {
        return new byte[0];
    }

    @Override
    public byte[] savePosition() {
        return new byte[0];
    }

    @Override
    public byte[] flattenBed() {
        return new byte[0];
    }

    /**
     * Returns null rather than an empty array, so callers need a null check before sending.
     */
    @Override
    public byte[] setLight(boolean onOff) {
        return null;
    }

    @Override
    public byte[] setLight(int value, int r, int g) {
        return null;
    }

    @Override
    public byte[] requestSoftware() {
        return new byte[0];
    }

    @Override
    public byte[] enableBootload() {
        return new byte[0];
    }

    @Override
    public int[] translatePosition(byte[] position) {
        return new int[0];
    }

    @Override
    public byte[] runMotor() {
        return new byte[0];
    }
}
