/*
 * Holds the name, address, type and signal strength of a scanned Bluetooth LE device as a
 * serializable value with getters only.
 */
package com.dorsazo.library;

import java.io.Serializable;

public class EDBLEDevice implements Serializable {

  protected String name;
  protected String address;
  protected EDBLEDeviceType type;
  protected int rssi;

  public EDBLEDevice(String name, String address, int type, int rssi) {
    this.name = name;
    this.address = address;
    // Codes other than 0x04 to 0x07 become UNKNOWN.
    this.type = EDBLEDeviceType.fromIntValue(type);
    this.rssi = rssi;
  }

  public String getName() {
    return name;
  }

  public String getAddress() {
    return address;
  }

  public EDBLEDeviceType getType() {
    return type;
  }

  public int getRssi() { return rssi; }


  @Override
  public String toString() {
    return "EDBLEDevice [name=" + name + ", address=" + address + ", type=" + type + ", rssi=" + rssi + "]";
  }


}
