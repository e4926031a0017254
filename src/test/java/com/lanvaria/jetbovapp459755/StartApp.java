/*
 * Runs the whole app once and prints what a user would see, without asserting anything. It opens
 * and closes its own session with newSession and endSession instead of using the Session rule.
 * Between the prints it clicks the footer's centre button to start an inventory and then to stop
 * it.
 */
package com.lanvaria.jetbovapp459755;

import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.nordalio.api.Harness;
import com.nordalio.api.R;
import com.nordalio.api.Ugi;
import com.nordalio.api.UgiTagCell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.WebServer;

/**
 * The app's start under Robolectric (not a test: the README's start command runs it). It starts
 * MainActivity against the stand-in reader and web server, plugs the reader into the jack, lets
 * it connect, prints the screen, then runs an inventory for a second and prints the list.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // newSession clears the Ugi singleton, points UgiServer at the new server and grants the
        // microphone permission, so it has to run before startApp.
        final WebServer server = Harness.newSession();
        final MainActivity activity = Harness.startApp();
        // The result is not checked: if no connection comes within 10 s, the screen is printed
        // anyway and shows the state.
        Harness.connect();
        print(activity);
        final Ugi ugi = Ugi.getSingleton();
        System.out.println("Reader: " + ugi.getReaderHardwareModel() + ", serial " + ugi.getReaderSerialNumber()
                + ", firmware " + ugi.getFirmwareVersionMajor() + "." + ugi.getFirmwareVersionMinor() + "." + ugi.getFirmwareVersionBuild()
                + ", region " + ugi.getRegionName());

        ((Button) activity.findViewById(R.id.ugi_footer_center_button)).performClick();
        // This is real time, so the reader's threads can report tags during that second.
        Harness.runFor(1000);
        print(activity);
        ((Button) activity.findViewById(R.id.ugi_footer_center_button)).performClick();
        // Stopping finishes asynchronously; the final list is printed once no inventory is active,
        // or after 10 s.
        Harness.waitFor(() -> ugi.getActiveInventory() == null);
        print(activity);
        // Closes the connection, unplugs the reader, destroys the activity and stops the server,
        // so the JVM is left with no session running.
        Harness.endSession(server);
    }

    /**
     * Reads the views directly: the title, the connection state, the footer buttons and then each
     * row of the tag list.
     */
    private static void print(MainActivity activity) {
        System.out.println("---------------- screen ----------------");
        System.out.println("Title: " + ((TextView) activity.findViewById(R.id.ugi_title_bar_title)).getText());
        System.out.println("Connection: " + Ugi.getSingleton().getConnectionState());
        for (int id : new int[] {R.id.ugi_footer_left_button, R.id.ugi_footer_center_button, R.id.ugi_footer_right_button}) {
            final Button b = activity.findViewById(id);
            // Hidden footer buttons are skipped, so only the ones a user could press are printed.
            if (b.getVisibility() == Button.VISIBLE) {
                System.out.println("Footer button: " + b.getText());
            }
        }
        // tag_list belongs to the app's own resources, which is why this R is fully qualified,
        // unlike the library ids above.
        final ListView list = activity.findViewById(com.lanvaria.jetbovapp459755.R.id.tag_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // With no view to recycle, the adapter builds a new cell for every row; the cast
            // expects the adapter to return UgiTagCell views.
            final UgiTagCell cell = (UgiTagCell) list.getAdapter().getView(i, null, list);
            // The detail is appended after two spaces only when it is not empty.
            System.out.println("Row: " + cell.getTitle() + (cell.getDetail().isEmpty() ? "" : "  " + cell.getDetail()));
        }
    }
}
