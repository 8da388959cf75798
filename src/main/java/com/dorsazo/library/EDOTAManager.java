/*
 * Runs a firmware update over Bluetooth LE. prepare writes 0x01 to the DFU start characteristic,
 * drops the connection and scans for the device in bootloader mode. On connection, start registers
 * two broadcast receivers, builds an OTAHandler on the bootloader characteristic and file, arms a
 * 30-second inactivity timer and prepares the file write. Bootloader writes run on a private
 * handler thread, gated by a one-permit static semaphore that processCommandResponse releases when
 * the bootloader characteristic answers; errors, cancellation and exitBootloader all end in
 * cleanup.
 */
package com.dorsazo.library;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.dorsazo.library.blessed.BluetoothCentral;
import com.dorsazo.library.blessed.BluetoothPeripheral;
import com.dorsazo.library.interfaces.EDOTAUpdateListener;
import com.dorsazo.library.interfaces.EDPeripheralConnectListener;

import java.io.File;
import java.util.concurrent.Semaphore;

public class EDOTAManager implements OTAFUHandlerCallback {
  private String TAG = getClass().getSimpleName();
  private Context mContext;

  private File mOTAFile;
  /**
   * Set by prepare and by start, and cleared by cleanup and by the reconnect callback. start
   * proceeds only while it is false.
   */
  private boolean mDoOTA = false;
  private BluetoothPeripheral mPeripheral;
  private EDLibCore mLibCore;

  private CountDownTimer mConnectionTimer;

  private OTAHandler mOTAHandler;

  private EDOTAUpdateListener mOTAListener;

  private BluetoothCentral mCentral;
  /**
   * A dedicated looper thread on which every bootloader write runs, so a write blocked on the
   * semaphore waits there and not in the caller.
   */
  private HandlerThread mBootloaderHandlerThread;
  private Handler mBootloaderHandler;


  /**
   * The callbacks given to OTAHandler return fixed answers: no saved address, no action when the
   * file upgrade starts, and no second file.
   */
  @Override
  public String saveAndReturnDeviceAddress() {
    return null;
  }
  @Override
  public void setFileUpgradeStarted(boolean status) {
  }
  @Override
  public boolean isSecondFileUpdateNeeded() {
    return false;
  }

  public enum EDOTAManagerState { notStarted, peripheralSet, bootloaderCharacteristicFound, parsedOTAFile, enterBootloader, settingApplicationMetaData, setEIV, transfering, verify, exitBootloader;

    public String description() {
      String ret = "";

      switch (this) {
        case notStarted:
          ret = "Not started";
          break;
        case peripheralSet:
          ret = "Peripheral set";
          break;
        case bootloaderCharacteristicFound:
          ret = "Bootloader characteristic found";
          break;
        case parsedOTAFile:
          ret = "Parsed OTA file";
          break;
        case enterBootloader:
          ret = "Entering bootloader";
          break;
        case settingApplicationMetaData:
          ret = "Setting application metadata";
          break;
        case setEIV:
          ret = "Setting EIV";
          break;
        case transfering:
          ret = "Transferring";
          break;
        case verify:
          ret = "Verifying";
          break;
        case exitBootloader:
          ret = "Exiting bootloader";
          break;
      }
      return ret;
    }
  }


  private EDOTAManagerState mOTAManagerState = EDOTAManagerState.notStarted;

  /**
   * Set once an exit-bootloader command has been queued, and cleared by the next
   * bootloader-characteristic response.
   */
  private boolean mOtaExitBootloaderCmdInProgress;
  private OTAResponseReceiver_v1 mOTAResponseReceiver_v1 = new OTAResponseReceiver_v1();

  /**
   * The handler thread starts here and is quit in cleanup. Writes posted after cleanup do not run.
   */
  public EDOTAManager(Context ctx, File otaFile, BluetoothCentral central, EDLibCore libCore, EDOTAUpdateListener listener) {
    mOTAFile = otaFile;
    mCentral = central;
    mLibCore = libCore;
    mOTAListener = listener;
    mContext = ctx;

    mBootloaderHandlerThread = new HandlerThread("BootloaderHandlerThread");
    mBootloaderHandlerThread.start();
    mBootloaderHandler = new Handler(mBootloaderHandlerThread.getLooper());
  }

  public boolean isOTA() {
    return mDoOTA;
  }

  /**
   * Tears everything down without forgetting the device or notifying the listener, unlike
   * sendOTAError.
   */
  public void cancelOTA() {
    cleanup();
  }

  /***
   * Sends a state update to the app that is using the library.
   * @param newState
   */
  public void sendOTAState(EDOTAManagerState newState) {
    // exitBootloader is the final state. It stops the timeout, forgets the device, clears
    // mDoOTA and cleans up before the listener is told.
    if (newState == EDOTAManagerState.exitBootloader) {
      cancelConnectionTimer();
      mLibCore.forgetDevice();
      mDoOTA = false;
      cleanup();
    }
    mOTAListener.otaManagerChangedState(newState);
  }

  public void sendOTAError(String errorMessage) {
    mLibCore.forgetDevice();
    cleanup();
    mOTAListener.otaError(errorMessage);
  }

  public void sendOTAProgress(int percent) {
    mOTAListener.otaProgress(percent);
  }

  public void disconnect(){
    mLibCore.cancelDeviceConnection();
  }

  private void cancelConnectionTimer() {
    if (mConnectionTimer != null) {
      mConnectionTimer.cancel();
    }
  }

  private void cleanup() {
    mDoOTA = false;
    // Cancel any timers that are running
    cancelConnectionTimer();
    mOTAResponseReceiver_v1.cancelTimer();

    // unregisterReceiver throws for a receiver that is not registered, for example when cleanup
    // runs before start or runs twice. The exception is printed and ignored.
    try {
      mContext.unregisterReceiver(mOTAResponseReceiver_v1);
      mContext.unregisterReceiver(mGattOTAStatusReceiver);
    } catch (Exception e) {
      e.printStackTrace();
    }

    //Clear the looper message queue and end its thread
    mBootloaderHandler.removeCallbacksAndMessages(null);
    mBootloaderHandlerThread.quitSafely();

    //Release semaphore
    Log.v(TAG, "Release semaphore (sendOTAError)");
    // Wakes a writer that is blocked waiting for a response that will no longer arrive, and
    // leaves one permit.
    writeSemaphore.drainPermits();
    writeSemaphore.release();
  }

  /**
   * The bootloader state stored in preferences is passed to the handler together with the
   * broadcast extras. For the V1 action, which start registers, any exception becomes an OTA error
   * that names that state.
   */
  private void processOTAStatus(Intent intent) {
    String bootloaderState = EDPrefs.getString("PREF_BOOTLOADER_STATE");
    final String action = intent.getAction();
    final Bundle extras = intent.getExtras();
    Log.d(TAG, "OTA state is " + bootloaderState);

    if ("ACTION_OTA_STATUS".equals(action)) {
      mOTAHandler.processOTAStatus(bootloaderState, extras);
    } else if ("ACTION_OTA_STATUS_V1".equals(action)) {
      try {
        mOTAHandler.processOTAStatus(bootloaderState, extras);
      } catch (Exception e) {
        e.printStackTrace();
        sendOTAError("Error in " + bootloaderState);
      }
    }
  }

  /**
   * Switches the connected device into its bootloader and reconnects to it. It returns false on
   * every path, so the outcome reaches the app through the listener and start. If the device lacks
   * the DFU start characteristic, nothing happens and no error is reported.
   */
  public boolean prepare(final BluetoothPeripheral bluetoothPeripheral) {
    BluetoothGattCharacteristic dfuStartCharacteristic = bluetoothPeripheral.getCharacteristic(EDLibCore.CORE2_DFU_START_SVC_UUID, EDLibCore.CORE2_DFU_START_CHAR_UUID);


    if (dfuStartCharacteristic != null) {
      mDoOTA = true;
      Log.i(TAG, ". . . . . puttting device in booloader mode");

      byte[] packet = {0x01};
      // The app's connect listener is detached during the switch and put back only if the write
      // fails.
      EDPeripheralConnectListener currentListener = mLibCore.getConnectListener();
      mLibCore.setConnectListener(null);
      if (bluetoothPeripheral.writeCharacteristic(dfuStartCharacteristic, packet, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)) {
        Log.e(TAG, ". . . . . put device in bootloader mode, disconnecting to scan for it, state peripheralSet");
        mOTAManagerState = EDOTAManagerState.peripheralSet;

        mLibCore.cancelDeviceConnection();

        // Scan for the device in bootloader mode and connect to it
        mLibCore.startScanningForDevices(edBleDevice -> {
          Log.e(TAG, "Connecting to DFU device " + edBleDevice.address);
          // Each device the scan reports is connected to with a listener that passes its
          // peripheral to start. Scanning is stopped right after the connect request.
          mLibCore.connectToDevice(edBleDevice, new EDPeripheralConnectListener() {
            @Override
            public void connectedToDevice(EDPeripheral perph) {
              mPeripheral = mCentral.getPeripheral(perph.getAddress());
              Log.e(TAG, "Connected to DFU device " + perph.getAddress());
              mDoOTA = false; // set by prepare(); start() runs only while it is false
              EDOTAManager.this.start(mPeripheral);
            }

            @Override
            public void failedToConnectToDevice(String errorDescription, EDPeripheral perph, String timeout) {
              Log.e(TAG, "DFU error " + timeout + " for " + ((perph != null) ? perph.getAddress() : "unknown"));
              sendOTAError(timeout);
            }

            @Override
            public void deviceDidDisconnect(EDPeripheral perph, String reason) {
              // A disconnect from the original address is ignored. A disconnect from any other
              // device ends the update with an error.
              if (!perph.getAddress().equals(bluetoothPeripheral.getAddress())) {
                Log.e(TAG, "DFU timeout for " + perph.getAddress());
                sendOTAError(reason);
              }
            }
          });
          mLibCore.stopScanningForDevices();
        });


      } else {
        Log.e(TAG, ". . . . . could not put device in bootloader mode");

        mLibCore.setConnectListener(currentListener);
        mDoOTA = false;
        mOTAListener.otaError("Could not put device in bootloader mode");
      }

    } else {
      Log.e(TAG, "DFU start characteristic not found");
    }
    return false;
  }
  /* begin ota functions */

  /***
   * Starts the OTA process on the peripheral in bootloader mode: registers the
   * status and response receivers, creates the OTA handler for the bootloader
   * characteristic (or reports an error when there is none), starts the connection timeout and
   * prepares the file write.
   * @param bluetoothPeripheralDFU
   */
  public void start(final BluetoothPeripheral bluetoothPeripheralDFU) {
    if (!mDoOTA) {
      Log.d(TAG, "* * * Beginning OTA");
      mDoOTA = true;
      BluetoothGattCharacteristic bootLoaderCharacteristic = bluetoothPeripheralDFU.getCharacteristic(EDLibCore.CORE2_BOOTLOADER_SVC_UUID, EDLibCore.CORE2_BOOTLOADER_CHAR_UUID);
      mPeripheral = bluetoothPeripheralDFU;


      IntentFilter otafilter = new IntentFilter();
      otafilter.addAction("ACTION_OTA_STATUS_V1");
      mContext.registerReceiver(mGattOTAStatusReceiver, otafilter);

      IntentFilter otaResponseFilter = new IntentFilter();
      otaResponseFilter.addAction("ACTION_OTA_DATA_AVAILABLE_V1");
      mContext.registerReceiver(mOTAResponseReceiver_v1, otaResponseFilter);

      // Without a bootloader characteristic, sendOTAError runs cleanup, which unregisters the two
      // receivers just registered.
      if (bootLoaderCharacteristic != null) {
        mOTAHandler = new OTAHandler(mContext, this, bootLoaderCharacteristic, mOTAFile.getAbsolutePath());
      } else {
        sendOTAError("Bootloader characteristic not found");
        return;
      }

      // set up a timer that will disconnect the device when the
      // program doesn't receive any responses for a period of time
      mConnectionTimer = new CountDownTimer(30000, 1001) {
        public void onTick(long millisUntilFinished) {
        }

        public void onFinish() {
          Log.d(TAG, "DFU Connection Timeout");

          if (bluetoothPeripheralDFU != null) {
            cancelConnectionTimer();

            // Make sure no block is trying to write
            writeSemaphore.drainPermits();
            writeSemaphore.release();

            mLibCore.cancelDeviceConnection();

          }
        }
      };
      mConnectionTimer.start();

      mOTAHandler.prepareFileWrite();
    }
  }
  /* end ota functions */

  /* begin broadcast receiver */
  // broadcast receiver that forwards OTA status updates
  private BroadcastReceiver mGattOTAStatusReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // This locks the receiver object, not the manager. Status broadcasts are therefore
      // serialized among themselves but not against processCommandResponse.
      synchronized (this) {
        processOTAStatus(intent);
      }
    }
  };

  /* end broadcast receiver */

  public static final int MTU_DEFAULT = 20;
  public static final int MTU_NUM_BYTES_TO_SUBTRACT = 3;

  /** Bytes a bootloader write carries: the negotiated MTU less its header, at least the default. */
  static int chunkSize() {
    // For example, a negotiated MTU of 247 gives 244 bytes, while 23 gives max(20, 20) = 20, and
    // anything smaller still gives 20.
    return Math.max(MTU_DEFAULT, EDPrefs.getInt("PREF_MTU_NEGOTIATED") - MTU_NUM_BYTES_TO_SUBTRACT);
  }
  /**
   * Static and fair with one permit, and shared by every manager. Each write takes the permit; a
   * bootloader response, a failed write, the timeout or cleanup gives it back. A new write
   * therefore waits until the previous one is answered.
   */
  public static Semaphore          writeSemaphore      = new Semaphore(1, true);

  public void processCommandResponse(BluetoothGattCharacteristic characteristic) {
    // Responses from other characteristics neither release the semaphore nor restart the timer.
    if (characteristic.getUuid().equals(EDLibCore.CORE2_BOOTLOADER_CHAR_UUID)) {
      synchronized(this) {
        if(mOtaExitBootloaderCmdInProgress) {
          mOtaExitBootloaderCmdInProgress = false; // transition from true to false
        }
      }

      Log.v(TAG, "Release semaphore (processCommandResponse)");
      writeSemaphore.release();

      // Restart the connection timeout
      mConnectionTimer.cancel();
      // Cancelling and then starting makes the CountDownTimer count the full 30 s again.
      mConnectionTimer.start();

    }
  }


  public void writeOTABootLoaderCommand(BluetoothGattCharacteristic characteristic, byte[] value, boolean isExitBootloaderCmd) {
    // processCommandResponse also locks the manager, so a response cannot clear the flag before
    // this block has set it.
    synchronized(this) {
      writeOTABootLoaderCommand(characteristic, value);
      if (isExitBootloaderCmd) {
        mOtaExitBootloaderCmdInProgress = true;
      }
    }
  }

  /**
   * Commands go out without response when the characteristic allows it, and with response
   * otherwise. Posting to the single bootloader thread runs them one at a time in call order, and
   * the caller returns before the write happens.
   */
  public void writeOTABootLoaderCommand(BluetoothGattCharacteristic characteristic, byte[] value) {
    // Determine if we use Response or No-Response write
    if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
      mBootloaderHandler.post( () -> {
        writeOTABootLoaderCommandNoResponse(characteristic, value);
      });
    } else {
      mBootloaderHandler.post( () -> {
        writeOTABootLoaderCommandWithResponse(characteristic, value);
      });
    }
  }


  /**
   * The value is split into chunkSize pieces, and each piece needs its own semaphore permit. For
   * example, 50 bytes with a chunk size of 20 go out as 20, 20 and 10 bytes. An empty value still
   * sends one empty write, since the do-while body runs once.
   */
  private void writeOTABootLoaderCommandNoResponse(BluetoothGattCharacteristic characteristic, byte[] value) {
    String serviceUUID = characteristic.getService().getUuid().toString();
    String characteristicUUID = characteristic.getUuid().toString();
    String characteristicValue;
    boolean status;
    int counter;

    // Chunk size: negotiated MTU minus header bytes, but at least the default
    int chunkSize = chunkSize();
    byte[] valueToSend;
    int remainingLength = value.length;
    int offset = 0;
    byte[] chunk = new byte[chunkSize];

    // Send the value in chunks, one chunk per semaphore acquisition
    do {
      try {
        writeSemaphore.acquire();
        Log.v(TAG, "Acquired semaphore");
      } catch (InterruptedException ie) {
        ie.printStackTrace();
      }
      if (remainingLength >= chunkSize) {
        for (int i = 0; i < chunkSize; i++) {
          chunk[i] = value[offset + i];
        }
        valueToSend = chunk;
        remainingLength -= chunkSize;
        offset += chunkSize;
      } else {
        byte[] lastChunk = new byte[remainingLength];
        for (int i = 0; i < remainingLength; i++) {
          lastChunk[i] = value[offset + i];
        }
        valueToSend = lastChunk;
        remainingLength = 0;
      }

      // Allows up to 21 attempts, with a 100 ms sleep after each failure. The post-decrement lets
      // counter values 20 down to 1 each allow one retry.
      counter = 20;
      do {
        status = mPeripheral.writeCharacteristic(characteristic, valueToSend, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        if (false == status) {
          Log.v(TAG, "writeCharacteristic() status: False");
          try {
            Thread.sleep(100);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
      } while ((false == status) && counter-- > 0);

      if (status) {
        characteristicValue = ConvertUtils.byteArrayToHex(valueToSend);
        String dataLog = ", [" + serviceUUID + "|" + characteristicUUID + "] noresp write req sent with value , [ " + characteristicValue + " ]";
        Log.v(TAG, dataLog);

      } else {
        // No response will come for a failed write, so the permit is returned here.
        Log.v(TAG, "Release semaphore");
        writeSemaphore.release();
        Log.v(TAG, "writeOTABootLoaderCommand failed!");
      }
    } while (remainingLength > 0);
  }


  /**
   * Takes one permit, given back by the response, and uses the same 21-attempt retry loop.
   */
  private void writeOTABootLoaderCommandWithResponse(BluetoothGattCharacteristic characteristic, byte[] value) {
    String serviceUUID = characteristic.getService().getUuid().toString();
    String characteristicUUID = characteristic.getUuid().toString();
    String characteristicValue;
    boolean status;
    int counter;

    characteristicValue = ConvertUtils.byteArrayToHex(value);
    try {
      writeSemaphore.acquire();
      Log.v(TAG, "Acquired semaphore");
    } catch (InterruptedException ie) {
      ie.printStackTrace();
    }
    counter = 20;
    do {
      status = mPeripheral.writeCharacteristic(characteristic, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
      if (false == status) {
        Log.v(TAG, "writeCharacteristic() status: False");
        try {
          Thread.sleep(100);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    } while ((false == status) && counter-- > 0);

    if (status) {
      String dataLog = ", [" + serviceUUID + "|" + characteristicUUID + "] resp write sent with value , [ " + characteristicValue + " ]";
      Log.i(TAG, dataLog);
      Log.v(TAG, dataLog);

    } else {
      Log.v(TAG, "Release semaphore");
      writeSemaphore.release();
      Log.v(TAG, "writeOTABootLoaderCommand failed!");
    }
  }
}
