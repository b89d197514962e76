/*
 * Immutable name and address pair for one discovered Bluetooth device.
 */
package com.norlalor.securetext.model;

public class BluetoothRecord {

    private String name;
    private String address;

    public BluetoothRecord(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }
}
