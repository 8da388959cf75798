/*
 * Runs the library end to end under Robolectric. It scans for two device objects, connects to the
 * first and counts the audio and ECG samples decoded from its packets, streams a short WAV to it,
 * then connects to the second and updates its firmware. No step takes effect until the main looper
 * is idled, so each action is followed by run(). The listeners write into this object's fields,
 * which the printouts read. The found list fills in advertising order, so index 0 is the duo
 * object and index 1 the core2 object.
 */
package com.dorsazo.example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.dorsazo.device.StandInCore2;
import com.dorsazo.device.StandInDuo;
import com.dorsazo.library.EDBLEDevice;
import com.dorsazo.library.EDLibCore;
import com.dorsazo.library.EDLibFileStreamer;
import com.dorsazo.library.EDOTAManager.EDOTAManagerState;
import com.dorsazo.library.interfaces.EDOTAUpdateListener;
import com.dorsazo.library.interfaces.EDPeripheralOutputDataPointListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The library at work, with Robolectric as the host and the stand-ins of stubs/device as the
 * devices: find them, hear a Duo, stream a WAV to it, and update a Core 2. It only prints.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
  /**
   * Devices in the order the scan listener reports them; the two connectToDevice calls pick them
   * by index.
   */
  private final List<EDBLEDevice> found = new ArrayList<>();
  /**
   * Index 0 sums the audio samples and index 1 the ECG samples, as the output listener counts
   * them.
   */
  private final int[] samples = new int[2];
  /**
   * Set by the update listener on an error or on reaching exitBootloader; it ends the wait loop
   * near the end.
   */
  private boolean done;

  /**
   * Each round runs the queued main-looper work, then sleeps 2 ms so work posted from other
   * threads can arrive before the next round.
   */
  private static void run(int rounds) throws InterruptedException {
    for (int i = 0; i < rounds; i++) {
      shadowOf(getMainLooper()).idle();
      Thread.sleep(2);
    }
  }

  @Test
  public void example() throws Exception {
    EDLibCore core = new EDLibCore(RuntimeEnvironment.getApplication());
    StandInDuo duo = new StandInDuo("Eko Duo v3.4", "00:00:00:00:00:01");
    StandInCore2 core2 = new StandInCore2("Core 2", "00:00:00:00:00:02", "00:00:00:00:00:03");

    core.startScanningForDevices(found::add);
    duo.advertise();
    core2.advertise();
    run(1);
    core.stopScanningForDevices();
    System.out.println("Found " + found);

    core.connectToDevice(found.get(0), null);
    core.setSignalQualityListener(quality -> System.out.println("Signal quality " + quality));
    core.setOutputDataListener(new EDPeripheralOutputDataPointListener() {
      public void deviceOutputtedAudioByte(byte[] audio) {}
      public void deviceOutputtedAudioDataPoint(short[] audio) { samples[0] += audio.length; }
      public void deviceOutputtedECGByte(byte[] ecg) {}
      public void deviceOutputtedECGDataPoint(short[] ecg) { samples[1] += ecg.length; }
      public void deviceOutputtedData(HashMap<String, short[]> data) {}
    });
    run(1);
    duo.sendPackets(3);
    run(1);
    System.out.println(samples[0] + " audio and " + samples[1] + " ECG samples\n" + core.getADPCMManager().getStats());

    File wav = File.createTempFile("sound", ".wav");
    // 44 header bytes, of which only "RIFF" is written, then 320 16-bit samples; putShort with an
    // index writes at that absolute offset, so sample i lands at 44 + 2i, e.g. sample 1 at bytes
    // 46 and 47, low byte first.
    ByteBuffer pcm = ByteBuffer.allocate(44 + 2 * 320).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".getBytes());
    for (int i = 0; i < 320; i++) pcm.putShort(44 + 2 * i, (short) StandInDuo.audio(i));
    Files.write(wav.toPath(), pcm.array());
    EDLibFileStreamer.getInstance().setFileCached(wav);
    core.startStreamingAudioToConnectedDevice(0);
    run(1);
    System.out.println("The Duo got " + duo.received.size() + " audio packets");

    core.connectToDevice(found.get(1), null);
    run(1);
    File firmware = File.createTempFile("firmware", ".cyacd2");
    Files.writeString(firmware.toPath(), "01E21A2B3C00000104030201\n@APPINFO:0x10000000,0x8\n:00000010010203040506070809\n");
    core.startOTA(firmware, new EDOTAUpdateListener() {
      public void otaManagerChangedState(EDOTAManagerState state) {
        System.out.println("Update: " + state.description());
        done |= state == EDOTAManagerState.exitBootloader;
      }
      public void otaError(String errorMessage) {
        System.out.println("Update failed: " + errorMessage);
        done = true;
      }
      public void otaProgress(int percent) { System.out.println("Update progress " + percent + "%"); }
    });
    // Bounded wait of at most 1000 rounds that stops as soon as the listener sets done.
    for (int i = 0; i < 1000 && !done; i++) run(1);
    System.out.println("The bootloader holds " + core2.bootloader.rows.size() + " row(s)");
  }
}
