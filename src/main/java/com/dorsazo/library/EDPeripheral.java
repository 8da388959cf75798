/*
 * Turns a scanned EDBLEDevice into the connected-device type by passing its name, address, type
 * value and RSSI to the base constructor.
 */
package com.dorsazo.library;

/**
 * The connected device: the same snapshot as the EDBLEDevice it was connected from.
 */
public class EDPeripheral extends EDBLEDevice {

  public EDPeripheral(EDBLEDevice device) {
    super(device.getName(), device.getAddress(), device.getType().getIntValue(), device.getRssi());
  }
}
