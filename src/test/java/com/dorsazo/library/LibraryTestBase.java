/*
 * EDLibCore's callbacks reach tests only when the main looper is idled, so every action is
 * followed by idle or idleUntil.
 */
package com.dorsazo.library;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.dorsazo.device.StandInDevice;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** An EDLibCore on the application context, and ways to let its main looper run. */
@RunWith(RobolectricTestRunner.class)
public abstract class LibraryTestBase {
  protected final EDLibCore core = new EDLibCore(RuntimeEnvironment.getApplication());

  protected static void idle() {
    shadowOf(getMainLooper()).idle();
  }

  /** Runs the main looper until done, while other threads (the bootloader writes) go on. */
  protected static void idleUntil(BooleanSupplier done) throws InterruptedException {
    // 2000 rounds of at least 2 ms each: after about 4 s it returns quietly and leaves the test's
    // asserts to fail.
    for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
      idle();
      Thread.sleep(2);
    }
  }

  protected void connect(StandInDevice device, EDBLEDeviceType type) {
    // Connects with RSSI -50 and a null connect listener; the idle lets the connection finish.
    core.connectToDevice(new EDBLEDevice(device.name, device.address, type.getIntValue(), -50), null);
    idle();
  }
}
