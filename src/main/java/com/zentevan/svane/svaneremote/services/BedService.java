package com.zentevan.svane.svaneremote.services;

import com.zentevan.svane.svaneremote.enums.BluetoothCommand;
import com.zentevan.svane.svaneremote.protocol.BedProtocol;

import java.util.UUID;

/**
 * Where and how one kind of bed takes each command: the GATT service and characteristic (null
 * when the bed has no such command) and the bytes to write there.
 */
public interface BedService {

    UUID getUuidService(BluetoothCommand command);

    UUID getUuidCharacteristic(BluetoothCommand command);

    byte[] getCommand(BedProtocol protocol, Object[] parameters, BluetoothCommand command);
}
