package com.dorsazo.library.blessed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.os.Handler;

import java.util.UUID;

/**
 * Replaces the BLESSED library's BluetoothPeripheral with a small version on android.bluetooth:
 * one device's GATT connection (connect, discover services, then report it connected),
 * notifications, MTU and writes, with only the members that this library calls. GATT operations
 * are issued directly, without the real library's command queue.
 */
public class BluetoothPeripheral {
  /** Client Characteristic Configuration descriptor, which switches notifications on. */
  private static final UUID CCC_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

  private final Context context;
  private final BluetoothDevice device;
  private final BluetoothCentralCallback central;
  private final Handler handler;
  private BluetoothPeripheralCallback callback;
  private volatile BluetoothGatt gatt;
  private boolean connected;

  private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
      if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
        g.discoverServices();
        return;
      }
      boolean wasConnected = connected;
      connected = false;
      gatt = null;
      g.close();
      handler.post(() -> {
        if (wasConnected) central.onDisconnectedPeripheral(BluetoothPeripheral.this, status);
        else central.onConnectionFailed(BluetoothPeripheral.this, status);
      });
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
      if (status != BluetoothGatt.GATT_SUCCESS) {
        g.disconnect();
        return;
      }
      gatt = g;
      connected = true;
      handler.post(() -> central.onConnectedPeripheral(BluetoothPeripheral.this));
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
      handler.post(() -> callback.onCharacteristicUpdate(BluetoothPeripheral.this, value, characteristic, BluetoothGatt.GATT_SUCCESS));
    }

    @Override
    public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
      handler.post(() -> callback.onMtuChanged(BluetoothPeripheral.this, mtu, status));
    }
  };

  BluetoothPeripheral(Context context, BluetoothDevice device, BluetoothCentralCallback central, Handler handler) {
    this.context = context;
    this.device = device;
    this.central = central;
    this.handler = handler;
  }

  void connect(BluetoothPeripheralCallback peripheralCallback) {
    callback = peripheralCallback;
    device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
  }

  void disconnect() {
    BluetoothGatt g = gatt;
    if (g != null) g.disconnect();
  }

  public String getName() {
    return device.getName();
  }

  public String getAddress() {
    return device.getAddress();
  }

  public BluetoothGattCharacteristic getCharacteristic(UUID serviceUUID, UUID characteristicUUID) {
    BluetoothGatt g = gatt;
    BluetoothGattService service = g == null ? null : g.getService(serviceUUID);
    return service == null ? null : service.getCharacteristic(characteristicUUID);
  }

  public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value, int writeType) {
    BluetoothGatt g = gatt;
    // true means only that Android accepted the write. The write fails in the same way while
    // another GATT operation is outstanding, where BLESSED would queue it.
    return g != null && g.writeCharacteristic(characteristic, value, writeType) == BluetoothStatusCodes.SUCCESS;
  }

  /** Switches notifications on or off, locally and in the device's 0x2902 descriptor. */
  public boolean setNotify(UUID serviceUUID, UUID characteristicUUID, boolean enable) {
    BluetoothGattCharacteristic characteristic = getCharacteristic(serviceUUID, characteristicUUID);
    if (characteristic == null || !gatt.setCharacteristicNotification(characteristic, enable)) return false;
    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCC_DESCRIPTOR_UUID);
    byte[] value = enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
    return descriptor != null && gatt.writeDescriptor(descriptor, value) == BluetoothStatusCodes.SUCCESS;
  }

  public boolean requestMtu(int mtu) {
    BluetoothGatt g = gatt;
    return g != null && g.requestMtu(mtu);
  }
}
