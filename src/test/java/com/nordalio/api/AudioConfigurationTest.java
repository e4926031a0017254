/*
 * Checks how Ugi picks audio settings for the phone model, what it reports to the server and the
 * dialogs around that. A test sets the model with ShadowBuild before startApp, connects, and then
 * reads getAudioConfigurationSource; the reports are read back from session.server's lists. The
 * menu and alert helpers drive the footer menu and the latest dialog, and Harness.idle runs after
 * each click so the next dialog or its result exists before the following step. Without setModel,
 * the Robolectric default model is used, and the first test expects that model to get Local
 * settings.
 */
package com.nordalio.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.lanvaria.jetbovapp459755.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;


/** The phone's audio settings (compiled-in list, server, auto-configuration), their reports and the prompts around them. */
@RunWith(RobolectricTestRunner.class)
public class AudioConfigurationTest {
    /**
     * A fresh session per test; tests read the server's reports through session.server.
     */
    @Rule
    public final Harness.Session session = new Harness.Session();


    private static Ugi.AudioConfigurationSource source() {
        return Ugi.getSingleton().getAudioConfigurationSource();
    }

    /** Opens the app's menu and clicks its item. */
    private static void menu(MainActivity activity, int item) {
        // The left footer button opens the menu; idle lets it show before the latest dialog is
        // looked up.
        activity.findViewById(R.id.ugi_footer_left_button).performClick();
        Harness.idle();
        // item is a position in the menu list; in these tests 1 leads to reconfiguration and 2 to
        // the jack location choice.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        Harness.idle();
    }

    private static AlertDialog alert() {
        // Null if the latest dialog is no longer showing; the cast expects it to be an
        // AlertDialog.
        return (AlertDialog) Harness.dialog();
    }

    @Test
    public void listedPhoneConnectsWithItsSettingsAndReportsTheFirstConnectionOnce() {
        Harness.startApp();
        assertTrue(Harness.connect());
        assertEquals(Ugi.AudioConfigurationSource.Local, source());
        // The report is sent asynchronously, hence the wait; its JSON names the source as "Local".
        assertTrue(Harness.waitFor(() -> session.server.getFirstConnectionReports().size() == 1));
        assertTrue(session.server.getFirstConnectionReports().get(0).contains("\"audioConfigurationSource\":\"Local\""));

        Harness.unplugReader();
        assertTrue(Harness.waitFor(() -> !Ugi.getSingleton().isConnected()));
        assertTrue(Harness.connect());
        // After reconnecting, 200 ms gives any second report time to arrive; the count must still
        // be 1.
        Harness.runFor(200);
        assertEquals(1, session.server.getFirstConnectionReports().size());
        assertTrue(session.server.getAutoConfigReports().isEmpty());
    }

    @Test
    public void phoneOnlyTheServerListsConnectsWithTheServersSettings() {
        // Set before startApp so that the app sees this model from the start.
        ShadowBuild.setModel("ServerPhone-1");
        Harness.startApp();
        assertTrue(Harness.connect());
        assertEquals(Ugi.AudioConfigurationSource.Server, source());
        assertTrue(session.server.getAutoConfigReports().isEmpty());
    }

    @Test
    public void unknownPhoneAutoConfiguresReportsAndKeepsTheSettings() throws Exception {
        ShadowBuild.setModel("Unlisted-7");
        // These reader values are what auto-configuration is expected to settle on; the dialog
        // shows them as "48000,16".
        Harness.useReader("audio_sample_rate = 48000", "audio_samples_per_bit = 16");
        Harness.startApp();
        assertTrue(Harness.connect());
        // alert() takes the latest dialog, so the auto-configuration result must be the last one
        // shown.
        assertTrue(shadowOf(alert()).getMessage().toString().contains("48000,16"));
        assertEquals(Ugi.AudioConfigurationSource.AutoConfig, source());
        // Both reports are awaited together: one auto-configuration report and one
        // first-connection report.
        assertTrue(Harness.waitFor(() -> session.server.getAutoConfigReports().size() == 1 && session.server.getFirstConnectionReports().size() == 1));
        assertTrue(session.server.getAutoConfigReports().get(0).contains("\"sampleRate\":48000"));

        // The next start connects with the saved settings, without configuring again.
        Harness.unplugReader();
        // restartApp destroys the activity and clears the singleton, so the AutoConfig source can
        // only carry over through saved settings; the report count staying at 1 shows no second
        // auto-configuration ran.
        Harness.restartApp();
        assertTrue(Harness.connect());
        Harness.runFor(200);
        assertEquals(Ugi.AudioConfigurationSource.AutoConfig, source());
        assertEquals(1, session.server.getAutoConfigReports().size());
    }

    @Test
    public void reconfigurationStepsToTheNextSource() {
        ShadowBuild.setModel("ServerPhone-1");
        final MainActivity activity = Harness.startApp();
        assertTrue(Harness.connect());
        assertEquals(Ugi.AudioConfigurationSource.Server, source());

        // Menu item 1, confirmed with the positive button, reconfigures; starting from Server, the
        // next source is AutoConfig.
        menu(activity, 1);
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The source and the connection are polled together, because the reader reconnects with
        // the new settings.
        assertTrue(Harness.waitFor(() -> source() == Ugi.AudioConfigurationSource.AutoConfig && Ugi.getSingleton().isConnected()));

        // From auto-configuration it starts again with the lists.
        Ugi.getSingleton().forceAudioReconfiguration();
        assertTrue(Harness.waitFor(() -> source() == Ugi.AudioConfigurationSource.Server && Ugi.getSingleton().isConnected()));
    }

    @Test
    public void jackOnTopTurnsTheActivityUpsideDown() {
        final MainActivity activity = Harness.startApp();
        assertTrue(Harness.connect());
        // With the default jack location, the activity stays in plain portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        menu(activity, 2);
        // The chooser's item position is the location's getInt value, so this click picks Top.
        shadowOf(alert()).clickOnItem(Ugi.AudioJackLocation.Top.getInt());
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // idle lets the orientation change run after the click.
        Harness.idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void refusedMicrophonePermissionWarnsAndAsksAgain() {
        // Denied before startApp, so the start asks for the permission; the request shows up as a
        // started UgiMarshmallowPermissionActivity intent.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        Harness.startApp();
        final Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UgiMarshmallowPermissionActivity.class.getName(), request.getComponent().getClassName());

        // The user's answer is simulated by building the permission activity from the captured
        // intent and passing it a denial directly.
        Robolectric.buildActivity(UgiMarshmallowPermissionActivity.class, request).setup().get()
                .onRequestPermissionsResult(4660, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_DENIED});
        Harness.runFor(200);
        assertEquals(Ugi.getString(R.string.UgiAndroidNeedRecordAudioPermission), shadowOf(alert()).getMessage().toString());

        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.idle();
        // Confirming the warning starts the permission request again.
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void readerPluggedWhileThePermissionIsAskedConnectsOnceItIsGranted() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        Harness.startApp();
        final Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Plugged in while the permission is still pending; the wait below shows the connection
        // still comes once it is granted.
        Harness.plugReaderIntoJack();
        // The shadow grants the permission before the result is delivered, so later permission
        // checks pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Robolectric.buildActivity(UgiMarshmallowPermissionActivity.class, request).setup().get()
                .onRequestPermissionsResult(4660, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(Harness.waitFor(() -> Ugi.getSingleton().isConnected()));
    }

    @Test
    public void autoRotateOffIsPointedOut() {
        // A value of 0 turns auto-rotate off; it is set before startApp, whose check is expected
        // to show the warning.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        Harness.startApp();
        assertEquals(Ugi.getString(R.string.UgiAndroidAutoRotationOff), shadowOf(alert()).getMessage().toString());
    }
}
