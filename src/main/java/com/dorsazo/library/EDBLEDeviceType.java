/*
 * Lists the kinds of device the library handles and maps each one to its integer code and to the
 * (characteristic, service) UUID pairs whose notifications it needs. It also derives a type from
 * the services a scan result advertises. getIntValue and fromIntValue undo each other, with
 * UNKNOWN mapped to -1 and any unlisted code mapped back to UNKNOWN.
 */
package com.dorsazo.library;

import android.bluetooth.le.ScanResult;
import android.os.ParcelUuid;
import android.util.Pair;

import com.dorsazo.library.blessed.BluetoothPeripheral;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public enum EDBLEDeviceType {
  UNKNOWN, CORE, DUO, CORE2, CORE2_DFU;

  public int getIntValue() {
    switch(this) {
    case UNKNOWN: return -1;
    case CORE:    return 0x04;
    case DUO:     return 0x05;
    case CORE2:   return 0x06;
    case CORE2_DFU: return 0x07;
    }
    // No constant reaches this line, since the switch covers all five.
    return -1;
  }

  /**
   * Each pair holds the characteristic UUID first and the service UUID second. CORE and DUO share
   * one pair, CORE2 returns five pairs, CORE2_DFU returns one and UNKNOWN returns an empty list. A
   * new list is built on each call.
   */
  public List<Pair<UUID, UUID>> getNotifyCharacteristics() {
    ArrayList<Pair<UUID, UUID>> uuids = new ArrayList<>();
    switch(this) {
      case CORE:
      case DUO:
        uuids.add(new Pair<>(EDLibCore.CORE_DUO_CHAR_UUID, EDLibCore.CORE_DUO_SVC_UUID));
        break;
      case CORE2:
        uuids.add(new Pair<>(EDLibCore.CORE2_ADPCM_CHAR_UUID, EDLibCore.CORE2_DATA_SVC_UUID));
        uuids.add(new Pair<>(EDLibCore.CORE2_BATTERY_LEVELS_CHAR_UUID, EDLibCore.CORE2_BATTERY_LEVELS_SVC_UUID));
        uuids.add(new Pair<>(EDLibCore.CORE2_VOLUME_CHAR_UUID, EDLibCore.CORE2_DATA_SVC_UUID));
        uuids.add(new Pair<>(EDLibCore.CORE2_RECORDING_STATE_CHAR_UUID, EDLibCore.CORE2_DATA_SVC_UUID));
        uuids.add(new Pair<>(EDLibCore.CORE2_FILTER_SETTING_CHAR_UUID, EDLibCore.CORE2_DATA_SVC_UUID));
        break;
      case CORE2_DFU:
        uuids.add(new Pair<>(EDLibCore.CORE2_BOOTLOADER_CHAR_UUID, EDLibCore.CORE2_BOOTLOADER_SVC_UUID));
        break;
    }
    return uuids;
  }

  public static EDBLEDeviceType fromIntValue(int value) {
    switch(value) {
      case 0x04: return CORE;
      case 0x05: return DUO;
      case 0x06: return CORE2;
      case 0x07: return CORE2_DFU;
    }
    return UNKNOWN;
  }

  /**
   * Advertised services are checked in order and the first match decides the type. CORE and DUO
   * advertise the same service, so the name tells them apart. A null or unmatched name keeps
   * looking at later services. An advertisement without services is UNKNOWN.
   */
  static EDBLEDeviceType from(BluetoothPeripheral peripheral, ScanResult scanResult) {

    List<ParcelUuid> svcs = scanResult.getScanRecord().getServiceUuids();
    if (svcs == null) return EDBLEDeviceType.UNKNOWN;
    for(ParcelUuid svc : svcs ) {
      // Both sides are lower-cased strings, so the match ignores the case of the hex digits.
      String svcString = svc.getUuid().toString().toLowerCase();
      if( svcString.equals(EDLibCore.CORE2_DATA_SVC_UUID.toString().toLowerCase()) ) {
        return EDBLEDeviceType.CORE2;
      }
      else if( svcString.equals(EDLibCore.CORE2_DFU_SVC_UUID.toString().toLowerCase()) ) {
        return EDBLEDeviceType.CORE2_DFU;
      }
      else if (svcString.equals(EDLibCore.CORE_DUO_SVC_UUID.toString().toLowerCase()) ) {
        String name = peripheral.getName();
        if( name != null ) {
          // The name match ignores case and looks for a substring, so "EKO CORE 12" gives CORE.
          // "eko core" is tested before "eko duo".
          if( name.toLowerCase().contains("eko core") ) {
            return EDBLEDeviceType.CORE;
          } else if( name.toLowerCase().contains("eko duo") ) {
            return EDBLEDeviceType.DUO;
          }
        }
      }
    }
    return EDBLEDeviceType.UNKNOWN;
  }

}
