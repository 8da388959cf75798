/*
 * Smooths audio with a five-sample moving average kept in a ring buffer, starting again from zeros
 * whenever the caller's peripheral type differs from the last call's.
 */
package com.dorsazo.library;

import java.util.Arrays;

/**
 * Linear-phase low-pass: the mean of the latest TAPS samples, so every frequency is delayed by
 * DELAY samples. The history restarts when the peripheral type changes.
 */
public class EDAudioFilter {

  public static final int TAPS = 5;
  /**
   * With TAPS 5 this is 2 samples; EDLibCore sizes its ECG delay filter as DELAY + 1, that is 3.
   */
  public static final int DELAY = (TAPS - 1) / 2;

  private final int[] history = new int[TAPS];
  private int next;
  private EDLibCore.PeripheralType lastType;

  public double filterSample(int sample, EDLibCore.PeripheralType type) {
    if (type != lastType) {
      Arrays.fill(history, 0);
      lastType = type;
    }
    history[next] = sample;
    // Ring index: the oldest slot is the one overwritten next.
    next = (next + 1) % TAPS;

    double sum = 0;
    for (int value : history) sum += value;
    // Right after a reset the sample is averaged with four zeros, e.g. 100 gives 20.
    return sum / TAPS;
  }
}
