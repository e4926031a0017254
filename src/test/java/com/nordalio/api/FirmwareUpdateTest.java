/*
 * Adds firmware entries to session.server with addFirmwareUpdate, connects, and then waits with
 * Harness.alert for the dialog text that should follow. Each entry takes a file name, a version,
 * notes, an optional list of reader serials, and the file's bytes from firmware() or null.
 * Accepting a prompt with Harness.press runs the update, and the reader's new version is read back
 * from Ugi in three parts.
 */
package com.nordalio.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;


/**
 * The firmware update Ugi offers when the reader connects (reader 20417, firmware 3.4.1), through
 * UgiDefaultConfigurationUi's platform AlertDialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    /**
     * A fresh session and server per test; the entries are added before the app starts.
     */
    @Rule
    public final Harness.Session session = new Harness.Session();

    /**
     * After an update, the reader reports the file's version line, and the finished message counts
     * these bytes.
     */
    private static byte[] firmware(String version) {
        return ("version = " + version + "\ndate = 06-01-2026\n").getBytes();
    }

    /**
     * Asserts the connection first, so that later waits only concern the update dialogs.
     */
    private static void startAppAndConnect() {
        Harness.startApp();
        assertTrue(Harness.connect());
    }

    private static String readerVersion() {
        final Ugi ugi = Ugi.getSingleton();
        return ugi.getFirmwareVersionMajor() + "." + ugi.getFirmwareVersionMinor() + "." + ugi.getFirmwareVersionBuild();
    }

    @Test
    public void newerUpdateIsOfferedAndAcceptingItUpdatesTheReader() {
        // Both entries are newer than the reader's 3.4.1; the prompt expected below names 3.5.0,
        // the higher of the two.
        session.server.addFirmwareUpdate("fw-3.5.0.txt", "3.5.0", 14, "Faster inventory.", null, firmware("3.5.0"));
        session.server.addFirmwareUpdate("fw-3.4.9.txt", "3.4.9", 14, "Older.", null, firmware("3.4.9"));
        startAppAndConnect();
        // Waits up to 10 s for a showing alert whose title plus message contains the text, and
        // returns null if none comes.
        final AlertDialog prompt = Harness.alert("Firmware version 3.5.0 is available.");
        assertTrue(shadowOf(prompt).getMessage().toString().endsWith("Faster inventory."));
        Harness.press(prompt, AlertDialog.BUTTON_POSITIVE);
        // firmware("3.5.0") is 34 bytes, 16 for the version line and 18 for the date line, so the
        // message reads "(34 bytes)".
        assertNotNull(Harness.alert("Firmware update finished (" + firmware("3.5.0").length + " bytes).\n\nFirmware version: 3.5.0"));
        assertEquals("3.5.0", readerVersion());
    }

    @Test
    public void noPromptWithoutANewerUpdateForThisReader() {
        // The same version as the reader's is not newer, and the 9.0.0 entry lists only serial
        // 1234, not this reader's 20417.
        session.server.addFirmwareUpdate("fw-3.4.1.txt", "3.4.1", 14, "Same.", null, firmware("3.4.1"));
        session.server.addFirmwareUpdate("fw-9.0.0.txt", "9.0.0", 14, "Other readers.", Collections.singletonList(1234), firmware("9.0.0"));
        startAppAndConnect();
        // The 9.0.0 file is loaded to check it; the check ends when its waiting dialog goes.
        final File loaded = new File(RuntimeEnvironment.getApplication().getCacheDir(), "firmware/fw-9.0.0.txt");
        // The check finishes asynchronously, so the test waits for the cached file and for the
        // waiting dialog to close, then runs 100 ms more so a late prompt would still show up.
        assertTrue(Harness.waitFor(() -> loaded.exists() && !UgiUiUtil.isWaitingShown()));
        Harness.runFor(100);
        assertNull(Harness.dialog());
        assertEquals("3.4.1", readerVersion());
    }

    @Test
    public void updateListedForSerialOneIsOfferedOnlyAsTheRequiredVersion() {
        // The expected prompt names 3.6.2, the entry under the required 3.6; the newer 3.7.0 and
        // the 3.60.0 entry are listed too.
        session.server.setRequiredFirmwareVersion("3.6");
        session.server.addFirmwareUpdate("fw-3.7.0.txt", "3.7.0", 14, "Not required.", Collections.singletonList(1), firmware("3.7.0"));
        session.server.addFirmwareUpdate("fw-3.6.2.txt", "3.6.2", 14, "Required.", Collections.singletonList(1), firmware("3.6.2"));
        // 3.60 is another version than the required 3.6.
        session.server.addFirmwareUpdate("fw-3.60.0.txt", "3.60.0", 14, "Not required.", Collections.singletonList(1), firmware("3.60.0"));
        startAppAndConnect();
        assertNotNull(Harness.alert("Firmware version 3.6.2 is available."));
    }

    @Test
    public void failedDownloadIsReported() {
        // With null bytes the entry has no file, so the download fails.
        session.server.addFirmwareUpdate("fw-3.5.0.txt", "3.5.0", 14, "Missing file.", null, null);
        startAppAndConnect();
        assertNotNull(Harness.alert("The firmware update could not be loaded."));
    }

    @Test
    public void updateRefusedForLowBatteryCanBeTriedAgain() throws Exception {
        // A reader file at 10 percent battery makes the accepted update fail.
        Harness.useReader("battery_percent = 10");
        session.server.addFirmwareUpdate("fw-3.5.0.txt", "3.5.0", 14, "Faster inventory.", null, firmware("3.5.0"));
        startAppAndConnect();
        Harness.press(Harness.alert("Firmware version 3.5.0 is available."), AlertDialog.BUTTON_POSITIVE);
        final AlertDialog failure = Harness.alert("The reader's battery is too low.");
        assertNotNull(failure);
        assertEquals("3.4.1", readerVersion());

        final boolean[] charged = {false};
        // Raises the reader's battery to 80 with the debug call; its callback reports success,
        // which is awaited before retrying.
        Ugi.getSingleton().debug_setBatteryOrTemperature(true, 80, ok -> charged[0] = ok);
        assertTrue(Harness.waitFor(() -> charged[0]));
        // The positive button on the failure alert tries the update again.
        Harness.press(failure, AlertDialog.BUTTON_POSITIVE);
        assertNotNull(Harness.alert("Firmware version: 3.5.0"));
        assertEquals("3.5.0", readerVersion());
    }
}
