/*
 * DuoAudioTest expects the byte calls to carry exactly what the recording files receive, and the
 * sample calls to carry filtered audio and gain-scaled ECG.
 */
package com.dorsazo.library.interfaces;

import java.util.HashMap;

/**
 * Gets each decoded packet: audio (and ECG from a Duo) as 16-bit little-endian bytes, as
 * samples, and as a map of both ("audio", "ECG").
 */
public interface EDPeripheralOutputDataPointListener {
  void deviceOutputtedAudioByte(byte[] audio);

  void deviceOutputtedAudioDataPoint(short[] audio);

  void deviceOutputtedECGByte(byte[] ecg);

  void deviceOutputtedECGDataPoint(short[] ecg);

  void deviceOutputtedData(HashMap<String, short[]> data);
}
