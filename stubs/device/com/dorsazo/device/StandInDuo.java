package com.dorsazo.device;

import android.bluetooth.BluetoothGattCharacteristic;

import com.dorsazo.library.EDLibCore;
import com.dorsazo.library.EDLibEncoder;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a Duo (or, by its name, a Core): it encodes its signal into 20-byte packets with
 * consecutive 4-bit sequence numbers (byte 0), ECG in bytes 2-3 and audio in bytes 4-19. After
 * its notifications are switched on, and after each codec reset request, it restarts its
 * encoders and marks its next packet as the reset answer (bit 7). It keeps each audio packet
 * written to it, and asks for more with a short packet after every four.
 */
public class StandInDuo extends StandInDevice {
  public final List<byte[]> received = new ArrayList<>();
  public int resetRequests;
  private final EDLibEncoder audioEncoder = new EDLibEncoder();
  private final EDLibEncoder ecgEncoder = new EDLibEncoder();
  private int sequence;
  private int audioIndex;
  private int ecgIndex;
  private boolean resetNext;

  public StandInDuo(String name, String address) {
    super(name, address, EDLibCore.CORE_DUO_SVC_UUID);
    addService(EDLibCore.CORE_DUO_SVC_UUID, EDLibCore.CORE_DUO_CHAR_UUID);
  }

  /** The heart sound: sample n of the audio. */
  public static int audio(int n) {
    // The signal is a pure sine of amplitude 3000 with one cycle every 12π (about 37.7) samples,
    // where a real device records sound. Tests can recompute any sample from its index n.
    return (int) (3000 * Math.sin(n / 6.0));
  }

  /** Sample n of the ECG. */
  public static int ecg(int n) {
    return (int) (1500 * Math.sin(n / 2.0));
  }

  public void sendPackets(int count) {
    for (int i = 0; i < count; i++) notify(EDLibCore.CORE_DUO_SVC_UUID, EDLibCore.CORE_DUO_CHAR_UUID, nextPacket());
  }

  /** Makes the next packet and loses it on the way. */
  public void skipPacket() {
    nextPacket();
  }

  private byte[] nextPacket() {
    int[] ecg = new int[4];
    int[] audio = new int[32];
    for (int i = 0; i < ecg.length; i++) ecg[i] = ecg(ecgIndex++);
    for (int i = 0; i < audio.length; i++) audio[i] = audio(audioIndex++);
    byte[] packet = new byte[20];
    packet[0] = (byte) ((resetNext ? 0x80 : 0) | nextSequence());
    resetNext = false;
    System.arraycopy(ecgEncoder.encode(ecg), 0, packet, 2, 2);
    System.arraycopy(audioEncoder.encode(audio), 0, packet, 4, 16);
    return packet;
  }

  private int nextSequence() {
    int current = sequence;
    sequence = (sequence + 1) % 16;
    return current;
  }

  private void restartEncoders() {
    audioEncoder.initialize();
    ecgEncoder.initialize();
    resetNext = true;
  }

  @Override
  protected void onNotificationsOn(BluetoothGattCharacteristic characteristic) {
    restartEncoders();
  }

  @Override
  protected void onWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
    if (value.length == 1 && (value[0] & 0x80) != 0) {
      resetRequests++;
      restartEncoders();
    } else if (value.length == 20) {
      received.add(value);
      if (received.size() % 4 == 0) {
        notify(EDLibCore.CORE_DUO_SVC_UUID, EDLibCore.CORE_DUO_CHAR_UUID, new byte[] {(byte) nextSequence(), 0, 0, 0});
      }
    }
  }
}
