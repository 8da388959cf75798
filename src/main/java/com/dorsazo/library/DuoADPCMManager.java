/*
 * Sets up ADPCM packet handling for the Duo device. The constructor reads the firmware version
 * from the connected device's name and picks the ECG gain from it. The overrides give the base
 * manager a 20-byte packet length and an audio gain of 1. They also take the sequence number from
 * the low nibble of the first byte and mark a codec reset with bit 7 of that byte.
 */
package com.dorsazo.library;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.dorsazo.library.blessed.BluetoothPeripheral;

public class DuoADPCMManager extends ADPCMManager {

  public static final String TAG = DuoADPCMManager.class.getSimpleName();

  private float mEcgGain = 1.f;

  /**
   * Any exception while reading the name is logged and leaves the gain at 1. One case is a name
   * that the stripping leaves empty, which makes substring(0,1) throw. Example: "Eko Duo v2"
   * strips to "2", which has no dot, so the major version is its first character, 2.
   */
  public DuoADPCMManager(EDLibCore libCore) {
    super(libCore);

    audioCharacteristicWriteType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT; //Duo

    try {
      // Strip the device name down to its firmware version, e.g. "eko duo v3.4" -> "3.4"
      String currentDevice = mLibCore.getCurrentConnectedDevice().getName().toLowerCase();
      if (currentDevice != null) {
        currentDevice = currentDevice.replace(" ","");
        currentDevice = currentDevice.replace("eko","");
        currentDevice = currentDevice.replace("duo","");
        currentDevice = currentDevice.replace("v.","");
        currentDevice = currentDevice.replace("v","");

        String minorVersion = "";
        String majorVersion = "";

        int dotIndex=currentDevice.indexOf('.');
        if(dotIndex!=-1) {
          minorVersion = currentDevice.substring(dotIndex+1);
          majorVersion = currentDevice.substring(0,dotIndex);
        }
        else {
          majorVersion = currentDevice.substring(0,1);
        }

        // Both numbers stay 0 when their text does not parse, so an empty minor counts as 0 and an
        // unparseable major gives gain 41. Versions below 3 give 41, 3.0 to 3.3 give 1, and 3.4 or
        // later give 1.6.
        int majorVerNum=0;
        int minorVerNum=0;

        try {
          majorVerNum = Integer.parseInt( majorVersion );
        } catch( NumberFormatException nfe ) {
          Log.d(TAG, "majorVersion " + majorVersion + " not parseable to int");
        }

        try {
          minorVerNum = Integer.parseInt( minorVersion );
        } catch( NumberFormatException nfe ) {
          Log.d(TAG, "minorVersion " + minorVersion + " not parseable to int");
        }

        // ECG gain depends on the firmware version
        if(majorVerNum < 3){
          mEcgGain = 41.f;
        }
        else if(majorVerNum == 3 && minorVerNum < 4){
          mEcgGain= 1f;
        }
        else{
          mEcgGain = 1.6f;
        }
      }
    }
    catch (Exception e){
      Log.e(TAG, "Attempting to get Duo version", e);
    }
  }

  @Override
  public void receivePacket(ADPCMPacket packet, BluetoothPeripheral peripheral) {
    //Duo
    byte sequenceNumber = (byte) ( 0xF & packet.bytes[0] );
    // For example, a first byte of 0x93 gives sequence number 3.
    processPacket(packet, sequenceNumber, 4, peripheral);
  }

  @Override
  public int getPacketLength() {
    return 20; //Duo
  }

  @Override
  public int getPacketAudioGain() {
    return 1; //Duo
  }

  @Override
  public float getPacketECGGain() {
    return mEcgGain;
  }

  @Override
  final boolean isCodecResetResponse(byte[] packet) {
    if (packet.length == 0)
      return false;
    //Duo
    byte firstByte = packet[0];
    return (firstByte & 0x80) != 0; // bit 7 set
  }

  @Override
  public byte[] createCodecResetPacket(byte sequenceNumber) {
    Log.e(TAG, "Creating codec reset packet for Duo");
    //Duo
    byte[] payload = { (byte)0x80 };
    // For example, sequence number 5 gives a payload byte of 0x85.
    payload[0] |= sequenceNumber;
    return payload;
  }

}
