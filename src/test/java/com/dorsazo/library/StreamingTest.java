/*
 * Streams audio from EDLibFileStreamer to a connected StandInDuo and checks each packet it
 * receives: byte 0 flags and numbers the packet, and bytes 4 to 19 carry 16 ADPCM bytes for 32
 * samples. wav builds its input from StandInDuo.audio, so decoded packets can be compared with the
 * source.
 */
package com.dorsazo.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import com.dorsazo.device.StandInDuo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

public class StreamingTest extends LibraryTestBase {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /** A mono 16-bit WAV of count samples of the stand-in's sound. */
  private File wav(int count) throws Exception {
    // A 44-byte header: RIFF size 36 + data, a 16-byte fmt chunk, PCM (1), mono, 4000 Hz, 8000
    // bytes per second, blocks of 2 bytes, 16 bits.
    ByteBuffer wav = ByteBuffer.allocate(44 + 2 * count).order(ByteOrder.LITTLE_ENDIAN);
    wav.put("RIFF".getBytes()).putInt(36 + 2 * count).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
        .putInt(4000).putInt(8000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(2 * count);
    for (int i = 0; i < count; i++) wav.putShort((short) StandInDuo.audio(i));
    File file = folder.newFile("sound.wav");
    Files.write(file.toPath(), wav.array());
    return file;
  }

  @Test
  public void aWavFileIsStreamedToTheDuoUntilItEnds() throws Exception {
    StandInDuo duo = new StandInDuo("Eko Duo v3.4", "00:00:00:00:00:31");
    connect(duo, EDBLEDeviceType.DUO);
    // 321 samples: ten full packets of 32, and the one sample left over is expected not to be
    // sent.
    EDLibFileStreamer.getInstance().setFileCached(wav(10 * 32 + 1));

    // The first packet's write fails once and is sent again with the same number.
    duo.failWrites(true);
    core.startStreamingAudioToConnectedDevice(0);
    // Exactly one task runs while writes fail, so only the first attempt fails.
    shadowOf(android.os.Looper.getMainLooper()).runOneTask();
    duo.failWrites(false);
    idle();

    assertEquals(10, duo.received.size());
    EDLibEncoder decoder = new EDLibEncoder();
    for (int p = 0; p < 10; p++) {
      byte[] packet = duo.received.get(p);
      // 0x80 marks the first packet and the low bits number the packets: packet 3 starts with
      // 0x03.
      assertEquals((p == 0 ? 0x80 : 0) | p, packet[0] & 0xFF);
      // One decoder serves all packets, so the codec state must carry across packet boundaries as
      // in one stream.
      byte[] pcm = decoder.decode(Arrays.copyOfRange(packet, 4, 20));
      for (int i = 0; i < 32; i++) {
        int n = p * 32 + i;
        if (n >= 16) assertEquals("sample " + n, StandInDuo.audio(n), (short) ((pcm[2 * i] & 0xFF) | pcm[2 * i + 1] << 8), 300);
      }
    }
    assertFalse(core.getADPCMManager().isStreaming);
  }

  @Test
  public void encodedContentIsStreamedWhole() {
    StandInDuo duo = new StandInDuo("Eko Duo v3.4", "00:00:00:00:00:32");
    connect(duo, EDBLEDeviceType.DUO);
    // 112 bytes make seven 16-byte payloads, which are sent unchanged.
    byte[] content = new byte[7 * 16];
    for (int i = 0; i < content.length; i++) content[i] = (byte) (i * 7);
    EDLibFileStreamer.getInstance().setStreamContent(content);

    core.startStreamingAudioToConnectedDevice(0);
    idle();

    assertEquals(7, duo.received.size());
    for (int p = 0; p < 7; p++) {
      assertArrayEquals(Arrays.copyOfRange(content, 16 * p, 16 * p + 16), Arrays.copyOfRange(duo.received.get(p), 4, 20));
    }
  }

  @Test
  public void theCoreHeaderCarriesTheSequenceNumberInByte1() {
    StandInDuo coreDevice = new StandInDuo("Eko Core", "00:00:00:00:00:33");
    connect(coreDevice, EDBLEDeviceType.CORE);
    EDLibFileStreamer.getInstance().setStreamContent(new byte[4 * 16]);

    core.startStreamingAudioToConnectedDevice(0);
    idle();

    assertEquals(4, coreDevice.received.size());
    for (int p = 0; p < 4; p++) {
      assertEquals(p == 0 ? 0x80 : 0, coreDevice.received.get(p)[0] & 0xFF);
      // The Core's sequence number sits in byte 1 shifted left by 3: packet 3 gives 24.
      assertEquals(p << 3, coreDevice.received.get(p)[1]);
    }
  }
}
