/*
 * ScanAndConnectTest expects devices with unknown services or names not to be passed on.
 */
package com.dorsazo.library.interfaces;

import com.dorsazo.library.EDBLEDevice;

/**
 * Gets each device of a known type that a scan finds.
 */
public interface EDPeripheralScanListener {
  void foundDevice(EDBLEDevice device);
}
