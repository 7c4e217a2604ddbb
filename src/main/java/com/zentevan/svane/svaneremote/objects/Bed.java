package com.zentevan.svane.svaneremote.objects;

/**
 * A connected bed, known by its Bluetooth address, with the last position it reported.
 */
public class Bed {

    private final String address;
    private byte[] position;
    public boolean has_position = false;

    public Bed(String address) {
        this.address = address;
    }

    /**
     * The signal strength is not kept: the bed list shows the one its scan reports.
     */
    public Bed(String address, short rssi) {
        this(address);
    }

    public String getAddress() {
        return address;
    }

    public byte[] getPosition() {
        return position;
    }

    public void setPosition(byte[] position) {
        this.position = position;
        has_position = true;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Bed && address.equals(((Bed) o).address);
    }

    @Override
    public int hashCode() {
        return address.hashCode();
    }
}
