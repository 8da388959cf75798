/*
 * Runs startOTA against a StandInCore2, which is first sent to its bootloader, and against a
 * StandInBootloader connected directly, recording the listener's states, progress and errors. It
 * also checks OTAHandler's parser and packet framing.
 */
package com.dorsazo.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattCharacteristic;

import com.dorsazo.device.StandInBootloader;
import com.dorsazo.device.StandInCore2;
import com.dorsazo.library.EDOTAManager.EDOTAManagerState;
import com.dorsazo.library.interfaces.EDOTAUpdateListener;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class FirmwareUpdateTest extends LibraryTestBase {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private final StandInCore2 core2 = new StandInCore2("Core 2", "00:00:00:00:00:41", "00:00:00:00:00:42");
  private final List<EDOTAManagerState> states = new ArrayList<>();
  private final List<Integer> progress = new ArrayList<>();
  private final List<String> errors = new ArrayList<>();
  /**
   * The highest number of free write permits seen at any state change.
   */
  private int mostPermits;
  private final EDOTAUpdateListener listener = new EDOTAUpdateListener() {
    public void otaManagerChangedState(EDOTAManagerState state) {
      states.add(state);
      mostPermits = Math.max(mostPermits, EDOTAManager.writeSemaphore.availablePermits());
    }
    public void otaError(String errorMessage) { errors.add(errorMessage); }
    public void otaProgress(int percent) { progress.add(percent); }
  };

  /** Three rows of 256 bytes from 0x10000000: byte i of row r is r + i. */
  private File cyacd2(String eivLine) throws Exception {
    // The header, then APPINFO with start and length, then the optional EIV line.
    StringBuilder text = new StringBuilder("01E21A2B3C00000104030201\n@APPINFO:0x10000000,0x300\n" + eivLine);
    for (int r = 0; r < 3; r++) {
      // Four address bytes read little-endian: row 2 gives 02 00 00 10, which is address
      // 0x10000002.
      text.append(String.format(":%02X000010", r));
      // Masked to a byte, so values wrap: byte 254 of row 2 is 00.
      for (int i = 0; i < 256; i++) text.append(String.format("%02X", (r + i) & 0xFF));
      text.append('\n');
    }
    File file = folder.newFile();
    Files.writeString(file.toPath(), text);
    return file;
  }

  private void update(File file) throws Exception {
    connect(core2, EDBLEDeviceType.CORE2);
    core.startOTA(file, listener);
    idleUntil(() -> states.contains(EDOTAManagerState.exitBootloader) || !errors.isEmpty());
  }

  @Test
  public void aCore2IsUpdatedThroughItsBootloader() throws Exception {
    File file = cyacd2("@EIV:A1B2C3D4\n");
    update(file);

    assertEquals(List.of(EDOTAManagerState.bootloaderCharacteristicFound, EDOTAManagerState.parsedOTAFile,
        EDOTAManagerState.enterBootloader, EDOTAManagerState.settingApplicationMetaData, EDOTAManagerState.setEIV,
        EDOTAManagerState.transfering, EDOTAManagerState.verify, EDOTAManagerState.exitBootloader), states);
    // Three rows, so each row adds a third, truncated: 33, 66, 100.
    assertEquals(List.of(33, 66, 100), progress);
    List<OTAHandler.Row> rows = OTAHandler.parse(file).rows;
    assertEquals(3, core2.bootloader.rows.size());
    // StandInBootloader keeps only rows whose CRC-32C matched, so equal bytes at each address also
    // confirm the library's CRCs.
    for (OTAHandler.Row row : rows) assertArrayEquals(row.data, core2.bootloader.rows.get(row.address));
  }

  @Test
  public void aFailedAnswerEndsInAnError() throws Exception {
    // The metadata command is answered with an error status.
    core2.bootloader.failCommand = OTAHandler.CMD_SET_METADATA;
    update(cyacd2(""));

    assertEquals(List.of("Error in settingApplicationMetaData"), errors);
    assertFalse(states.contains(EDOTAManagerState.exitBootloader));
  }

  @Test
  public void writesThatAwaitAnAnswerTakeThePermitToo() throws Exception {
    // Only write with response is offered here, unlike the default, which also allows write
    // without response.
    StandInBootloader bootloader = new StandInBootloader("Core 2 DFU", "00:00:00:00:00:43", BluetoothGattCharacteristic.PROPERTY_WRITE);
    connect(bootloader, EDBLEDeviceType.CORE2_DFU);
    core.startOTA(cyacd2(""), listener);
    idleUntil(() -> states.contains(EDOTAManagerState.exitBootloader) || !errors.isEmpty());

    assertEquals(3, bootloader.rows.size());
    assertTrue(states.contains(EDOTAManagerState.exitBootloader));
    // At most one permit is free at any state change: writes that await an answer hold the permit
    // like the others.
    assertTrue(mostPermits <= 1);
  }

  @Test
  public void anUpdateThatCannotBeginEndsInAnError() throws Exception {
    connect(core2, EDBLEDeviceType.CORE2);
    // With writes failing, the device cannot be sent to its bootloader, so startOTA returns at
    // once without an OTA.
    core2.failWrites(true);
    assertFalse(core.startOTA(cyacd2(""), listener).isOTA());

    // A Core 2 connected as CORE2_DFU lacks the bootloader characteristic, which gives the second
    // error.
    connect(new StandInCore2("Core 2", "00:00:00:00:00:44", "00:00:00:00:00:45"), EDBLEDeviceType.CORE2_DFU);
    core.startOTA(cyacd2(""), listener);

    assertEquals(List.of("Could not put device in bootloader mode", "Bootloader characteristic not found"), errors);
  }

  @Test
  public void theParserReadsTheHeaderAppInfoEivAndRows() throws Exception {
    OTAHandler.OTAFile withEiv = OTAHandler.parse(cyacd2("@EIV:A1B2C3D4\n"));
    assertEquals(0, withEiv.checksumType);
    assertEquals(1, withEiv.appId);
    assertArrayEquals(new byte[] {4, 3, 2, 1}, withEiv.productId);
    assertEquals(0x10000000, withEiv.appStart);
    assertEquals(0x300, withEiv.appLength);
    assertArrayEquals(new byte[] {(byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4}, withEiv.eiv);
    assertEquals(0x10000002, withEiv.rows.get(2).address);
    assertEquals(3, withEiv.rows.get(2).data[1]);
    assertNull(OTAHandler.parse(cyacd2("")).eiv);
  }

  @Test
  public void packetsCarryTheFileChecksumType() {
    // Start 0x01, command, length 4 little-endian, data, checksum of type 0, then 0x17. The bytes
    // sum to 0x47, and -0x47 & 0xFFFF = 0xFFB9, which is sent low byte first.
    assertArrayEquals(new byte[] {0x01, 0x38, 0x04, 0x00, 0x01, 0x02, 0x03, 0x04, (byte) 0xB9, (byte) 0xFF, 0x17},
        OTAHandler.packet(OTAHandler.CMD_ENTER, new byte[] {1, 2, 3, 4}, 0));
    // Checksum type 1 is expected to be CRC-16/CCITT-FALSE, whose standard check value for
    // "123456789" is 0x29B1.
    assertEquals(0x29B1, OTAHandler.checksum("123456789".getBytes(), 9, 1));
  }
}
