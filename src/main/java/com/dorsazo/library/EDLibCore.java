/*
 * Connects the app to one stethoscope at a time over BLE through BluetoothCentral, which is built
 * with this object's main-looper handler, and routes what the device sends. Scan results are typed
 * by EDBLEDeviceType before they reach the scan listener. On connection the device's notifications
 * are switched on, the MTU is requested and an ADPCM manager is chosen by device type. Audio
 * notifications go to that manager; bootloader answers are broadcast for OTAResponseReceiver_v1
 * and passed to the current EDOTAManager. connectToDevice must run before any callback for a
 * device, since the callbacks rebuild EDPeripheral from the devices it records.
 */
package com.dorsazo.library;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import com.dorsazo.library.blessed.BluetoothCentral;
import com.dorsazo.library.blessed.BluetoothCentralCallback;
import com.dorsazo.library.blessed.BluetoothPeripheral;
import com.dorsazo.library.blessed.BluetoothPeripheralCallback;
import com.dorsazo.library.interfaces.EDOTAUpdateListener;
import com.dorsazo.library.interfaces.EDPeripheralConnectListener;
import com.dorsazo.library.interfaces.EDPeripheralOutputDataPointListener;
import com.dorsazo.library.interfaces.EDPeripheralScanListener;
import com.dorsazo.library.interfaces.EDPeripheralSignalQualityListener;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The library's entry point. It scans for the stethoscopes, connects to one at a time, hands its
 * notifications to the ADPCM manager (Core, Duo) or to the firmware update (Core 2), and streams
 * audio to it. Every callback runs on the main looper.
 */
public class EDLibCore {

  private static final String TAG = EDLibCore.class.getSimpleName();

  /** The MTU asked for on each connection; the answer is stored as PREF_MTU_NEGOTIATED. */
  private static final int REQUESTED_MTU = 185;

  /**
   * Service and characteristic UUIDs built from one template with the id in the first field; the
   * battery ones use the standard Bluetooth base UUID.
   */
  public static final UUID CORE_DUO_SVC_UUID = uuid(0x0100);
  public static final UUID CORE_DUO_CHAR_UUID = uuid(0x0101);
  public static final UUID CORE2_DATA_SVC_UUID = uuid(0x0200);
  public static final UUID CORE2_ADPCM_CHAR_UUID = uuid(0x0201);
  public static final UUID CORE2_VOLUME_CHAR_UUID = uuid(0x0202);
  public static final UUID CORE2_RECORDING_STATE_CHAR_UUID = uuid(0x0203);
  public static final UUID CORE2_FILTER_SETTING_CHAR_UUID = uuid(0x0204);
  public static final UUID CORE2_DFU_START_SVC_UUID = uuid(0x0300);
  public static final UUID CORE2_DFU_START_CHAR_UUID = uuid(0x0301);
  public static final UUID CORE2_DFU_SVC_UUID = uuid(0x0400);
  public static final UUID CORE2_BOOTLOADER_SVC_UUID = uuid(0x0500);
  public static final UUID CORE2_BOOTLOADER_CHAR_UUID = uuid(0x0501);
  public static final UUID CORE2_BATTERY_LEVELS_SVC_UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
  public static final UUID CORE2_BATTERY_LEVELS_CHAR_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

  /**
   * The id fills the first eight hex digits, zero-padded, e.g. 0x0101 becomes 00000101.
   */
  private static UUID uuid(int id) {
    return UUID.fromString(String.format("%08x-5d1e-4c70-9b8f-2e6a1c3d4f50", id));
  }

  public enum EDSignalQuality { EDSignalQualityGood, EDSignalQualityWeak }

  public enum PeripheralType { EkoCore, EkoDuo }

  /**
   * Passed to BluetoothCentral in the constructor.
   */
  public Handler handler = new Handler(Looper.getMainLooper());

  private final Context mContext;
  private final BluetoothCentral mCentral;
  private final EDAudioFilter mFilter = new EDAudioFilter();
  /**
   * Delays ECG by EDAudioFilter.DELAY + 1, which is 3 samples.
   */
  private final EDDelayFilter mECGFilter = new EDDelayFilter(EDAudioFilter.DELAY + 1);
  /** Each device handed to connectToDevice, by address. */
  private final Map<String, EDBLEDevice> mDevices = new HashMap<>();

  private EDPeripheralScanListener mScanListener;
  private EDPeripheralConnectListener mConnectListener;
  private EDPeripheralOutputDataPointListener mOutputDataListener;
  private EDPeripheralSignalQualityListener mSignalQualityListener;
  /**
   * Set together on connect; cleared on a disconnect of this same peripheral or by forgetDevice.
   */
  private BluetoothPeripheral mPeripheral;
  private EDPeripheral mCurrentDevice;
  /**
   * Null before any connection and while the device is neither a Core nor a Duo; the notification
   * handler checks it.
   */
  private ADPCMManager mADPCMManager;
  /**
   * The manager made by the latest startOTA; bootloader answers go only to it.
   */
  private EDOTAManager mOTAManager;

  private final BluetoothCentralCallback mCentralCallback = new BluetoothCentralCallback() {
    @Override
    public void onDiscoveredPeripheral(BluetoothPeripheral peripheral, ScanResult scanResult) {
      EDBLEDeviceType type = EDBLEDeviceType.from(peripheral, scanResult);
      // Unrecognised devices are dropped, and so are results that arrive after
      // stopScanningForDevices, because that clears the listener.
      if (type != EDBLEDeviceType.UNKNOWN && mScanListener != null) {
        mScanListener.foundDevice(new EDBLEDevice(peripheral.getName(), peripheral.getAddress(), type.getIntValue(), scanResult.getRssi()));
      }
    }

    @Override
    public void onConnectedPeripheral(BluetoothPeripheral peripheral) {
      mPeripheral = peripheral;
      // Looks up, by address, the device recorded by connectToDevice.
      mCurrentDevice = peripheralFor(peripheral);
      EDBLEDeviceType type = mCurrentDevice.getType();
      // Subscribes to every characteristic pair that the device type lists.
      for (Pair<UUID, UUID> pair : type.getNotifyCharacteristics()) {
        peripheral.setNotify(pair.second, pair.first, true);
      }
      // The answer arrives in onMtuChanged, which stores it.
      peripheral.requestMtu(REQUESTED_MTU);

      // Duo and Core each get their own ADPCM manager. Every other type, such as the Core 2 types,
      // gets none, so audio notifications are then ignored.
      if (type == EDBLEDeviceType.DUO) mADPCMManager = new DuoADPCMManager(EDLibCore.this);
      else if (type == EDBLEDeviceType.CORE) mADPCMManager = new ADPCMManager(EDLibCore.this);
      else mADPCMManager = null;

      if (mConnectListener != null) mConnectListener.connectedToDevice(mCurrentDevice);
    }

    @Override
    public void onConnectionFailed(BluetoothPeripheral peripheral, int status) {
      if (mConnectListener != null) {
        mConnectListener.failedToConnectToDevice("Could not connect", peripheralFor(peripheral), "Connection failed with status " + status);
      }
    }

    @Override
    public void onDisconnectedPeripheral(BluetoothPeripheral peripheral, int status) {
      // Only a disconnect of the current peripheral clears the fields, so after a switch a late
      // disconnect of the earlier device leaves the new one in place. The listener still hears of
      // every disconnect.
      if (peripheral == mPeripheral) {
        mPeripheral = null;
        mCurrentDevice = null;
      }
      if (mConnectListener != null) {
        mConnectListener.deviceDidDisconnect(peripheralFor(peripheral), "Disconnected with status " + status);
      }
    }
  };

  private final BluetoothPeripheralCallback mPeripheralCallback = new BluetoothPeripheralCallback() {
    @Override
    public void onCharacteristicUpdate(BluetoothPeripheral peripheral, byte[] value, BluetoothGattCharacteristic characteristic, int status) {
      UUID uuid = characteristic.getUuid();
      // Each audio packet goes to the manager together with the peripheral it came from.
      if (uuid.equals(CORE_DUO_CHAR_UUID) && mADPCMManager != null) {
        mADPCMManager.receivePacket(new ADPCMPacket(value), peripheral);
      } else if (uuid.equals(CORE2_BOOTLOADER_CHAR_UUID) && mOTAManager != null) {
        // The raw answer is broadcast first, for OTAResponseReceiver_v1 to turn into a status
        // broadcast; only then is the manager handed the characteristic.
        mContext.sendBroadcast(new Intent("ACTION_OTA_DATA_AVAILABLE_V1").putExtra(OTAResponseReceiver_v1.EXTRA_BYTE_VALUE, value));
        mOTAManager.processCommandResponse(characteristic);
      }
    }

    @Override
    public void onMtuChanged(BluetoothPeripheral peripheral, int mtu, int status) {
      // On failure the stored value stays as it was, 0 if it was never set.
      if (status == BluetoothGatt.GATT_SUCCESS) EDPrefs.putInt("PREF_MTU_NEGOTIATED", mtu);
    }
  };

  public EDLibCore(Context context) {
    mContext = context;
    // The prefs must be ready before any callback can store the MTU, so this comes before the
    // central is built.
    EDPrefs.init(context);
    mCentral = new BluetoothCentral(context, mCentralCallback, handler);
  }

  /**
   * Builds a new snapshot on each call; the address must have gone through connectToDevice, since
   * only those devices are recorded.
   */
  private EDPeripheral peripheralFor(BluetoothPeripheral peripheral) {
    return new EDPeripheral(mDevices.get(peripheral.getAddress()));
  }

  /**
   * Replaces any earlier scan listener.
   */
  public void startScanningForDevices(EDPeripheralScanListener listener) {
    mScanListener = listener;
    mCentral.scanForPeripherals();
  }

  public void stopScanningForDevices() {
    mScanListener = null;
    mCentral.stopScan();
  }

  public void connectToDevice(EDBLEDevice device, EDPeripheralConnectListener listener) {
    // Null is allowed, since the callbacks check for it. It replaces the earlier listener, so only
    // the latest connect's listener hears events.
    mConnectListener = listener;
    // Recorded before connecting, so that the connect callbacks can find the device by address.
    mDevices.put(device.getAddress(), device);
    mCentral.connectPeripheral(mCentral.getPeripheral(device.getAddress()), mPeripheralCallback);
  }

  public void cancelDeviceConnection() {
    if (mPeripheral != null) mCentral.cancelConnection(mPeripheral);
  }

  /** Disconnects the current device and forgets it and the connect listener. */
  public void forgetDevice() {
    // Cleared before cancelling, so the disconnect that follows reaches no listener; the fields
    // are cleared at once rather than in the callback.
    mConnectListener = null;
    cancelDeviceConnection();
    mPeripheral = null;
    mCurrentDevice = null;
  }

  public EDPeripheralConnectListener getConnectListener() {
    return mConnectListener;
  }

  public void setConnectListener(EDPeripheralConnectListener listener) {
    mConnectListener = listener;
  }

  public EDPeripheral getCurrentConnectedDevice() {
    return mCurrentDevice;
  }

  /**
   * Null for any other type, including the Core 2 types, and when nothing is connected.
   */
  public PeripheralType getPeripheralType() {
    EDBLEDeviceType type = mCurrentDevice == null ? EDBLEDeviceType.UNKNOWN : mCurrentDevice.getType();
    if (type == EDBLEDeviceType.CORE) return PeripheralType.EkoCore;
    if (type == EDBLEDeviceType.DUO) return PeripheralType.EkoDuo;
    return null;
  }

  public EDAudioFilter getFilter() {
    return mFilter;
  }

  public EDDelayFilter getECGFilter() {
    return mECGFilter;
  }

  public ADPCMManager getADPCMManager() {
    return mADPCMManager;
  }

  public EDPeripheralOutputDataPointListener getOutputDataListener() {
    return mOutputDataListener;
  }

  public void setOutputDataListener(EDPeripheralOutputDataPointListener listener) {
    mOutputDataListener = listener;
  }

  public EDPeripheralSignalQualityListener getSignalQualityListener() {
    return mSignalQualityListener;
  }

  public void setSignalQualityListener(EDPeripheralSignalQualityListener listener) {
    mSignalQualityListener = listener;
  }

  /** Asks the device to restart its encoder, with the manager's reset packet. */
  public void sendADPCMReset(byte sequenceNumber) {
    // Nothing is written when nothing is connected or the device lacks the Core/Duo
    // characteristic; the packet and the write type both come from the current ADPCM manager.
    BluetoothGattCharacteristic characteristic = mPeripheral == null ? null : mPeripheral.getCharacteristic(CORE_DUO_SVC_UUID, CORE_DUO_CHAR_UUID);
    if (characteristic != null) {
      mPeripheral.writeCharacteristic(characteristic, mADPCMManager.createCodecResetPacket(sequenceNumber), mADPCMManager.audioCharacteristicWriteType);
    }
  }

  /** Streams what EDLibFileStreamer holds to the connected device, from sample streamingIndex. */
  public void startStreamingAudioToConnectedDevice(int streamingIndex) {
    // Any failure, including the absence of an ADPCM manager for the connected device, is logged
    // and swallowed, so the caller gets no sign of it.
    try {
      mADPCMManager.primeDeviceAudioPlayback(mPeripheral, streamingIndex);
    } catch (Exception e) {
      Log.e(TAG, "Could not start streaming", e);
    }
  }

  public void stopStreamingAudioToConnectedDevice() {
    // Does nothing when no ADPCM manager exists.
    if (mADPCMManager != null) mADPCMManager.stopStreaming();
  }

  /**
   * Updates the connected Core 2 with otaFile: it is put into its bootloader first, unless it is
   * there already.
   */
  public EDOTAManager startOTA(File otaFile, EDOTAUpdateListener listener) {
    // Replaces any earlier manager, so a second call sends the bootloader answers to the new one.
    mOTAManager = new EDOTAManager(mContext, otaFile, mCentral, this, listener);
    // A device already seen as CORE2_DFU is in its bootloader, so the update starts directly;
    // otherwise prepare gets the peripheral, which is null if nothing is connected.
    if (mCurrentDevice != null && mCurrentDevice.getType() == EDBLEDeviceType.CORE2_DFU) {
      mOTAManager.start(mPeripheral);
    } else {
      mOTAManager.prepare(mPeripheral);
    }
    return mOTAManager;
  }
}
