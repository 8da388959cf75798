/*
 * Unlike BLESSED, write completions (onCharacteristicWrite) are never reported.
 */
package com.dorsazo.library.blessed;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Replaces the BLESSED library's BluetoothPeripheralCallback: what a connected peripheral
 * reports, on the Handler given to BluetoothCentral.
 */
public abstract class BluetoothPeripheralCallback {
  public void onCharacteristicUpdate(BluetoothPeripheral peripheral, byte[] value, BluetoothGattCharacteristic characteristic, int status) {}

  public void onMtuChanged(BluetoothPeripheral peripheral, int mtu, int status) {}
}
