package com.dorsazo.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for a device (test code, not the hardware): it advertises a name and a service and
 * serves GATT services through Robolectric's Bluetooth shadows, so that the library finds,
 * types and connects to it. Subclasses play the devices: they see what the app writes and
 * notify their answers.
 */
public class StandInDevice {
  private static final UUID CCC_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

  public final String name;
  public final String address;
  private final UUID advertisedService;
  /** How the characteristics that addService adds can be written. */
  protected int writeProperties = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
  private final List<BluetoothGattService> services = new ArrayList<>();
  private final BluetoothDevice device;
  private final BluetoothLeScanner scanner;
  private BluetoothGatt gatt;
  private BluetoothGattCallback app;

  /** Passes what the shadows report on to the app, and shows the device the app's writes. */
  private final BluetoothGattCallback wrapper = new BluetoothGattCallback() {
    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
      app.onConnectionStateChange(g, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
      app.onServicesDiscovered(g, status);
    }

    @Override
    public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
      app.onMtuChanged(g, mtu, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
      app.onDescriptorWrite(g, descriptor, status);
      if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
        onNotificationsOn(descriptor.getCharacteristic());
      }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
      app.onCharacteristicWrite(g, characteristic, status);
      onWrite(characteristic, characteristic.getValue().clone());
    }
  };

  public StandInDevice(String name, String address, UUID advertisedService) {
    this.name = name;
    this.address = address;
    this.advertisedService = advertisedService;
    Context context = RuntimeEnvironment.getApplication();
    BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    scanner = manager.getAdapter().getBluetoothLeScanner();
    device = manager.getAdapter().getRemoteDevice(address);
    shadowOf(device).setName(name);
    shadowOf(device).setGattConnectionInterceptor(this::accept);
  }

  /** Adds a service whose characteristics can be written and notify. */
  protected void addService(UUID service, UUID... characteristics) {
    BluetoothGattService gattService = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    for (UUID uuid : characteristics) {
      BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
          writeProperties | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
          BluetoothGattCharacteristic.PERMISSION_WRITE);
      characteristic.addDescriptor(new BluetoothGattDescriptor(CCC_DESCRIPTOR_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
      gattService.addCharacteristic(characteristic);
    }
    services.add(gattService);
  }

  private void accept(BluetoothGatt newGatt) {
    gatt = newGatt;
    ShadowBluetoothGatt shadow = shadowOf(newGatt);
    app = shadow.getGattCallback();
    for (BluetoothGattService service : services) {
      shadow.addDiscoverableService(service);
      for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) shadow.allowCharacteristicNotification(characteristic);
    }
    shadow.setGattCallback(wrapper);
    shadow.notifyConnection(address);
  }

  /** Hands one advertisement (name and service, if it has one) to every scan running now. */
  public void advertise() {
    byte[] nameBytes = name.getBytes();
    ByteBuffer record = ByteBuffer.allocate(nameBytes.length + (advertisedService == null ? 2 : 20)).order(ByteOrder.LITTLE_ENDIAN)
        .put((byte) (nameBytes.length + 1)).put((byte) 0x09).put(nameBytes);
    if (advertisedService != null) {
      record.put((byte) 17).put((byte) 0x07).putLong(advertisedService.getLeastSignificantBits()).putLong(advertisedService.getMostSignificantBits());
    }
    // Each call reports one scan result with a fixed RSSI of -50 to the scans running at that
    // moment, and nothing repeats it. A real Bluetooth LE device advertises again and again, and
    // its reported signal strength varies.
    ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.array()), -50, System.nanoTime());
    for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
      callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }
  }

  protected void notify(UUID service, UUID characteristic, byte[] value) {
    // This reaches the app's callback directly, whether or not the app has written the client
    // configuration descriptor. Under Bluetooth LE rules, a real device sends notifications only
    // after the app has switched them on through that descriptor.
    app.onCharacteristicChanged(gatt, gatt.getService(service).getCharacteristic(characteristic), value);
  }

  /** Makes the app's writes fail, or succeed again. */
  public void failWrites(boolean fail) {
    shadowOf(gatt).setWriteCharacteristicResult(fail ? BluetoothStatusCodes.ERROR_UNKNOWN : BluetoothStatusCodes.SUCCESS);
  }

  /** The device drops the connection. */
  public void disconnect() {
    shadowOf(gatt).notifyDisconnection(address);
  }

  protected void onNotificationsOn(BluetoothGattCharacteristic characteristic) {
  }

  protected void onWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
  }
}
