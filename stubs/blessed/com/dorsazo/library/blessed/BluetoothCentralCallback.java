/*
 * Lacks BLESSED's onScanFailed, so scan failures are never reported.
 */
package com.dorsazo.library.blessed;

import android.bluetooth.le.ScanResult;

/**
 * Replaces the BLESSED library's BluetoothCentralCallback: what the central reports, on the
 * Handler given to BluetoothCentral.
 */
public abstract class BluetoothCentralCallback {
  public void onDiscoveredPeripheral(BluetoothPeripheral peripheral, ScanResult scanResult) {}

  public void onConnectedPeripheral(BluetoothPeripheral peripheral) {}

  public void onConnectionFailed(BluetoothPeripheral peripheral, int status) {}

  public void onDisconnectedPeripheral(BluetoothPeripheral peripheral, int status) {}
}
