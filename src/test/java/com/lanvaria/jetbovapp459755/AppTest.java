/*
 * Exercises the app end to end through Harness: each test starts MainActivity, simulates the
 * reader being plugged into the jack with a headset broadcast, and then watches Ugi's singleton.
 * The tests check connection-state listeners, values read from the reader file, periodic battery
 * callbacks and GpioManager's line state. The reader's threads call back asynchronously, so
 * anything that follows a plug, unplug or report is polled with Harness.waitFor instead of
 * asserted at once.
 */
package com.lanvaria.jetbovapp459755;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvorio.gpio.GpioManager;
import com.nordalio.api.Harness;
import com.nordalio.api.Ugi;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


/** The app starts, the stand-in reader connects, and the reader's information and battery reach the app. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * The rule calls newSession before each test and endSession after it, so no singleton,
     * activity or server carries over from one test to the next.
     */
    @Rule
    public final Harness.Session session = new Harness.Session();

    @Test
    public void appStartsAndReaderConnectsThroughTheJack() {
        Harness.startApp();
        final Ugi ugi = Ugi.getSingleton();
        final List<Ugi.ConnectionStates> seen = new ArrayList<Ugi.ConnectionStates>();
        // The listener is added before connect, so every transition from here on is recorded in
        // order.
        ugi.addConnectionStateListener(seen::add);
        // Runs 200 ms of real time with nothing plugged in, to show the app stays NOT_CONNECTED
        // without a plug broadcast.
        Harness.runFor(200);
        assertEquals(Ugi.ConnectionStates.NOT_CONNECTED, ugi.getConnectionState());

        assertTrue(Harness.connect());
        // The list must match exactly: only these two transitions, in this order, were reported
        // after the listener was added.
        assertEquals(Arrays.asList(Ugi.ConnectionStates.CONNECTING, Ugi.ConnectionStates.CONNECTED), seen);

        Harness.unplugReader();
        // Disconnection follows the unplug broadcast asynchronously, so it is polled for up to 10
        // s.
        assertTrue(Harness.waitFor(() -> ugi.getConnectionState() == Ugi.ConnectionStates.NOT_CONNECTED));
    }

    @Test
    public void readerInformationComesFromTheReaderFile() throws Exception {
        // Each line replaces the default file's line with the same key (tag lines are added
        // instead); the file's path goes into the ugi.reader property, which endSession clears.
        Harness.useReader("serial = 4242", "firmware_version = 9.8.7", "model = GU-9");
        Harness.startApp();
        assertTrue(Harness.connect());
        final Ugi ugi = Ugi.getSingleton();
        assertEquals(4242, ugi.getReaderSerialNumber());
        // The version is rebuilt from its three parts, so "9.8.7" checks major 9, minor 8 and
        // build 7 separately.
        assertEquals("9.8.7", ugi.getFirmwareVersionMajor() + "." + ugi.getFirmwareVersionMinor() + "." + ugi.getFirmwareVersionBuild());
        assertEquals("GU-9", ugi.getReaderHardwareModel());
    }

    @Test
    public void periodicBatteryReportReachesItsCallback() {
        Harness.startApp();
        assertTrue(Harness.connect());
        // One-element arrays let the lambdas change these values, because captured locals must be
        // effectively final; -1 means no valid report has arrived yet.
        final int[] percent = {-1};
        final int[] reports = {0};
        final Object handle = Ugi.getSingleton().reportConnectionStateAndBatteryInfoPeriodically(
                (state, operation, valid, external, charging, idle, canReset, hot, w5, w10, w20, percentRemaining, text) -> {
                    reports[0]++;
                    // Only reports taken while connected with valid battery data set the
                    // percentage.
                    if (state == Ugi.ConnectionStates.CONNECTED && valid) percent[0] = percentRemaining;
                });
        // A callback may end its own report from within it; the one after it still gets that report.
        final Object[] own = new Object[1];
        final int[] ownReport = {0};
        // The handle is kept in own[0] so that the callback can pass it when it ends its own
        // report.
        own[0] = Ugi.getSingleton().reportConnectionStateAndBatteryInfoPeriodically(
                (state, operation, valid, external, charging, idle, canReset, hot, w5, w10, w20, percentRemaining, text) -> {
                    // Records how many reports the first callback had counted when this one ran,
                    // which identifies the round.
                    ownReport[0] = reports[0];
                    Ugi.getSingleton().endReportConnectionStateAndBatteryInfoPeriodically(own[0]);
                });
        final List<Integer> afterOwn = new ArrayList<Integer>();
        final Object after = Ugi.getSingleton().reportConnectionStateAndBatteryInfoPeriodically(
                (state, operation, valid, external, charging, idle, canReset, hot, w5, w10, w20, percentRemaining, text) -> afterOwn.add(reports[0]));
        // Example: if the self-ending callback runs when reports[0] is 3, ownReport[0] becomes 3,
        // and the wait passes once afterOwn also holds 3 and a valid 80 percent has been seen.
        assertTrue(Harness.waitFor(() -> percent[0] == 80 && ownReport[0] > 0 && afterOwn.contains(ownReport[0])));
        // Both remaining reports are ended so that no callback keeps running into endSession.
        Ugi.getSingleton().endReportConnectionStateAndBatteryInfoPeriodically(after);
        Ugi.getSingleton().endReportConnectionStateAndBatteryInfoPeriodically(handle);
    }

    @Test
    public void gpioLineKeepsWhatWasSet() {
        // 0 means the line was set and -1 means it was refused; 300 and -1 are refused here, while
        // 7 is accepted.
        assertEquals(0, GpioManager.setGpioState(7, true));
        assertTrue(GpioManager.getGpioState(7));
        assertEquals(-1, GpioManager.setGpioState(300, true));
        assertEquals(-1, GpioManager.setGpioState(-1, true));
        // A line that was never set reads false.
        assertFalse(GpioManager.getGpioState(8));
        GpioManager.setGpioState(7, false);
        assertFalse(GpioManager.getGpioState(7));
    }
}
