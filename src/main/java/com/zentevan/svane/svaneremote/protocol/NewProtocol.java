/*
 * Implements BedProtocol without producing any command bytes: every builder returns a new
 * zero-length byte array, translatePosition returns an empty int array, and both UUID getters
 * return null. The byte constants and UUID strings exist only as static fields, so code that needs
 * them reads the fields directly rather than going through the interface.
 */
package com.zentevan.svane.svaneremote.protocol;

public class NewProtocol implements BedProtocol {

	
	/**
	 * Servicelists for different types of data
	 */

	public static String	SERVICE_UUID		   = "442C880B-578E-4EC1-9079-38F608A555C1";
	/**
	 * The UUID fields are public but not final, so any code can reassign them at run time.
	 */
	public static String	DESCRIPTOR_UUID		   = "00002902-0000-1000-8000-00805f9b34fb";
	public static String	CHARACTERISTIC_UUID	   = "00000000-0000-0000-0000-000000002A29";


	// Moving the bed
	public static final byte	HEAD_OR_FOOT_MOVE	= 0x10;
	/**
	 * Head and foot share the same up value 0xAC and the same down value 0xE9, so one of these
	 * bytes alone does not say which end moves.
	 */
	public static final byte	HEAD_UP        		= (byte) 0xAC;
	public static final byte	HEAD_DOWN      		= (byte) 0xE9;
	public static final byte	FOOT_UP        		= (byte) 0xAC;
	public static final byte	FOOT_DOWN      		= (byte) 0xE9;	
	public static final byte	FLATTEN_BED		    = (byte) 0x81;
	public static final byte	SAVE_POS 		    = (byte) 0x40;
	public static final byte	GO_TO_SAVED_POS    	= (byte) 0x80;
	public static final byte	READ_POS  			= (byte) 0xFF;	

	// Functions
	public static final byte	NONE 			= (byte) 0x00;
	public static final byte	ALL_OFF				= (byte) 0x00;	
	public static final byte	GO_TO_POS     		= (byte) 0x3D;
	public static final byte	SW_REVISION    		= (byte) 0x28;
	public static final byte	LIGHT_CONTROL       = (byte) 0x13;
	private static final byte	SET_LIGHT 			= (byte) 0x02;//turn on
	public static final byte	READ_STATUS   		= (byte) 0xFE;
	public static final byte	BOOTLOAD_START   	= (byte) 0xDF;
	

	/**
	 * head and foot are ignored, and the result is empty whatever directions are passed.
	 */
	@Override
	public byte[] motorCommand(int head, int foot) {
		return new byte[0];
	}

	@Override
	public byte[] stoppAll() {
		return new byte[0];
	}

	@Override
	public byte[] readPosition() {
		return new byte[0];
	}

	@Override
	public byte[] goToPos(byte[] data) {
		return new byte[0];
	}
	
	public byte[] oldGoToPos(byte[] data) {
		return new byte[0];
	}


	@Override
	public byte[] goToSavePosition(int memNumber, int region) {
		return new byte[0];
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

	@Override
	public byte[] setLight(boolean onOff) {
		return new byte[0];
	}

	@Override
	public byte[] setLight(int value, int r, int g) {
		return new byte[0];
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

	/**
	 * Returns null, not CHARACTERISTIC_UUID, so a caller has to check for null before using it.
	 */
	@Override
	public String getCharacteristicUUID() {
		return null;
	}

	@Override
	public String getServiceUUID() {
		return null;
	}




	
}
