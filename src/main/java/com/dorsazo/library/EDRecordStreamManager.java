/*
 * Appends each packet's audio bytes to one file and its ECG bytes, when given, to another.
 */
package com.dorsazo.library;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records a stream: appends the decoded 16-bit PCM bytes of each packet to the audio file, and
 * the ECG bytes, when there are any, to the ECG file.
 */
public class EDRecordStreamManager {

  private final File audioFile;
  private final File ecgFile;

  public EDRecordStreamManager(File audioFile, File ecgFile) {
    this.audioFile = audioFile;
    this.ecgFile = ecgFile;
  }

  public void writeBytes(byte[] audio, byte[] ecg) {
    append(audioFile, audio);
    if (ecg != null) append(ecgFile, ecg);
  }

  private static void append(File file, byte[] bytes) {
    // Opens in append mode on every call and creates the file if it is absent. A write error is
    // logged and that packet's bytes are lost; later calls still try.
    try (FileOutputStream out = new FileOutputStream(file, true)) {
      out.write(bytes);
    } catch (IOException e) {
      Log.e("EDRecordStreamManager", "Could not write " + file, e);
    }
  }
}
