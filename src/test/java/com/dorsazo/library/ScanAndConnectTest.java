/*
 * Checks that scanning passes on only the devices it recognises, typed by advertised service and
 * name, and that a connection is reported and ended through EDPeripheralConnectListener. scan runs
 * one whole scan: it starts, lets each device advertise, idles to deliver the results, and stops.
 */
package com.dorsazo.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dorsazo.device.StandInCore2;
import com.dorsazo.device.StandInDevice;
import com.dorsazo.device.StandInDuo;
import com.dorsazo.library.interfaces.EDPeripheralConnectListener;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ScanAndConnectTest extends LibraryTestBase {

  private List<EDBLEDevice> scan(StandInDevice... devices) {
    List<EDBLEDevice> found = new ArrayList<>();
    core.startScanningForDevices(found::add);
    for (StandInDevice device : devices) device.advertise();
    idle();
    core.stopScanningForDevices();
    return found;
  }

  @Test
  public void scanHandsOnTheKnownDevicesWithTheirTypes() {
    StandInDuo duo = new StandInDuo("Eko Duo v3.4", "00:00:00:00:00:01");
    StandInCore2 core2 = new StandInCore2("Core 2", "00:00:00:00:00:02", "00:00:00:00:00:03");
    // One advertises an unknown service and the other advertises none; neither may be reported.
    StandInDevice speaker = new StandInDevice("Speaker", "00:00:00:00:00:04", UUID.randomUUID());
    StandInDevice phone = new StandInDevice("Phone", "00:00:00:00:00:0A", null);

    List<EDBLEDevice> found = scan(duo, phone, core2, speaker);

    // Results come in advertising order, with the unknown devices left out.
    assertEquals(2, found.size());
    assertEquals("Eko Duo v3.4", found.get(0).getName());
    assertEquals(EDBLEDeviceType.DUO, found.get(0).getType());
    assertEquals("00:00:00:00:00:02", found.get(1).getAddress());
    assertEquals(EDBLEDeviceType.CORE2, found.get(1).getType());
  }

  @Test
  public void theNameTellsCoreFromDuoOnTheSharedService() {
    // Duo and Core share a service, so the name decides: "Eko Core" becomes CORE, and another name
    // is dropped.
    StandInDuo coreDevice = new StandInDuo("Eko Core", "00:00:00:00:00:05");
    StandInDuo otherName = new StandInDuo("Stethoscope", "00:00:00:00:00:06");
    StandInCore2 core2 = new StandInCore2("Core 2", "00:00:00:00:00:07", "00:00:00:00:00:08");

    // The bootloader of core2 advertises on its own and is typed CORE2_DFU.
    List<EDBLEDevice> found = scan(coreDevice, otherName, core2.bootloader);

    assertEquals(2, found.size());
    assertEquals(EDBLEDeviceType.CORE, found.get(0).getType());
    assertEquals(EDBLEDeviceType.CORE2_DFU, found.get(1).getType());
  }

  @Test
  public void connectReportsTheDeviceAndItsDisconnect() {
    StandInDuo duo = new StandInDuo("Eko Duo v3.4", "00:00:00:00:00:09");
    List<String> events = new ArrayList<>();
    core.connectToDevice(new EDBLEDevice(duo.name, duo.address, EDBLEDeviceType.DUO.getIntValue(), -40), new EDPeripheralConnectListener() {
      @Override
      public void connectedToDevice(EDPeripheral perph) {
        events.add("connected " + perph.getName());
      }

      @Override
      public void failedToConnectToDevice(String errorDescription, EDPeripheral perph, String timeout) {
        events.add("failed");
      }

      @Override
      public void deviceDidDisconnect(EDPeripheral perph, String reason) {
        events.add("disconnected " + perph.getAddress());
      }
    });
    idle();
    // A DUO connection must make EkoDuo the peripheral type and this device the current one.
    assertEquals(EDLibCore.PeripheralType.EkoDuo, core.getPeripheralType());
    assertEquals(duo.address, core.getCurrentConnectedDevice().getAddress());

    // The disconnect comes from the device side, not from EDLibCore.
    duo.disconnect();
    idle();

    // No failure is reported, and the disconnect clears the current device.
    assertEquals(List.of("connected Eko Duo v3.4", "disconnected " + duo.address), events);
    assertNull(core.getCurrentConnectedDevice());
  }
}
