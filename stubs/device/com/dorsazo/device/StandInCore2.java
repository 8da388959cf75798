package com.dorsazo.device;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;

import com.dorsazo.library.EDLibCore;

/**
 * Stand-in for a Core 2: its data, battery and DFU start services. 0x01 written to the DFU start
 * characteristic makes it drop the connection and come back as its bootloader, which advertises
 * at another address.
 */
public class StandInCore2 extends StandInDevice {
  public final StandInBootloader bootloader;

  public StandInCore2(String name, String address, String bootloaderAddress) {
    super(name, address, EDLibCore.CORE2_DATA_SVC_UUID);
    addService(EDLibCore.CORE2_DATA_SVC_UUID, EDLibCore.CORE2_ADPCM_CHAR_UUID, EDLibCore.CORE2_VOLUME_CHAR_UUID,
        EDLibCore.CORE2_RECORDING_STATE_CHAR_UUID, EDLibCore.CORE2_FILTER_SETTING_CHAR_UUID);
    addService(EDLibCore.CORE2_BATTERY_LEVELS_SVC_UUID, EDLibCore.CORE2_BATTERY_LEVELS_CHAR_UUID);
    addService(EDLibCore.CORE2_DFU_START_SVC_UUID, EDLibCore.CORE2_DFU_START_CHAR_UUID);
    bootloader = new StandInBootloader(name + " DFU", bootloaderAddress);
  }

  @Override
  protected void onWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
    if (characteristic.getUuid().equals(EDLibCore.CORE2_DFU_START_CHAR_UUID) && value.length == 1 && value[0] == 0x01) {
      disconnect();
      // The bootloader sends just one advertisement, when the main looper runs this post, so a
      // scan must already be running by then; a real Bluetooth LE device keeps advertising until
      // it is connected.
      new Handler(Looper.getMainLooper()).post(bootloader::advertise);
    }
  }
}
