/*
 * Encodes and decodes IMA ADPCM. Each sample becomes a 4-bit code, a sign bit plus three magnitude
 * bits scaled by a step from STEP_TABLE. A shared update moves the predictor and the step index
 * the same way on both sides. Because encode and decode both change the one predictor and index,
 * an instance serves one direction at a time, restarted with initialize().
 */
package com.dorsazo.library;

/**
 * IMA ADPCM codec for one stream: 4-bit codes, two a byte with the low nibble first, and 16-bit
 * little-endian PCM. The encoder and the decoder at the other end must start from the same
 * state, which initialize() restores.
 */
public class EDLibEncoder {

  /**
   * Step-index change for each magnitude: the four small codes shrink the step by one entry, and
   * the larger ones grow it by up to 8.
   */
  private static final int[] INDEX_TABLE = {-1, -1, -1, -1, 2, 4, 6, 8};

  private static final int[] STEP_TABLE = {
      7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
      50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
      337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
      2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
      15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767};

  private int predictor;
  private int index;

  public void initialize() {
    predictor = 0;
    index = 0;
  }

  /** Two samples a byte, so an odd last sample is dropped. */
  public byte[] encode(int[] samples) {
    byte[] out = new byte[samples.length / 2];
    for (int i = 0; i < out.length * 2; i++) {
      // Worked case: with index 0 (step 7) and predictor 0, sample 20 gives diff 20 ≥ 7, which
      // sets 4 and leaves 13; 13 ≥ 3 sets 2 and leaves 10; 10 ≥ 1 sets 1, so the code is 7. update
      // then moves the predictor to 11 and the index to 8.
      int step = STEP_TABLE[index];
      int diff = samples[i] - predictor;
      int code = 0;
      if (diff < 0) {
        code = 8;
        diff = -diff;
      }
      if (diff >= step) {
        code |= 4;
        diff -= step;
      }
      if (diff >= step >> 1) {
        code |= 2;
        diff -= step >> 1;
      }
      if (diff >= step >> 2) code |= 1;
      update(code);
      // Even-numbered samples fill the low nibble and odd-numbered ones the high nibble.
      out[i / 2] |= code << (i % 2 * 4);
    }
    return out;
  }

  public byte[] decode(byte[] data) {
    // Each input byte holds two codes, and each code decodes to two PCM bytes, so there are 4
    // output bytes per input byte.
    byte[] out = new byte[data.length * 4];
    for (int i = 0; i < data.length * 2; i++) {
      int sample = update((data[i / 2] >> (i % 2 * 4)) & 0xF);
      out[2 * i] = (byte) sample;
      out[2 * i + 1] = (byte) (sample >> 8);
    }
    return out;
  }

  /** Applies one code to the state, as encoder and decoder both do, and returns the new sample. */
  private int update(int code) {
    int step = STEP_TABLE[index];
    // The step/8 term adds half of the lowest magnitude bit's weight to every reconstruction.
    int diff = step >> 3;
    if ((code & 4) != 0) diff += step;
    if ((code & 2) != 0) diff += step >> 1;
    if ((code & 1) != 0) diff += step >> 2;
    predictor += (code & 8) != 0 ? -diff : diff;
    // Clamped to the 16-bit range, as is the index to the table's 89 entries.
    predictor = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, predictor));
    index = Math.max(0, Math.min(STEP_TABLE.length - 1, index + INDEX_TABLE[code & 7]));
    return predictor;
  }
}
