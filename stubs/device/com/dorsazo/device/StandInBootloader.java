package com.dorsazo.device;

import android.bluetooth.BluetoothGattCharacteristic;

import com.dorsazo.library.EDLibCore;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32C;

/**
 * Stand-in for a Core 2 in bootloader mode. Each packet written to its bootloader characteristic
 * (0x01, command, length (2), data, checksum (2), 0x17; checksum type 0) is checked and answered
 * with a status packet. It keeps each row that Send Data and Program Data bring whose CRC-32C
 * matches, and can be told to fail one command.
 */
public class StandInBootloader extends StandInDevice {
  public static final int SUCCESS = 0x00;
  public static final int ERROR_DATA = 0x04;
  public static final int ERROR_CHECKSUM = 0x08;
  public static final int ERROR_UNKNOWN = 0x0F;

  /** Each row programmed, by address. */
  public final Map<Integer, byte[]> rows = new TreeMap<>();
  /** A command to answer with ERROR_UNKNOWN, or -1. */
  public volatile int failCommand = -1;
  private final ByteArrayOutputStream rowData = new ByteArrayOutputStream();
  private boolean rowsWhole = true;

  public StandInBootloader(String name, String address) {
    this(name, address, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
  }

  /** writeProperties: how its bootloader characteristic can be written. */
  public StandInBootloader(String name, String address, int writeProperties) {
    super(name, address, EDLibCore.CORE2_DFU_SVC_UUID);
    this.writeProperties = writeProperties;
    addService(EDLibCore.CORE2_BOOTLOADER_SVC_UUID, EDLibCore.CORE2_BOOTLOADER_CHAR_UUID);
  }

  @Override
  protected synchronized void onWrite(BluetoothGattCharacteristic characteristic, byte[] packet) {
    int length = packet.length < 7 ? -1 : (packet[2] & 0xFF) | (packet[3] & 0xFF) << 8;
    if (length + 7 != packet.length || packet[0] != 0x01 || packet[packet.length - 1] != 0x17) {
      answer(ERROR_DATA, new byte[0]);
      return;
    }
    if (checksum(packet, packet.length - 3) != ((packet[packet.length - 3] & 0xFF) | (packet[packet.length - 2] & 0xFF) << 8)) {
      answer(ERROR_CHECKSUM, new byte[0]);
      return;
    }
    int command = packet[1] & 0xFF;
    ByteBuffer data = ByteBuffer.wrap(packet, 4, length).order(ByteOrder.LITTLE_ENDIAN);
    byte[] result = new byte[0];
    if (command == failCommand) {
      answer(ERROR_UNKNOWN, result);
      return;
    }
    // Command 0x31 answers 1 only from the CRC results of earlier rows; the programmed image
    // itself is never checked, as a bootloader verifying its application would check it.
    if (command == 0x37) {
      rowData.write(packet, 4, length);
    } else if (command == 0x49) {
      int address = data.getInt();
      int crc = data.getInt();
      rowData.write(packet, 12, length - 8);
      byte[] row = rowData.toByteArray();
      rowData.reset();
      CRC32C check = new CRC32C();
      check.update(row);
      if ((int) check.getValue() != crc) {
        rowsWhole = false;
        answer(ERROR_DATA, result);
        return;
      }
      rows.put(address, row);
    } else if (command == 0x31) {
      result = new byte[] {(byte) (rowsWhole && !rows.isEmpty() ? 1 : 0)};
    }
    // Any other command succeeds without its data being checked, so a wrong product ID or wrong
    // metadata goes unnoticed.
    answer(SUCCESS, result);
  }

  private void answer(int status, byte[] data) {
    ByteBuffer packet = ByteBuffer.allocate(data.length + 7).order(ByteOrder.LITTLE_ENDIAN);
    packet.put((byte) 0x01).put((byte) status).putShort((short) data.length).put(data);
    packet.putShort((short) checksum(packet.array(), data.length + 4)).put((byte) 0x17);
    notify(EDLibCore.CORE2_BOOTLOADER_SVC_UUID, EDLibCore.CORE2_BOOTLOADER_CHAR_UUID, packet.array());
  }

  private static int checksum(byte[] bytes, int length) {
    int sum = 0;
    for (int i = 0; i < length; i++) sum += bytes[i] & 0xFF;
    return -sum & 0xFFFF;
  }
}
