package com.nordalio.api;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.lanvaria.jetbovapp459755.MainActivity;

import org.robolectric.Robolectric;
import org.junit.rules.ExternalResource;
import org.robolectric.android.controller.ActivityController;

import standin.WebServer;

/**
 * Drives the app under Robolectric for the tests and the start: the stand-in web server, the
 * reader plugged into the jack, and waiting while the stand-in reader's threads call back.
 */
public final class Harness {
    private Harness() {
    }

    /**
     * Passed to the web server as its admin password.
     */
    public static final String ADMIN_PASSWORD = "admin";

    /**
     * Only one app runs at a time. startApp replaces it, and restartApp and endSession destroy it.
     */
    private static ActivityController<MainActivity> app;

    /**
     * A fresh app session: no singleton, no alert context left from an earlier test, a stand-in
     * server, the microphone permission granted.
     */
    public static WebServer newSession() throws IOException {
        // Clearing the singleton makes the next app start build a new Ugi. Clearing the UI
        // delegate keeps alerts away from an earlier test's activity.
        Ugi.singleton = null;
        UgiUiUtil.setUiDelegate(null);
        // The path is relative, so tests must run from the module directory.
        final WebServer server = new WebServer(ADMIN_PASSWORD, Paths.get("stubs/server-devices.json"));
        server.setRegions(Arrays.asList("FCC_IC", "ETSI", "JapanUnlicensed"), Arrays.asList("TestRegion"));
        // Must be set before startApp, so the app talks to this session's server.
        UgiServer.getSingleton().setServerUrlBase(server.getUrl());
        final Application app = RuntimeEnvironment.getApplication();
        // Granted by default. A test that denies it does so after this, because the rule's
        // before() has already run.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        return server;
    }

    /** JUnit rule: each test runs in a fresh session (newSession), ended after it (endSession). */
    public static class Session extends ExternalResource {
        public WebServer server;

        @Override
        protected void before() throws IOException {
            server = newSession();
        }

        @Override
        protected void after() {
            endSession(server);
        }
    }

    /** Starts the app as the launcher does; endSession destroys it. */
    public static MainActivity startApp() {
        // setup() takes the activity through create, start and resume, and makes it visible.
        app = Robolectric.buildActivity(MainActivity.class).setup();
        return app.get();
    }

    /** The app started again from scratch (a new process), with the same server and reader. */
    public static MainActivity restartApp() {
        // Only the activity and the singleton are dropped, so saved settings, the server and the
        // reader file stay.
        app.pause().stop().destroy();
        Ugi.singleton = null;
        return startApp();
    }

    /** Ends the session: the connection, the app started by startApp, the server, the reader file chosen by useReader. */
    public static void endSession(WebServer server) {
        // The reader is let go and unplugged, so nothing of this session reaches the next one.
        if (Ugi.getSingleton() != null) {
            Ugi.getSingleton().closeConnection();
            unplugReader();
            // Waits at most 3 s and ignores the result, so a reader that hangs does not fail the
            // teardown.
            waitFor(() -> Ugi.getSingleton().getConnectionState() == Ugi.ConnectionStates.NOT_CONNECTED
                    && Ugi.getSingleton().getActiveInventory() == null, 3000);
        }
        if (app != null) {
            app.pause().stop().destroy();
            app = null;
        }
        server.stop();
        // Cleared so the next session reads the default reader file.
        System.clearProperty("ugi.reader");
    }

    /** Points the stand-in reader at a reader file: the default one with the given lines replaced or added. */
    public static void useReader(String... lines) throws IOException {
        final Path file = Files.createTempFile("reader", ".txt");
        final StringBuilder sb = new StringBuilder();
        for (String line : Files.readAllLines(Paths.get("stubs/reader.txt"))) {
            // The key is the text before the first '='; a line with no '=' uses the whole trimmed
            // line.
            final String key = line.split("=")[0].trim();
            // A default line is dropped when a given line has the same key. "tag" lines are the
            // exception: they are kept, so given tags are added to the defaults.
            if (Arrays.stream(lines).noneMatch(l -> l.split("=")[0].trim().equals(key) && !key.equals("tag"))) {
                sb.append(line).append('\n');
            }
        }
        for (String line : lines) {
            sb.append(line).append('\n');
        }
        Files.write(file, sb.toString().getBytes());
        // The reader is pointed at this file through the property, so it must be set before the
        // reader connects.
        System.setProperty("ugi.reader", file.toString());
    }

    /** The phone reports a headset with a microphone in the jack, as when the reader is plugged in. */
    public static void plugReaderIntoJack() {
        final Intent intent = new Intent(Intent.ACTION_HEADSET_PLUG);
        // state 1 with microphone 1 reports a headset with a microphone, which is how the reader
        // shows up.
        intent.putExtra("state", 1);
        intent.putExtra("microphone", 1);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Lets the receivers of the broadcast run.
        idle();
    }

    public static void unplugReader() {
        final Intent intent = new Intent(Intent.ACTION_HEADSET_PLUG);
        intent.putExtra("state", 0);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        idle();
    }

    /** Runs what is due on the main thread, moving its clock on a little. */
    public static void idle() {
        // Each call moves the main looper's clock on by 10 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /** Lets the main thread and the stand-in's threads run until the condition holds (10 s at most). */
    public static boolean waitFor(BooleanSupplier condition) {
        return waitFor(condition, 10000);
    }

    public static boolean waitFor(BooleanSupplier condition, long ms) {
        // Real time is used because the reader's threads run in real time; the main looper only
        // moves on through idle().
        final long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                // The pause gives the other threads time to run between checks.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return false;
            }
        }
        // One last check after the deadline, so a condition that became true at the very end still
        // counts.
        return condition.getAsBoolean();
    }

    /** Lets everything run for the given real time. */
    public static void runFor(long ms) {
        final long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // waitFor stops after 10 s, so for longer times the loop calls it again until the end
            // is reached.
            waitFor(() -> System.currentTimeMillis() >= end);
        }
    }

    public static boolean connect() {
        plugReaderIntoJack();
        // Returns false if the reader has not connected within 10 s.
        return waitFor(() -> Ugi.getSingleton().isConnected());
    }

    /** The dialog shown last, if it is still showing. */
    public static Dialog dialog() {
        final Dialog d = ShadowDialog.getLatestDialog();
        // The last dialog may already be dismissed, and then the result is null.
        return d != null && d.isShowing() ? d : null;
    }

    public static String dialogText(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** Clicks the UgiDialog button with the given id and lets the result run. */
    public static void click(Dialog d, int id) {
        final View v = d.findViewById(id);
        ((Button) v).performClick();
        idle();
    }

    /** Waits for a showing platform alert whose title or message contains the text (null if none comes). */
    public static AlertDialog alert(String text) {
        final AlertDialog[] found = new AlertDialog[1];
        waitFor(() -> {
            final List<Dialog> shown = ShadowDialog.getShownDialogs();
            // Searches newest first and stops at the first match.
            for (int i = shown.size() - 1; i >= 0 && found[0] == null; i--) {
                if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing()) {
                    final ShadowAlertDialog s = shadowOf((AlertDialog) shown.get(i));
                    if ((s.getTitle() + " " + s.getMessage()).contains(text)) {
                        found[0] = (AlertDialog) shown.get(i);
                    }
                }
            }
            return found[0] != null;
        });
        // null if no matching alert shows within 10 s.
        return found[0];
    }

    /** Clicks a platform alert's button (AlertDialog.BUTTON_POSITIVE, ...) and lets the result run. */
    public static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        idle();
    }
}
