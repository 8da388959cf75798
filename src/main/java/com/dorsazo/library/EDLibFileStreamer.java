/*
 * Holds one process-wide source for audio streaming: either a cached WAV file, or a byte array
 * served in 16-byte slices through a read position.
 */
package com.dorsazo.library;

import java.io.File;
import java.util.Arrays;

/**
 * What is streamed to the device: a WAV file (mode 1) or ready encoded bytes (mode 2), handed
 * out 16 at a time and then as an empty array.
 */
public class EDLibFileStreamer {

  private static final EDLibFileStreamer instance = new EDLibFileStreamer();

  /**
   * 0 until a setter runs, then 1 for a file or 2 for content; the last setter called wins.
   */
  private int mode;
  private File fileCached;
  private byte[] streamContent = new byte[0];
  private int position;

  public static EDLibFileStreamer getInstance() {
    return instance;
  }

  public int getMode() {
    return mode;
  }

  public void setFileCached(File file) {
    fileCached = file;
    mode = 1;
  }

  public File getFileCached() {
    return fileCached;
  }

  public synchronized void setStreamContent(byte[] content) {
    streamContent = content;
    position = 0;
    mode = 2;
  }

  public synchronized byte[] getStreamContent() {
    int start = position;
    // E.g. 40 bytes give slices of 16, 16 and 8, then empty arrays. The getter is synchronized
    // with the setter, so new content is never paired with an old position.
    position = Math.min(start + 16, streamContent.length);
    return Arrays.copyOfRange(streamContent, start, position);
  }
}
