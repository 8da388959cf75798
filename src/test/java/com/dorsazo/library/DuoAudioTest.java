/*
 * Feeds numbered packets from a connected StandInDuo through EDLibCore and checks the filtered
 * audio, delayed and scaled ECG, signal-quality reports, gap reset and recordings. Expected values
 * come from throughCodec, an EDLibEncoder round trip, so codec loss sits on both sides of each
 * comparison; idle delivers the callbacks posted to the main looper.
 */
package com.dorsazo.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorsazo.device.StandInDuo;
import com.dorsazo.library.EDLibCore.EDSignalQuality;
import com.dorsazo.library.interfaces.EDPeripheralOutputDataPointListener;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.IntUnaryOperator;

public class DuoAudioTest extends LibraryTestBase {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Filled by the listeners that connectDuo sets; JUnit builds a new instance per test, so each
   * test starts from empty lists.
   */
  private final List<Short> audio = new ArrayList<>();
  private final List<Short> ecg = new ArrayList<>();
  private final ByteArrayOutputStream audioBytes = new ByteArrayOutputStream();
  private final ByteArrayOutputStream ecgBytes = new ByteArrayOutputStream();
  private final List<EDSignalQuality> qualities = new ArrayList<>();

  private StandInDuo connectDuo(String name) {
    StandInDuo duo = new StandInDuo(name, "00:00:00:00:00:11");
    connect(duo, EDBLEDeviceType.DUO);
    core.setSignalQualityListener(qualities::add);
    core.setOutputDataListener(new EDPeripheralOutputDataPointListener() {
      public void deviceOutputtedAudioByte(byte[] bytes) { audioBytes.writeBytes(bytes); }
      public void deviceOutputtedAudioDataPoint(short[] samples) { for (short s : samples) audio.add(s); }
      public void deviceOutputtedECGByte(byte[] bytes) { ecgBytes.writeBytes(bytes); }
      public void deviceOutputtedECGDataPoint(short[] samples) { for (short s : samples) ecg.add(s); }
      public void deviceOutputtedData(HashMap<String, short[]> data) {}
    });
    return duo;
  }

  /** What the device's signal is after its codec: count samples, as 16-bit values. */
  private static int[] throughCodec(IntUnaryOperator signal, int count) {
    int[] samples = new int[count];
    for (int i = 0; i < count; i++) samples[i] = signal.applyAsInt(i);
    // The output is 16-bit little-endian PCM, two bytes per sample.
    byte[] pcm = new EDLibEncoder().decode(new EDLibEncoder().encode(samples));
    // The masked low byte adds no sign and the shifted high byte carries it: bytes -19, -1 give
    // -19.
    for (int i = 0; i < count; i++) samples[i] = (short) ((pcm[2 * i] & 0xFF) | pcm[2 * i + 1] << 8);
    return samples;
  }

  @Test
  public void duoPacketsComeOutFilteredAndRecordedAndAGapIsReset() throws Exception {
    StandInDuo duo = connectDuo("Eko Duo v3.4");
    File audioFile = folder.newFile();
    File ecgFile = folder.newFile();
    core.getADPCMManager().setRecordingManager(new EDRecordStreamManager(audioFile, ecgFile));

    duo.sendPackets(3);
    idle();

    int[] sound = throughCodec(StandInDuo::audio, 96);
    for (int i = 0; i < 96; i++) {
      int sum = 0;
      // A five-sample moving average that starts from zeros: i = 1 expects (sound[0] + sound[1]) /
      // 5, truncated by the cast.
      for (int k = Math.max(0, i - 4); k <= i; k++) sum += sound[k];
      assertEquals("audio " + i, (short) (sum / 5.0), (short) audio.get(i));
    }
    int[] heart = throughCodec(StandInDuo::ecg, 12);
    for (int i = 0; i < 12; i++) {
      // Two samples late and times 1.6 for this v3.4 name, with the first three zero: i = 5
      // expects heart[3] * 1.6.
      double delayed = i < 3 ? 0 : heart[i - 2];
      assertEquals("ecg " + i, (short) (delayed * 1.6f), (short) ecg.get(i));
    }
    // The first packet has nothing to compare with, so three packets give two reports.
    assertEquals(List.of(EDSignalQuality.EDSignalQualityGood, EDSignalQuality.EDSignalQualityGood), qualities);

    // A skipped sequence number must report Weak and ask the Duo for one reset.
    duo.skipPacket();
    duo.sendPackets(1);
    idle();
    assertEquals(EDSignalQuality.EDSignalQualityWeak, qualities.get(2));
    assertEquals(1, duo.resetRequests);

    duo.sendPackets(2);
    idle();
    // Six packets were sent, yet 5 × 32 samples are expected: one packet's audio around the gap is
    // not passed on.
    assertEquals(5 * 32, audio.size());
    assertEquals(EDSignalQuality.EDSignalQualityGood, qualities.get(3));
    assertTrue(core.getADPCMManager().getStats().contains("missedPackets=1"));
    assertArrayEquals(audioBytes.toByteArray(), Files.readAllBytes(audioFile.toPath()));
    assertArrayEquals(ecgBytes.toByteArray(), Files.readAllBytes(ecgFile.toPath()));
  }

  @Test
  public void ecgGainFollowsTheFirmwareVersionInTheName() {
    String[] names = {"Eko Duo v2.1", "Eko Duo v3.2", "Eko Duo v4"};
    float[] gains = {41f, 1f, 1.6f};
    for (int i = 0; i < names.length; i++) {
      connect(new StandInDuo(names[i], "00:00:00:00:00:2" + i), EDBLEDeviceType.DUO);
      assertEquals(names[i], gains[i], core.getADPCMManager().getPacketECGGain(), 0);
    }
  }

  @Test
  public void theSequenceNumberWrapsFrom15To0() {
    connectDuo("Eko Duo v3.4").sendPackets(18);
    idle();
    // The numbers run 0 to 15, then 0 and 1, and the wrap must not count as a gap.
    assertEquals(17, qualities.size());
    assertFalse(qualities.contains(EDSignalQuality.EDSignalQualityWeak));
  }

  @Test
  public void theCodecIsImaAdpcmLowNibbleFirst() {
    // From step 7, 100 gives code 7, the largest positive one, in the low nibble, and -100 gives F
    // in the high nibble.
    assertArrayEquals(new byte[] {(byte) 0xF7}, new EDLibEncoder().encode(new int[] {100, -100}));
    // Code 7 adds 7 + 3 + 1 = 11 and raises the step to 16; code F then subtracts 2 + 16 + 8 + 4 =
    // 30, giving -19.
    assertArrayEquals(new byte[] {11, 0, -19, -1}, new EDLibEncoder().decode(new byte[] {(byte) 0xF7}));
    int[] sound = throughCodec(StandInDuo::audio, 256);
    // The first 16 samples are skipped while the step grows from its smallest value.
    for (int i = 16; i < 256; i++) assertEquals(StandInDuo.audio(i), sound[i], 300);
  }
}
