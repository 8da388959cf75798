/*
 * Turns each raw bootloader answer, broadcast by EDLibCore, into the status and data extras that
 * the update reads from ACTION_OTA_STATUS_V1.
 */
package com.dorsazo.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;

/**
 * Reads each bootloader answer (ACTION_OTA_DATA_AVAILABLE_V1), checks its frame (0x01, status,
 * data length, data, checksum, 0x17) and passes its status and data on as ACTION_OTA_STATUS_V1. A
 * broken frame is passed on with status -1.
 */
public class OTAResponseReceiver_v1 extends BroadcastReceiver {

  static final String EXTRA_BYTE_VALUE = "EXTRA_BYTE_VALUE";
  static final String EXTRA_STATUS = "EXTRA_STATUS";
  static final String EXTRA_DATA = "EXTRA_DATA";

  @Override
  public void onReceive(Context context, Intent intent) {
    if (!"ACTION_OTA_DATA_AVAILABLE_V1".equals(intent.getAction())) return;
    byte[] answer = intent.getByteArrayExtra(EXTRA_BYTE_VALUE);
    // The length is little-endian in bytes 2 and 3, e.g. 02 00 gives 2, so a well-formed answer
    // with it is 9 bytes long.
    int length = answer.length < 7 ? -1 : (answer[2] & 0xFF) | (answer[3] & 0xFF) << 8;
    boolean framed = answer.length == length + 7 && answer[0] == 0x01 && answer[answer.length - 1] == 0x17;

    Intent status = new Intent("ACTION_OTA_STATUS_V1");
    // The status byte is read unsigned, 0 to 255; OTAHandler accepts only 0.
    status.putExtra(EXTRA_STATUS, framed ? answer[1] & 0xFF : -1);
    // The data is the length bytes after the 4-byte head; an answer that fails the frame check
    // carries none.
    status.putExtra(EXTRA_DATA, framed ? Arrays.copyOfRange(answer, 4, 4 + length) : new byte[0]);
    context.sendBroadcast(status);
  }

  /** This receiver runs no timer of its own: the update's timeout is EDOTAManager's connection timer. */
  public void cancelTimer() {
  }
}
