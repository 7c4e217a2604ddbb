package com.zentevan.svane.svaneremote.okin_app;

/**
 * Key codes and packets of the legacy (OKIN) beds. A key code is 4 bytes: the motor keys are bits
 * of byte 3 (head up 1, head down 2, feet up 4, feet down 8, so that held keys combine), the
 * memory keys bits of byte 2 and the other keys bits of byte 1. A packet is 8 bytes: two header
 * bytes, the key code, a type byte and a checksum.
 */
public class FurniBusPacket {

    public static final byte[] KEYCODE_STOP_ALL = {0, 0, 0, 0};
    public static final byte[] KEYCODE_MEM_0 = {0, 0, 0x01, 0};
    public static final byte[] KEYCODE_MEM_1 = {0, 0, 0x02, 0};
    public static final byte[] KEYCODE_MEM_2 = {0, 0, 0x04, 0};
    public static final byte[] KEYCODE_SAVE_MEM_POS = {0, 0, 0x08, 0};
    public static final byte[] KEYCODE_LIGHT = {0, 0x01, 0, 0};
    public static final byte[] KEYCODE_SINGLE_MODE = {0, 0x02, 0, 0};
    public static final byte[] KEYCODE_DUAL_MODE = {0, 0x04, 0, 0};

    /**
     * Builds {header, address, key code[0..3], type, checksum}, where the checksum is the inverted
     * low byte of the sum of the seven bytes before it.
     */
    public static byte[] createSimpleCommand(byte header, byte address, byte[] keyCode, byte type) {
        byte[] packet = {header, address, keyCode[0], keyCode[1], keyCode[2], keyCode[3], type, 0};
        int sum = 0;
        for (int i = 0; i < 7; i++) {
            sum += packet[i] & 0xFF;
        }
        packet[7] = (byte) ~sum;
        return packet;
    }

    /**
     * Two uppercase hex digits per byte, for example {0x0A, (byte) 0xFF} gives "0AFF".
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }
}
