/*
 * Tests the region-setting flow through its chain of platform dialogs: menu, administrator
 * password, region choice, legal warning, and the result alert. Helpers find each dialog through
 * Harness.alert by a piece of its text, act on it and let the looper idle so the next dialog
 * appears. Tests cover the successful set, retry after a wrong password, a region the reader
 * refuses, and a reader that requires a region on connect.
 */
package com.nordalio.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;

import com.lanvaria.jetbovapp459755.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;


/**
 * The region flow through UgiDefaultConfigurationUi's dialogs (platform AlertDialogs), started from
 * the app's menu or by a reader whose region must be set.
 */
@RunWith(RobolectricTestRunner.class)
public class RegionTest {
    @Rule
    public final Harness.Session session = new Harness.Session();
    private MainActivity activity;

    private void startAppAndConnect() {
        activity = Harness.startApp();
        assertTrue(Harness.connect());
    }

    /** Footer "Menu", then "Set region". */
    private void menuSetRegion() {
        ((Button) activity.findViewById(R.id.ugi_footer_left_button)).performClick();
        // The menu's first item must be Set region, because clickOnItem(0) relies on that
        // position.
        final AlertDialog menu = Harness.alert("Menu");
        assertEquals("Set region", shadowOf(menu).getItems()[0].toString());
        shadowOf(menu).clickOnItem(0);
        Harness.idle();
    }

    private void enterPassword(String password) {
        final AlertDialog d = Harness.alert("Enter the administrator password.");
        assertNotNull(d);
        ((EditText) shadowOf(d).getView()).setText(password);
        Harness.press(d, AlertDialog.BUTTON_POSITIVE);
    }

    /** Picks a region in the choice dialog and confirms the legal warning. */
    private AlertDialog choose(int index) {
        final AlertDialog choices = Harness.alert("Choose the region");
        // clickOnItem picks a row by index. The positive press submits it, and the warning that
        // contains "against local law" must then be confirmed before the region is set.
        shadowOf(choices).clickOnItem(index);
        Harness.press(choices, AlertDialog.BUTTON_POSITIVE);
        Harness.press(Harness.alert("against local law"), AlertDialog.BUTTON_POSITIVE);
        return choices;
    }

    @Test
    public void menuSetRegionWithThePasswordSetsTheChosenRegion() {
        startAppAndConnect();
        menuSetRegion();
        // The password is typed hidden and not learnt by auto-correct.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                ((EditText) shadowOf(Harness.alert("Enter the administrator password.")).getView()).getInputType());
        enterPassword(Harness.ADMIN_PASSWORD);
        final AlertDialog choices = Harness.alert("Choose the region");
        // The three regions are listed in this order, and index 0 is checked when the dialog
        // opens. Index 1 is ETSI, whose short name is what getRegionName then reports.
        assertEquals("[FCC (USA, Canada), ETSI (Europe), Japan (unlicensed)]", Arrays.toString(shadowOf(choices).getItems()));
        assertEquals(0, choices.getListView().getCheckedItemPosition());
        choose(1);
        assertNotNull(Harness.alert("The region is now set to ETSI (Europe)."));
        assertEquals("ETSI", Ugi.getSingleton().getRegionName());
    }

    @Test
    public void wrongPasswordTryAgainAsksThePasswordAgain() {
        startAppAndConnect();
        menuSetRegion();
        enterPassword("not-the-password");
        final AlertDialog failure = Harness.alert("Incorrect password");
        assertNotNull(failure);
        Harness.press(failure, AlertDialog.BUTTON_POSITIVE);
        enterPassword(Harness.ADMIN_PASSWORD);
        assertNotNull(Harness.alert("Choose the region"));
    }

    @Test
    public void regionTheReaderRefusesShowsTheFailureAndTryAgainRepeatsTheSet() {
        // The server offers FCC_IC first and Peru second, so choose(1) picks Peru, which the
        // reader then refuses.
        session.server.setRegions(Arrays.asList("FCC_IC", "Peru"), Collections.<String>emptyList());
        startAppAndConnect();
        menuSetRegion();
        enterPassword(Harness.ADMIN_PASSWORD);
        choose(1);
        final AlertDialog failure = Harness.alert("The region could not be set to Peru.");
        assertNotNull(failure);
        // The refused set leaves the reader on FCC_IC.
        assertEquals("FCC_IC", Ugi.getSingleton().getRegionName());
        Harness.press(failure, AlertDialog.BUTTON_POSITIVE);
        // The positive button tries the set again. Because the reader refuses again, a new failure
        // dialog appears rather than the old one being reused.
        final AlertDialog again = Harness.alert("The region could not be set to Peru.");
        assertNotNull(again);
        assertNotSame(failure, again);
    }

    @Test
    public void readerWhoseRegionMustBeSetStartsTheFlowOnConnect() throws Exception {
        // With region_must_set the flow starts on connect, without the menu, and opens straight at
        // the password. Index 2 picks Japan, after which Ugi no longer reports that the region
        // must be set.
        Harness.useReader("region_must_set = 1");
        startAppAndConnect();
        enterPassword(Harness.ADMIN_PASSWORD);
        choose(2);
        assertNotNull(Harness.alert("The region is now set to Japan (unlicensed)."));
        assertFalse(Ugi.getSingleton().getUserMustSetRegion(false));
    }
}
