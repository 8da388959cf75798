/*
 * FirmwareUpdateTest expects the states in a fixed order ending in exitBootloader, progress rising
 * with each row written to 100, or an error instead.
 */
package com.dorsazo.library.interfaces;

import com.dorsazo.library.EDOTAManager;

/**
 * Told how a firmware update goes: each state, the progress in percent, or the error that ended it.
 */
public interface EDOTAUpdateListener {
  void otaManagerChangedState(EDOTAManager.EDOTAManagerState state);

  void otaError(String errorMessage);

  void otaProgress(int percent);
}
