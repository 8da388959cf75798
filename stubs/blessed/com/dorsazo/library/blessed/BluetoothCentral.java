package com.dorsazo.library.blessed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

/**
 * Replaces the BLESSED library's BluetoothCentral with a small version on android.bluetooth:
 * scanning, connecting and disconnecting, with only the members that this library calls. Each
 * address has one BluetoothPeripheral, and every callback is posted on the given Handler.
 */
public class BluetoothCentral {
  private final Context context;
  private final BluetoothCentralCallback callback;
  private final Handler handler;
  private final BluetoothAdapter adapter;
  private final Map<String, BluetoothPeripheral> peripherals = new HashMap<>();

  private final ScanCallback scanCallback = new ScanCallback() {
    @Override
    public void onScanResult(int callbackType, ScanResult result) {
      BluetoothPeripheral peripheral = getPeripheral(result.getDevice().getAddress());
      handler.post(() -> callback.onDiscoveredPeripheral(peripheral, result));
    }
  };

  public BluetoothCentral(Context context, BluetoothCentralCallback callback, Handler handler) {
    this.context = context;
    this.callback = callback;
    this.handler = handler;
    adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
  }

  public synchronized BluetoothPeripheral getPeripheral(String address) {
    return peripherals.computeIfAbsent(address, a -> new BluetoothPeripheral(context, adapter.getRemoteDevice(a), callback, handler));
  }

  public void scanForPeripherals() {
    adapter.getBluetoothLeScanner().startScan(scanCallback);
  }

  public void stopScan() {
    adapter.getBluetoothLeScanner().stopScan(scanCallback);
  }

  public void connectPeripheral(BluetoothPeripheral peripheral, BluetoothPeripheralCallback peripheralCallback) {
    peripheral.connect(peripheralCallback);
  }

  /**
   * Does nothing before services are discovered, while BLESSED's cancelConnection also aborts a
   * connection still in progress.
   */
  public void cancelConnection(BluetoothPeripheral peripheral) {
    peripheral.disconnect();
  }
}
