/*
 * Tests UgiUiUtil's alerts in both alert styles, navigation between UgiUiActivity screens, and the
 * library's title, footer, list and control views. Each style-dependent test loops over STYLES,
 * setting the global alert style, and tearDown switches the style off again so later tests start
 * on platform alerts. The helpers view, text and tap walk a dialog's view tree with
 * traverseSubviews, so each test finds buttons and rows by their shown text the same way in either
 * style. MainActivity is built fresh for every test through an ActivityController, which lets
 * tests drive pause and resume by hand.
 */
package com.nordalio.api;

import static com.nordalio.api.Harness.dialog;
import static com.nordalio.api.Harness.idle;
import static com.nordalio.api.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lanvaria.jetbovapp459755.MainActivity;
import com.lanvaria.jetbovapp459755.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowGradientDrawable;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;


/** The library's alerts (in both styles), UgiUiActivity and views, in MainActivity and a second screen. */
@RunWith(RobolectricTestRunner.class)
public class UiTest {
    /**
     * false is platform AlertDialogs and true is the library's own style. Each loop runs the same
     * checks once per style, false first.
     */
    private static final boolean[] STYLES = {false, true};

    /** A screen the app could open from MainActivity. */
    public static class SecondActivity extends UgiUiActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.main);
        }
    }

    @Rule
    public final Harness.Session session = new Harness.Session();
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume before each test.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    @After
    public void tearDown() {
        UgiUiUtil.setUseNordaLioStyleAlerts(false);
    }

    /** The shown view with the given text (a button, a list row, a label). */
    static View view(Dialog d, String text) {
        idle();
        return UgiUiUtil.traverseSubviews(d.getWindow().getDecorView(),
                v -> v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText()) ? v : null);
    }

    /** All the text the dialog shows, a line per view. */
    static String text(Dialog d) {
        StringBuilder sb = new StringBuilder();
        UgiUiUtil.traverseSubviews(d.getWindow().getDecorView(), v -> {
            if (v instanceof TextView && v.isShown()) sb.append(((TextView) v).getText()).append('\n');
            return null;
        });
        return sb.toString();
    }

    /** Taps the button or list row with the given text. */
    static void tap(Dialog d, String text) {
        View v = view(d, text);
        if (v.getParent() instanceof ListView) {
            ListView list = (ListView) v.getParent();
            list.performItemClick(v, list.getPositionForView(v), 0);
        }
        else v.performClick();
        idle();
    }

    @Test
    public void buttonAlertsRunTheCompletionOfThePressedButton() {
        for (boolean ugiStyle : STYLES) {
            UgiUiUtil.setUseNordaLioStyleAlerts(ugiStyle);
            List<String> ran = new ArrayList<String>();
            // An empty button label gives the default OK. The title and message are the first two
            // shown lines.
            UgiUiUtil.showOk(main, "Title", "Message", "", () -> ran.add("ok"));
            assertTrue(text(dialog()).contains("Title\nMessage\n"));
            tap(dialog(), "OK");
            UgiUiUtil.showOkCancel(main, "T", "M", "", "", () -> ran.add("wrong"), () -> ran.add("cancel"));
            tap(dialog(), "Cancel");
            // Here the OK label is Save and the neutral label is Later. Tapping Later runs only
            // the neutral completion.
            UgiUiUtil.showOkNeutralCancel(main, "T", "M", "Save", "Later", "", null, () -> ran.add("later"), null);
            tap(dialog(), "Later");
            // Without OK, Cancel keeps its own button beside the neutral one.
            UgiUiUtil.showOkNeutralCancel(main, "T", "M", null, "Later", "", null, () -> ran.add("wrong"), () -> ran.add("cancel beside later"));
            tap(dialog(), "Cancel");
            UgiUiUtil.showCancel(main, "T", "M", () -> ran.add("cancel only"));
            tap(dialog(), "Cancel");
            // BACK runs the cancel completion, once.
            ((Dialog) UgiUiUtil.showOkCancel(main, "T", "M", "", "", null, () -> ran.add("back"))).onBackPressed();
            idle();
            assertEquals(Arrays.asList("ok", "cancel", "later", "cancel beside later", "cancel only", "back"), ran);
            // Every alert shown in this loop has been dismissed by now, so no dialog is left for
            // the next style.
            assertNull(dialog());
        }
    }

    @Test
    public void choiceMustBeMadeAndConfirmedBeforeItIsReported() {
        for (boolean ugiStyle : STYLES) {
            UgiUiUtil.setUseNordaLioStyleAlerts(ugiStyle);
            List<String> got = new ArrayList<String>();
            Runnable[] confirm = new Runnable[1];
            // An initial selection of -1 means nothing is selected. The confirmer is handed a
            // Runnable, and the dialog stays open until it is run; only then does the choice
            // callback fire, after the confirm entry.
            UgiUiUtil.showChoices(main, new String[] {"FCC", "ETSI"}, -1, "Region", null, "", true,
                    (index, choice) -> got.add(index + " " + choice),
                    (index, choice, c) -> { got.add("confirm " + choice); confirm[0] = c; }, null);
            Dialog d = dialog();
            // OK with no selection opens a separate alert asking for a choice, and the choice
            // dialog d stays open under it.
            tap(d, "OK");
            Dialog mustChoose = dialog();
            assertTrue(text(mustChoose).contains("Please choose an option."));
            tap(mustChoose, "OK");
            tap(d, "ETSI");
            tap(d, "OK");
            assertTrue(d.isShowing());
            confirm[0].run();
            assertFalse(d.isShowing());
            assertEquals(Arrays.asList("confirm ETSI", "1 ETSI"), got);
        }
    }

    @Test
    public void appMenuOpensTheVersionAlertWithReaderLinesAndBattery() throws Exception {
        // The hf_version setting appears as the first value in the Firmware line's parentheses.
        // The check waits for the battery line, which arrives later than the rest of the text.
        Harness.useReader("hf_version = 1.2.3");
        assertTrue(Harness.connect());
        for (boolean ugiStyle : STYLES) {
            UgiUiUtil.setUseNordaLioStyleAlerts(ugiStyle);
            main.findViewById(R.id.ugi_footer_left_button).performClick();
            tap(dialog(), "Version");
            Dialog d = dialog();
            assertTrue(Harness.waitFor(() -> text(d).contains("Battery 80%")));
            assertTrue(text(d), text(d).matches("Reader: 3.8.5\nPhone model: robolectric\nSDK: 3.8.5 \\(\\w+ \\d+ \\d+\\), protocol 14\n"
                    + "Reader: GU-2\nSerial number: 20417\nFirmware: 3.4.1 \\(1.2.3,2.1.0\\)\nReader protocol: 14\nConnected, Battery 80%\nOK\n"));
            tap(d, "OK");
        }
    }

    @Test
    public void textInputEnablesOkOnlyForAcceptedTextAndReportsTheCheckBox() {
        for (boolean ugiStyle : STYLES) {
            UgiUiUtil.setUseNordaLioStyleAlerts(ugiStyle);
            String[] got = new String[1];
            // OK is enabled only when the validator accepts the text: "adm" has 3 characters,
            // which passes length > 2. The check box starts unchecked and is tapped only in the
            // library style, so the result ends in false for platform alerts and true for the
            // library style.
            UgiUiUtil.showTextInput(main, "Password", "Enter it", "", "", UgiUiUtil.DEFAULT_INPUT_TYPE, "Testing regions", false,
                    (text, checked) -> got[0] = text + " " + checked, null, text -> text.length() > 2);
            Dialog d = dialog();
            assertFalse(view(d, "OK").isEnabled());
            ((EditText) UgiUiUtil.traverseSubviews(d.getWindow().getDecorView(), v -> v instanceof EditText ? v : null)).setText("adm");
            assertTrue(view(d, "OK").isEnabled());
            if (ugiStyle) tap(d, "Testing regions");
            tap(d, "OK");
            assertEquals("adm " + ugiStyle, got[0]);
        }
    }

    @Test
    public void waitingAlertUpdatesCancelsAndHides() {
        for (boolean ugiStyle : STYLES) {
            UgiUiUtil.setUseNordaLioStyleAlerts(ugiStyle);
            int[] cancelled = {0};
            // updateWaiting replaces the message, and the dialog shows it with "..." added.
            UgiUiUtil.showWaiting(main, "Stopping", () -> cancelled[0]++);
            Dialog d = dialog();
            UgiUiUtil.updateWaiting("Finishing");
            assertTrue(text(d).contains("Finishing...\n"));
            tap(d, "Cancel");
            assertFalse(d.isShowing());
            assertEquals(1, cancelled[0]);
            assertFalse(UgiUiUtil.isWaitingShown());
            // BACK cancels as Cancel does.
            UgiUiUtil.showWaiting(main, "Stopping", () -> cancelled[0]++);
            dialog().onBackPressed();
            idle();
            assertEquals(2, cancelled[0]);
            assertFalse(UgiUiUtil.isWaitingShown());

            // With no cancel completion, BACK leaves it shown.
            UgiUiUtil.showWaiting(main, "Loading");
            Dialog w = dialog();
            w.onBackPressed();
            assertTrue(w.isShowing());
            UgiUiUtil.hideWaiting();
            assertFalse(w.isShowing());
        }
    }

    @Test
    public void toastHidesItselfAfterItsTime() {
        for (boolean ugiStyle : STYLES) {
            UgiUiUtil.setUseNordaLioStyleAlerts(ugiStyle);
            // A 1.5 s toast is still shown after 1400 ms and hidden once 1600 ms have passed.
            UgiUiUtil.showToast(main, "Saved", "Done", 1.5);
            Dialog d = dialog();
            advance(1400);
            assertTrue(d.isShowing());
            advance(200);
            assertFalse(d.isShowing());
        }
    }

    @Test
    public void customViewAlertRunsItsCancelCompletionOnCancel() {
        int[] cancelled = {0};
        TextView custom = new TextView(main);
        custom.setText("Custom content");
        // The custom view is put into the alert as the same instance, so view() finds exactly that
        // object. BACK then runs the cancel completion once.
        Dialog d = (Dialog) UgiUiUtil.showCustomAlert(main, "Custom", custom, true, true, () -> cancelled[0]++);
        assertSame(custom, view(d, "Custom content"));
        d.onBackPressed();
        idle();
        assertEquals(1, cancelled[0]);
    }

    @Test
    public void ugiDialogTakesTheThemeColourAndMostOfTheScreenWidth() {
        int green = Color.rgb(0, 100, 0);
        // The theme colour set on the activity is what tints the check box and the edit text's
        // stroke in library-style dialogs.
        main.setThemeColor(green);
        UgiUiUtil.setUseNordaLioStyleAlerts(true);
        Dialog input = (Dialog) UgiUiUtil.showTextInput(main, "T", "M", "", "", UgiUiUtil.DEFAULT_INPUT_TYPE, "Box", false, null, null, null);
        assertEquals(green, ((CheckBox) input.findViewById(R.id.ugi_dialog_check_box)).getButtonTintList().getDefaultColor());
        assertEquals(green, stroke(input.findViewById(R.id.ugi_dialog_edit_text)));
        // Layout has to run before the width can be read. The width is 85% of the display width,
        // computed in integer pixels: a 320 px display gives 320 * 85 / 100 = 272.
        idle();
        assertEquals(main.getResources().getDisplayMetrics().widthPixels * 85 / 100, input.findViewById(R.id.ugi_dialog_layout).getWidth());
        // The input dialog is hidden before the menu is shown, so view() searches only the menu.
        // The menu's items also take the theme colour as their stroke.
        UgiUiUtil.hideUI(input);
        Dialog menu = (Dialog) UgiUiUtil.showMenu(main, "Menu", null, new UgiUiUtil.MenuTitleAndHandler("Item", () -> { }));
        assertEquals(green, stroke(view(menu, "Item")));
    }

    private static int stroke(View v) {
        // Works only when the view's background is a GradientDrawable, whose shadow records the
        // stroke colour.
        return ((ShadowGradientDrawable) shadowOf(v.getBackground())).getStrokeColor();
    }

    @Test
    public void disconnectedAlertFollowsTheConnection() throws Exception {
        // The alert shows while no reader is connected and goes away when one connects.
        UgiUiUtil.startDisconnectedAlert(main, null);
        assertTrue(text(dialog()).contains("Reader not connected"));
        assertTrue(Harness.connect());
        assertNull(dialog());

        Harness.unplugReader();
        assertTrue(Harness.waitFor(() -> dialog() != null && text(dialog()).contains("Reader not connected")));
        // A reader that starts connecting and never answers: after 3 s the alert says so.
        Ugi.getSingleton().jniConnectionStateChanged(Ugi.ConnectionStates.CONNECTING);
        Dialog d = dialog();
        assertTrue(text(d).contains("Connecting...\n"));
        Thread.sleep(3100);
        advance(3100);
        assertTrue(text(d).contains("Cannot connect to the reader\n"));
        UgiUiUtil.stopDisconnectedAlert();
        assertFalse(d.isShowing());
    }

    private static void advance(long ms) {
        // Moves the main looper's clock on, running every task that is due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Presses the footer's Start or Stop. */
    private void startOrStop() {
        main.findViewById(R.id.ugi_footer_center_button).performClick();
        Harness.idle();
    }

    /** The system shows the window: Robolectric's window session never says the app is visible. */
    static void showWindow(Activity activity) {
        // Calls the private ViewRootImpl method handleAppVisibility(true) by reflection, then
        // idles so the views react.
        ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getViewRootImpl(), "handleAppVisibility",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        Harness.idle();
    }

    private static int image(ImageView v) {
        // The drawable resource id of an ImageView, used to tell the status images apart.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void unpluggedReaderKeepsTheInventoryUnderTheDisconnectedDialogUntilPluggedBackIn() throws Exception {
        // Reads the reader file from the system property ugi.reader. The test then starts an
        // inventory and waits for the three tags.
        Harness.useReader();
        assertTrue(Harness.connect());
        startOrStop();
        ListView list = main.findViewById(R.id.tag_list);
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 3));
        UgiInventory inventory = Ugi.getSingleton().getActiveInventory();
        Harness.unplugReader();
        assertTrue(waitFor(() -> dialog() != null && text(dialog()).contains("Reader not connected")));
        Dialog d = dialog();
        // A tag enters the field while the reader is away: no round finds it.
        Files.write(Paths.get(System.getProperty("ugi.reader")), "tag = epc=3008_33B2_DDD9_0140_0000_0009\n".getBytes(), StandardOpenOption.APPEND);
        Harness.runFor(300);
        assertSame(inventory, Ugi.getSingleton().getActiveInventory());
        assertEquals(3, list.getAdapter().getCount());
        // Pausing the activity hides the disconnected dialog, and resuming brings the screen back
        // before the reconnect.
        controller.pause();
        assertFalse(d.isShowing());
        controller.resume();

        assertTrue(Harness.connect());
        // After reconnecting, the same inventory object goes on and picks up the appended tag,
        // making four rows.
        assertTrue(waitFor(() -> (dialog() == null || !text(dialog()).contains("Reader not connected")) && list.getAdapter().getCount() == 4));
        assertSame(inventory, Ugi.getSingleton().getActiveInventory());
        Harness.unplugReader();
        // Pressing Stop while the reader is unplugged still returns the footer to Start.
        startOrStop();
        assertTrue(waitFor(() -> text(main, R.id.ugi_footer_center_button).equals("Start")));
    }

    @Test
    public void secondActivityGetsItsDataAndGivesItsResultToTheCompletion() {
        Object[] result = {null};
        // The data and completion are kept for the second screen. The enter animation slides in
        // from the right, and the launch is recorded as a start for result.
        main.startActivityWithTransition(SecondActivity.class, "to second", data -> result[0] = data);
        assertEquals(R.anim.ugi_slide_enter_right, shadowOf(main).getPendingTransitionEnterAnimationResourceId());
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Building the activity from the recorded intent is how the passed data reaches
        // getDataPassedIn.
        SecondActivity second = Robolectric.buildActivity(SecondActivity.class, started.intent).setup().get();
        assertEquals("to second", second.getDataPassedIn());

        // Not being task root makes configureTitleViewNavigation wire up the back button. The back
        // button then finishes the screen with the return data set before it.
        shadowOf(second).setIsTaskRoot(false);
        second.configureTitleViewNavigation();
        second.setReturnData("from second");
        second.findViewById(R.id.ugi_title_bar_back_button).performClick();
        assertTrue(second.isFinishing());
        // Robolectric does not deliver results by itself, so the result is handed to main here.
        // The completion then receives the returned data.
        shadowOf(main).receiveResult(started.intent, shadowOf(second).getResultCode(), shadowOf(second).getResultIntent());
        assertEquals("from second", result[0]);
    }

    @Test
    public void finishToRootFinishesEachActivityAboveTheRoot() {
        // The lifecycle is driven by hand: a is paused under b, and b is the resumed top screen.
        controller.pause();
        ActivityController<SecondActivity> a = Robolectric.buildActivity(SecondActivity.class).setup().pause();
        ActivityController<SecondActivity> b = Robolectric.buildActivity(SecondActivity.class).setup();
        shadowOf(a.get()).setIsTaskRoot(false);
        shadowOf(b.get()).setIsTaskRoot(false);
        boolean[] done = {false};
        // Only the top screen b is finishing at first. a finishes only after b has been torn down
        // and a resumed, so screens are finished one at a time from the top. The completion has
        // run once main is back on top, and main itself is not finished.
        UgiUiActivity.finishToRootOrSpecificActivity(null, () -> done[0] = true);
        assertTrue(b.get().isFinishing());
        b.pause();
        a.resume();
        b.stop().destroy();
        assertTrue(a.get().isFinishing());
        a.pause();
        controller.resume();
        a.stop().destroy();
        assertTrue(done[0]);
        assertFalse(main.isFinishing());
    }

    @Test
    public void themeColourReachesTitleAndFooter() {
        int green = Color.rgb(0, 100, 0);
        // Setting the colour on the activity changes the title's text and the footer's center
        // button text.
        main.setThemeColor(green);
        assertEquals(green, ((TextView) main.findViewById(R.id.ugi_title_bar_title)).getCurrentTextColor());
        assertEquals(green, ((TextView) main.findViewById(R.id.ugi_footer_center_button)).getCurrentTextColor());
    }

    @Test
    public void traverseSubviewsReturnsAViewFoundDeepInTheTree() {
        // Finds the status view under the title bar by type alone, so the walk goes below the top
        // levels.
        assertSame(main.findViewById(R.id.ugi_title_bar_status_view),
                UgiUiUtil.traverseSubviews(main.getWindow().getDecorView(), v -> v instanceof UgiStatusImageView ? v : null));
    }

    @Test
    public void titleViewShowsTitleAndRightButton() {
        UgiTitleView title = main.getTitleView();
        // The title starts as Reader. setTheTitle changes the same TextView.
        assertEquals("Reader", text(main, R.id.ugi_title_bar_title));
        title.setTheTitle("Tags");
        assertEquals("Tags", text(main, R.id.ugi_title_bar_title));

        int[] pressed = {0};
        View right = main.findViewById(R.id.ugi_title_bar_right_button);
        title.setRightButton(R.drawable.ugi_close, UgiUiUtil.NULL_COLOR, 0, UgiUiUtil.NULL_COLOR, () -> pressed[0]++);
        right.performClick();
        assertEquals(1, pressed[0]);
        // A resource id of 0 with a null handler hides the right button entirely, as GONE rather
        // than INVISIBLE.
        title.setRightButton(0, UgiUiUtil.NULL_COLOR, 0, UgiUiUtil.NULL_COLOR, null);
        assertEquals(View.GONE, right.getVisibility());
    }

    @Test
    public void titleBarShowsConnectionBatteryAndScanning() throws Exception {
        // At 45% battery and connected, the status shows ugi_battery2. Scanning switches it to the
        // scanning image and shows the searching animation while it runs.
        Harness.useReader("battery_percent = 45");
        ImageView status = main.findViewById(R.id.ugi_title_bar_status_view);
        View searching = main.findViewById(R.id.ugi_title_bar_searching_animation);
        main.getTitleView().setDisplayWaveAnimationWhileScanning(true);
        // Robolectric draws a scroll bar fade in frames that never move its clock on: none for the list.
        main.findViewById(R.id.tag_list).setVerticalScrollBarEnabled(false);
        // Without this call the window never counts as visible, and the status image and animation
        // would not update.
        showWindow(main);
        assertEquals(R.drawable.ugi_battery_not_connected, image(status));
        assertTrue(Harness.connect());
        assertTrue(waitFor(() -> image(status) == R.drawable.ugi_battery2));
        assertEquals(View.INVISIBLE, searching.getVisibility());
        startOrStop();
        assertTrue(waitFor(() -> image(status) == R.drawable.ugi_battery_scanning && searching.getVisibility() == View.VISIBLE));
        startOrStop();
        assertTrue(waitFor(() -> searching.getVisibility() == View.INVISIBLE));
        // The false call sets the temperature and not the battery. At 60 the status switches to
        // the hot form of the same battery image.
        Ugi.getSingleton().debug_setBatteryOrTemperature(false, 60, ok -> { });
        assertTrue(waitFor(() -> image(status) == R.drawable.ugi_battery2_hot));
        Harness.unplugReader();
        assertTrue(waitFor(() -> image(status) == R.drawable.ugi_battery_not_connected));
    }

    @Test
    public void footerIsHiddenUntilAButtonIsSet() {
        // A footer with no buttons is GONE. Setting the right button shows it, and clearing it
        // with null hides it again.
        UgiFooterView footer = new UgiFooterView(main, null);
        assertEquals(View.GONE, footer.getVisibility());
        int[] pressed = {0};
        footer.setRight("Done", () -> pressed[0]++);
        assertEquals(View.VISIBLE, footer.getVisibility());
        footer.findViewById(R.id.ugi_footer_right_button).performClick();
        assertEquals(1, pressed[0]);
        footer.setRight(null, null);
        assertEquals(View.GONE, footer.getVisibility());
    }

    @Test
    public void segmentedControlTakesSegmentsSelectionAndColoursFromXml() {
        // Segments come from the platform array emailAddressTypes, which has four entries, the
        // first being Home. Unselected segments use the on-background colour and the selected
        // segment, index 2, uses the on-theme colour.
        UgiSegmentedControl control = new UgiSegmentedControl(main, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.segments, "@android:array/emailAddressTypes")
                .addAttribute(R.attr.initialSelection, "2")
                .addAttribute(R.attr.textColorOnBackground, "#ff123456")
                .addAttribute(R.attr.textColorOnThemeColor, "#ffabcdef")
                .build());
        assertEquals(4, control.getChildCount());
        assertEquals("Home", ((RadioButton) control.getChildAt(0)).getText().toString());
        assertEquals(2, control.getSelectedIndex());
        assertEquals(0xff123456, ((RadioButton) control.getChildAt(0)).getCurrentTextColor());
        assertEquals(0xffabcdef, ((RadioButton) control.getChildAt(2)).getCurrentTextColor());
        // A tap reports its segment; clearing the selection ends on -1 and keeps no segment.
        List<Integer> reported = new ArrayList<Integer>();
        control.setSelectedIndexChangedListener(reported::add);
        control.getChildAt(1).performClick();
        assertEquals(Arrays.asList(1), reported);
        // Clearing with true reports the change, so -1 is the last value the listener got.
        control.setSelectedIndex(-1, true);
        assertEquals(-1, control.getSelectedIndex());
        assertEquals(Integer.valueOf(-1), reported.get(reported.size() - 1));
    }

    @Test
    public void spinnerAdapterAppliesTheTextStyle() {
        // The style resource passed in sets the row's text colour, which is black for UgiTextView.
        TextView row = (TextView) new UgiSpinnerArrayAdapter<String>(main, Arrays.asList("FCC", "ETSI"), R.style.UgiTextView)
                .getView(1, null, new FrameLayout(main));
        assertEquals("ETSI", row.getText().toString());
        assertEquals(Color.BLACK, row.getCurrentTextColor());
    }

    @Test
    public void listViewIsAtMostHalfTheDisplayHigh() {
        UgiListViewMaxHeight list = new UgiListViewMaxHeight(main);
        main.setContentView(list);
        // A hundred rows would be far taller than the display. The AT_MOST height of 100000 leaves
        // only the view's own cap in force.
        list.setAdapter(new ArrayAdapter<String>(main, android.R.layout.simple_list_item_1, Collections.nCopies(100, "row")));
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.AT_MOST));
        Point size = new Point();
        list.getDisplay().getSize(size);
        // The measured height is half the display height in integer pixels: for example, a display
        // 800 px high gives 400.
        assertEquals(size.y / 2, list.getMeasuredHeight());
    }

    @Test
    public void tagCellShowsTheFoundTagAndDrawsItsReadHistory() {
        assertTrue(Harness.connect());
        startOrStop();
        ListView list = main.findViewById(R.id.tag_list);
        assertTrue(waitFor(() -> list.getAdapter().getCount() > 0));
        // The extra 600 ms let the cell's read history gather entries before the cell is built.
        Harness.runFor(600);
        UgiTagCell cell = (UgiTagCell) list.getAdapter().getView(0, null, list);
        assertTrue(cell.getTitle(), cell.getTitle().startsWith("300833B2DDD90140"));
        UgiTagReadHistoryView history = cell.findViewById(R.id.ugi_tag_list_item_history);
        assertEquals(View.VISIBLE, history.getVisibility());
        // A 60 by 30 px layout gives the history view a size to draw into before onDraw is called
        // directly.
        history.layout(0, 0, 60, 30);
        List<Rect> boxes = new ArrayList<Rect>();
        // The Canvas subclass only records drawRect calls. Every box must be painted in the
        // activity's theme colour, and at least one must be drawn.
        history.onDraw(new Canvas() {
            @Override
            public void drawRect(Rect r, Paint paint) {
                assertEquals(main.getThemeColor(), paint.getColor());
                boxes.add(new Rect(r));
            }
        });
        assertFalse(boxes.isEmpty());
    }
}
