/*
 * Runs a firmware update as a state machine. prepareFileWrite parses the file and sends Enter.
 * After that, each bootloader answer reaches processOTAStatus with the name of the state it
 * answers, and the handler picks and sends the next command. mState, mRow and mOffset carry the
 * position from one answer to the next. send stores each state as PREF_BOOTLOADER_STATE and
 * reports it to the callback.
 */
package com.dorsazo.library;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.dorsazo.library.EDOTAManager.EDOTAManagerState;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Drives a bootloader through a .cyacd2 firmware file, one command for each answer: Enter, Set
 * Application Metadata, Set EIV (when the file has one), each row as Send Data parts and a
 * Program Data, Verify Application and Exit. Every packet fits one write of max(20, MTU - 3)
 * bytes, since EDOTAManager waits for an answer after each write.
 */
class OTAHandler {

  private static final String TAG = OTAHandler.class.getSimpleName();

  static final int CMD_VERIFY_APP = 0x31;
  static final int CMD_SEND_DATA = 0x37;
  static final int CMD_ENTER = 0x38;
  static final int CMD_EXIT = 0x3B;
  static final int CMD_PROGRAM_DATA = 0x49;
  static final int CMD_SET_METADATA = 0x4C;
  static final int CMD_SET_EIV = 0x4D;

  /** Start, command, length (2), checksum (2) and end bytes around a packet's data. */
  private static final int PACKET_OVERHEAD = 7;

  /** A firmware file: the header fields that the commands carry, and the rows. */
  static class OTAFile {
    /**
     * 0 selects the summing checksum; any other value selects CRC-16.
     */
    int checksumType;
    byte appId;
    byte[] productId;
    int appStart;
    int appLength;
    byte[] eiv;
    final List<Row> rows = new ArrayList<>();
  }

  static class Row {
    final int address;
    final byte[] data;

    Row(int address, byte[] data) {
      this.address = address;
      this.data = data;
    }
  }

  private final OTAFUHandlerCallback mCallback;
  private final BluetoothGattCharacteristic mCharacteristic;
  private final String mFilePath;
  private OTAFile mFile;
  private EDOTAManagerState mState;
  /**
   * Index of the row being sent.
   */
  private int mRow;
  /** How much of the current row is sent; -1 once its Program Data is. */
  private int mOffset;

  OTAHandler(Context context, OTAFUHandlerCallback callback, BluetoothGattCharacteristic characteristic, String filePath) {
    mCallback = callback;
    mCharacteristic = characteristic;
    mFilePath = filePath;
  }

  void prepareFileWrite() {
    // The returned address is not used here.
    mCallback.saveAndReturnDeviceAddress();
    mCallback.setFileUpgradeStarted(true);
    mCallback.sendOTAState(EDOTAManagerState.bootloaderCharacteristicFound);
    try {
      // Any read or format error ends the update here, after the log: nothing is sent and no later
      // state is reported.
      mFile = parse(new File(mFilePath));
    } catch (IOException | RuntimeException e) {
      Log.e(TAG, "Could not read " + mFilePath, e);
      return;
    }
    mCallback.sendOTAState(EDOTAManagerState.parsedOTAFile);
    send(EDOTAManagerState.enterBootloader, CMD_ENTER, mFile.productId);
  }

  /** Takes the answer to the command sent in state, and sends the next one. Throws on a failed answer. */
  void processOTAStatus(String state, Bundle extras) {
    // A missing status reads as -1, so an answer that OTAResponseReceiver_v1 found broken also
    // throws.
    int status = extras.getInt(OTAResponseReceiver_v1.EXTRA_STATUS, -1);
    byte[] data = extras.getByteArray(OTAResponseReceiver_v1.EXTRA_DATA);
    if (status != 0) throw new IllegalStateException("Bootloader answered " + status + " in " + state);

    // valueOf throws IllegalArgumentException for a name that is not an EDOTAManagerState
    // constant.
    switch (EDOTAManagerState.valueOf(state)) {
      case enterBootloader:
        // The metadata is 9 bytes: the app ID, then start and length as little-endian ints.
        send(EDOTAManagerState.settingApplicationMetaData, CMD_SET_METADATA, ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN)
            .put(mFile.appId).putInt(mFile.appStart).putInt(mFile.appLength).array());
        break;
      case settingApplicationMetaData:
        if (mFile.eiv != null) {
          send(EDOTAManagerState.setEIV, CMD_SET_EIV, mFile.eiv);
          break;
        }
        // no EIV: the rows come next
      case setEIV:
        // Rows start at byte 0 of row 0; an empty row list makes the get in sendRowPart throw.
        mRow = 0;
        mOffset = 0;
        sendRowPart();
        break;
      case transfering:
        // A negative offset means this answer was to the row's Program Data, so the next row
        // begins and progress is reported, e.g. 1 of 4 rows done gives 25%.
        if (mOffset < 0) {
          mRow++;
          mOffset = 0;
          mCallback.sendOTAProgress(mRow * 100 / mFile.rows.size());
        }
        if (mRow < mFile.rows.size()) sendRowPart();
        else send(EDOTAManagerState.verify, CMD_VERIFY_APP, new byte[] {mFile.appId});
        break;
      case verify:
        // Byte 0 of the answer data must be 1 for a valid application.
        if (data == null || data.length == 0 || data[0] != 1) throw new IllegalStateException("Application not valid");
        send(EDOTAManagerState.exitBootloader, CMD_EXIT, new byte[] {mFile.appId});
        break;
      case exitBootloader:
        mCallback.setFileUpgradeStarted(false);
        // Exit is reported only here, once the answer arrives, and is held back when a second file
        // is due.
        if (!mCallback.isSecondFileUpdateNeeded()) mCallback.sendOTAState(EDOTAManagerState.exitBootloader);
        break;
      default:
        // Only the states that send a command can be answered.
        throw new IllegalStateException("No command is sent in " + state);
    }
  }

  /** Sends the next Send Data part of the current row, or its Program Data with the rest. */
  private void sendRowPart() {
    Row row = mFile.rows.get(mRow);
    int chunk = EDOTAManager.chunkSize();
    int left = row.data.length - mOffset;
    // Program Data adds 8 bytes (address and CRC) to the data, so the rest of the row goes with it
    // once it fits in chunk - 15. With chunk 20, a 30-byte row goes as Send Data of 13, then 13,
    // then Program Data with the last 4, a 19-byte packet.
    if (left > chunk - PACKET_OVERHEAD - 8) {
      int start = mOffset;
      mOffset += Math.min(left, chunk - PACKET_OVERHEAD);
      send(EDOTAManagerState.transfering, CMD_SEND_DATA, Arrays.copyOfRange(row.data, start, mOffset));
    } else {
      byte[] programData = ByteBuffer.allocate(8 + left).order(ByteOrder.LITTLE_ENDIAN)
          .putInt(row.address).putInt(crc32c(row.data)).put(row.data, mOffset, left).array();
      mOffset = -1;
      send(EDOTAManagerState.transfering, CMD_PROGRAM_DATA, programData);
    }
  }

  /**
   * Tells the callback of a new state (exitBootloader only once the bootloader answers Exit),
   * stores it as PREF_BOOTLOADER_STATE for the answer, and writes the command.
   */
  private void send(EDOTAManagerState state, int command, byte[] data) {
    // The callback hears a new state once, not once per row part.
    if (state != mState && state != EDOTAManagerState.exitBootloader) mCallback.sendOTAState(state);
    mState = state;
    // Stored before the write, so the answer can be matched to this state.
    EDPrefs.putString("PREF_BOOTLOADER_STATE", state.name());
    byte[] packet = packet(command, data, mFile.checksumType);
    if (state == EDOTAManagerState.exitBootloader) mCallback.writeOTABootLoaderCommand(mCharacteristic, packet, true);
    else mCallback.writeOTABootLoaderCommand(mCharacteristic, packet);
  }

  static byte[] packet(int command, byte[] data, int checksumType) {
    ByteBuffer packet = ByteBuffer.allocate(data.length + PACKET_OVERHEAD).order(ByteOrder.LITTLE_ENDIAN);
    packet.put((byte) 0x01).put((byte) command).putShort((short) data.length).put(data);
    // The checksum covers start, command, length and data, the data.length + 4 bytes written so
    // far, e.g. 8 for a 4-byte Enter.
    packet.putShort((short) checksum(packet.array(), data.length + 4, checksumType)).put((byte) 0x17);
    return packet.array();
  }

  /** Type 0: two's complement of the 16-bit sum of the bytes; type 1: CRC-16-CCITT. */
  static int checksum(byte[] bytes, int length, int type) {
    // Type 0 sums from 0; type 1 starts the CRC at 0xFFFF.
    int sum = type == 0 ? 0 : 0xFFFF;
    for (int i = 0; i < length; i++) {
      if (type == 0) {
        sum += bytes[i] & 0xFF;
        continue;
      }
      sum ^= (bytes[i] & 0xFF) << 8;
      // MSB-first with polynomial 0x1021. Bits shifted above bit 15 never feed back into the lower
      // ones, so masking once at the end is enough.
      for (int bit = 0; bit < 8; bit++) sum = (sum & 0x8000) != 0 ? (sum << 1) ^ 0x1021 : sum << 1;
    }
    // Type 0 example: bytes summing to 0x3D give 0xFFC3, so the bytes plus the checksum sum to 0
    // modulo 2^16.
    return (type == 0 ? -sum : sum) & 0xFFFF;
  }

  /** CRC-32C (Castagnoli), as Program Data carries it for a whole row. */
  static int crc32c(byte[] bytes) {
    int crc = 0xFFFFFFFF;
    for (byte b : bytes) {
      crc ^= b & 0xFF;
      // Reflected form: bits leave at the low end with polynomial 0x82F63B78, and the final value
      // is inverted.
      for (int bit = 0; bit < 8; bit++) crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x82F63B78 : crc >>> 1;
    }
    return ~crc;
  }

  /**
   * Reads a .cyacd2 file: a header line (file version, silicon ID (4), silicon revision, checksum
   * type, app ID, product ID (4)), "@APPINFO:0x<start>,0x<length>", an optional "@EIV:<hex>", and
   * data rows ":" + address (4, little-endian) + data, all in hex.
   */
  static OTAFile parse(File file) throws IOException {
    List<String> lines = Files.readAllLines(file.toPath());
    // The fields sit at indices 6, 7 and 8 to 11, so a header shorter than 12 bytes throws.
    byte[] header = hex(lines.get(0).trim());
    OTAFile ota = new OTAFile();
    ota.checksumType = header[6];
    ota.appId = header[7];
    ota.productId = Arrays.copyOfRange(header, 8, 12);
    for (String line : lines.subList(1, lines.size())) {
      line = line.trim();
      if (line.startsWith("@APPINFO:")) {
        String[] info = line.substring(9).split(",");
        // Long.decode accepts the 0x prefix and values above Integer.MAX_VALUE, and intValue keeps
        // their low 32 bits.
        ota.appStart = Long.decode(info[0].trim()).intValue();
        ota.appLength = Long.decode(info[1].trim()).intValue();
      } else if (line.startsWith("@EIV:")) {
        ota.eiv = hex(line.substring(5));
      } else if (line.startsWith(":")) {
        // The first four bytes are the little-endian address and the rest the row data; lines with
        // no known prefix are skipped.
        byte[] row = hex(line.substring(1));
        ota.rows.add(new Row(ByteBuffer.wrap(row).order(ByteOrder.LITTLE_ENDIAN).getInt(), Arrays.copyOfRange(row, 4, row.length)));
      }
    }
    return ota;
  }

  private static byte[] hex(String text) {
    // An odd trailing hex digit is dropped; a pair that is not hex throws NumberFormatException.
    byte[] bytes = new byte[text.length() / 2];
    for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
    return bytes;
  }
}
