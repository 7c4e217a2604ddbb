/*
 * Defines the bed actions a protocol must encode as byte arrays, the decoding of encoder bytes
 * into positions, and the service and characteristic UUIDs the commands are written to.
 */
package com.zentevan.svane.svaneremote.protocol;

public interface BedProtocol {

    byte[] motorCommand(int head, int foot);
    byte[] stoppAll();
    byte[] readPosition();
    public byte[] goToPos(byte[] data);
    public byte[] gotToSavePosition();
    public byte[] flattenBed();
    public byte[] setLight(boolean onOff);
    byte[] setLight(int value, int g, int b);
    byte[] requestSoftware();
    byte[] enableBootload();
    public byte[] oldGoToPos(byte[] data);
	byte[] runMotor();
    public byte[] savePosition();
    public byte[] goToSavePosition(int memNumber, int region);

    public int[] translatePosition(byte[] encoder);

    public String getCharacteristicUUID();

    public  String getServiceUUID();

    // Different states/modes
    public static final int DIRECTION_NONE = 0;
    /**
     * motorCommand takes one of these three direction values for the head and one for the foot.
     */
    public static final int DIRECTION_UP = 1;
    public static final int DIRECTION_DOWN = 2;

    public static final int MODE_SINGLE = 3;
    public static final int MODE_DUAL = 4;
 }
