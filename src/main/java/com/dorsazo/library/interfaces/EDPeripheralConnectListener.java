/*
 * ScanAndConnectTest expects connectedToDevice, then deviceDidDisconnect when the device drops the
 * link, and no failedToConnectToDevice for a working device.
 */
package com.dorsazo.library.interfaces;

import com.dorsazo.library.EDPeripheral;

/**
 * Told by EDLibCore how a connection started with connectToDevice goes.
 */
public interface EDPeripheralConnectListener {
  void connectedToDevice(EDPeripheral perph);

  void failedToConnectToDevice(String errorDescription, EDPeripheral perph, String timeout);

  void deviceDidDisconnect(EDPeripheral perph, String reason);
}
