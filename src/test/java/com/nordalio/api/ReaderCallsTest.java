/*
 * Tests the reader-level calls that Ugi makes once a reader is connected, plus USB attach and
 * detach through Robolectric's UsbManager shadow. connected() starts the app, connects and returns
 * the Ugi singleton. scan() turns the callback-based barcode scan into a blocking call that
 * returns a string. Each test asserts on a completion's value after Harness.waitFor has seen it
 * arrive.
 */
package com.nordalio.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;


/** The USB reader, and the reader calls that Ugi hands on, made on the connected stand-in reader. */
@RunWith(RobolectricTestRunner.class)
public class ReaderCallsTest {
    @Rule
    public final Harness.Session session = new Harness.Session();

    /**
     * The app is started before connecting, because Harness.connect works on the running app.
     */
    private Ugi connected() {
        Harness.startApp();
        assertTrue(Harness.connect());
        return Ugi.getSingleton();
    }

    /** A reader on USB: vendor 9491, interface 0 with an interrupt IN and an OUT endpoint. */
    private static UsbDevice usbReader() {
        // A HID-class interface with two interrupt endpoints, one IN and one OUT, each with a
        // 64-byte maximum packet and an interval of 1. The device is built with one configuration
        // that holds only this interface.
        final UsbInterface usbInterface = new UsbInterface(0, 0, "reader", UsbConstants.USB_CLASS_HID, 0, 0);
        usbInterface.setEndpoints(new Parcelable[] {
                new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1),
                new UsbEndpoint(UsbConstants.USB_DIR_OUT | 2, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1)});
        final UsbConfiguration configuration = new UsbConfiguration(1, "reader", 0, 50);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 9491, 1, 0, 0, 0, "maker", "reader", "1.0",
                new UsbConfiguration[] {configuration}, "20417", false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    @Test
    public void usbReaderConnectsAndDisconnects() {
        final Context context = RuntimeEnvironment.getApplication();
        final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        final UsbDevice reader = usbReader();
        // The true argument grants permission for the device. The device is added before the app
        // starts, so Ugi can find it and connect without a connect call.
        shadowOf(usbManager).addOrUpdateUsbDevice(reader, true);
        Harness.startApp();
        assertTrue(Harness.waitFor(() -> Ugi.getSingleton().isConnected()));

        // Detaching takes two steps: the device is removed from the manager, and
        // ACTION_USB_DEVICE_DETACHED is broadcast with the device in EXTRA_DEVICE. The test then
        // waits for NOT_CONNECTED.
        shadowOf(usbManager).removeUsbDevice(reader);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, reader));
        assertTrue(Harness.waitFor(() -> Ugi.getSingleton().getConnectionState() == Ugi.ConnectionStates.NOT_CONNECTED));
    }

    private static String scan(Ugi ugi) {
        // Waiting on a non-null array rather than on its length lets an empty result count as
        // done. A reader without a scanner then reads as "".
        final byte[][] data = {null};
        ugi.barcodeScan(ugi.barcodeConfigurationDefault(), d -> data[0] = d);
        assertTrue(Harness.waitFor(() -> data[0] != null));
        return new String(data[0]);
    }

    @Test
    public void barcodeScanReturnsTheReaderFilesBarcodes() {
        final Ugi ugi = connected();
        // Each scan returns the next barcode from the reader file, in file order.
        assertEquals("0123456789012", scan(ugi));
        assertEquals("NL-TEST-0002", scan(ugi));
    }

    @Test
    public void readerWithoutScannerGivesNoBarcodeAndTheErrorMessage() throws Exception {
        Harness.useReader("has_barcode = 0");
        // With has_barcode = 0 the scan still completes, with empty data. showBarcodeError is then
        // given null as its second argument, and idle lets the alert appear.
        assertEquals("", scan(connected()));
        UgiUiUtil.showBarcodeError(Ugi.getSingleton().getCurrentActivity(), null);
        Harness.idle();
        assertEquals(Ugi.getString(R.string.UgiBarcodeScanBarcodeNotSupported), shadowOf((AlertDialog) Harness.dialog()).getMessage().toString());
    }

    @Test
    public void tuneAntennaTunesEachFrequencyOfTheRegion() {
        final Ugi ugi = connected();
        final List<Integer> tuned = new ArrayList<Integer>();
        final Boolean[] success = {null};
        // The callback returns false on every step. The tuned list must equal region 0's
        // frequencies in order, so each frequency is reported exactly once.
        ugi.tuneAntenna((frequency, reflectedPower, done, total) -> {
            tuned.add(frequency);
            return false;
        }, ok -> success[0] = ok);
        assertTrue(Harness.waitFor(() -> success[0] != null));
        assertTrue(success[0]);
        assertArrayEquals(ugi.getRegionData(0).frequencies, tuned.stream().mapToInt(Integer::intValue).toArray());
    }

    @Test
    public void soundsAreKeptAsSet() {
        final Ugi ugi = connected();
        // Each of the five fields gets a distinct value, so a swap between fields on the way
        // through Ugi would fail the comparison.
        final Ugi.GeigerCounterSound geiger = new Ugi.GeigerCounterSound();
        geiger.frequency = 3000;
        geiger.durationMsec = 7;
        geiger.clickRate = 12;
        geiger.maxClicksPerSecond = 30;
        geiger.historyDepthMsec = 800;
        ugi.setGeigerCounterSound(geiger);
        final Ugi.GeigerCounterSound got = ugi.getGeigerCounterSound();
        assertArrayEquals(new int[] {3000, 7, 12, 30, 800},
                new int[] {got.frequency, got.durationMsec, got.clickRate, got.maxClicksPerSecond, got.historyDepthMsec});

        // The tones are flattened into frequency and duration pairs, so both order and values are
        // checked.
        ugi.setFoundItemSound(new Ugi.SpeakerTone[] {new Ugi.SpeakerTone(1000, 50), new Ugi.SpeakerTone(2000, 60)});
        assertArrayEquals(new int[] {1000, 50, 2000, 60}, Arrays.stream(ugi.getFoundItemSound())
                .flatMapToInt(t -> IntStream.of(t.getFrequency(), t.getDurationMsec())).toArray());
    }

    @Test
    public void continuousModulationRunsUntilStopped() {
        final Ugi ugi = connected();
        final boolean[] done = {false};
        // The completion runs only after a stop. After 150 ms of the modulation running it has
        // still not fired.
        ugi.startContinuousModulation(0, true, 100, 902.75, 927.25, () -> done[0] = true);
        Harness.runFor(150);
        assertFalse(done[0]);
        ugi.stopContinuousModulation();
        assertTrue(Harness.waitFor(() -> done[0]));
    }

    @Test
    public void debugBatteryChangesTheNextReport() {
        final Ugi ugi = connected();
        final Boolean[] ok = {null};
        // The debug call sets the battery to 42. Both the direct getBatteryInfo and the periodic
        // report must then show 42. The handle must be given back to end the reports.
        ugi.debug_setBatteryOrTemperature(true, 42, success -> ok[0] = success);
        assertTrue(Harness.waitFor(() -> ok[0] != null));
        assertTrue(ok[0]);
        assertEquals(42, ugi.getBatteryInfo().percentRemaining);
        final int[] reported = {-1};
        final Object handle = ugi.reportConnectionStateAndBatteryInfoPeriodically(
                (state, operation, valid, external, charging, idle, canReset, hot, w5, w10, w20, percent, text) -> reported[0] = percent);
        assertTrue(Harness.waitFor(() -> reported[0] == 42));
        ugi.endReportConnectionStateAndBatteryInfoPeriodically(handle);
    }
}
