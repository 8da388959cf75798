/*
 * Called for each packet after the first; a sequence number wrapping from 15 to 0 is not a gap.
 */
package com.dorsazo.library.interfaces;

import com.dorsazo.library.EDLibCore;

/**
 * Told whether the packets from the device arrive in sequence (Good) or with a gap (Weak).
 */
public interface EDPeripheralSignalQualityListener {
  void deviceUpdatedSignalQuality(EDLibCore.EDSignalQuality quality);
}
