/*
 * Lists what OTAHandler calls on its driver: state and progress reports, the flag for an update in
 * progress, whether a second file follows, and command writes.
 */
package com.dorsazo.library;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * What OTAHandler asks of the one that drives the firmware update (EDOTAManager).
 */
interface OTAFUHandlerCallback {
  /**
   * OTAHandler ignores the returned address.
   */
  String saveAndReturnDeviceAddress();

  void setFileUpgradeStarted(boolean status);

  boolean isSecondFileUpdateNeeded();

  void writeOTABootLoaderCommand(BluetoothGattCharacteristic characteristic, byte[] value);

  /**
   * OTAHandler uses this overload, with true, only for the Exit command.
   */
  void writeOTABootLoaderCommand(BluetoothGattCharacteristic characteristic, byte[] value, boolean isExitBootloaderCmd);

  void sendOTAState(EDOTAManager.EDOTAManagerState newState);

  void sendOTAProgress(int percent);
}
