/*
 * Runs inventories and tag accesses through UgiInventory on a reader that Harness connects, whose
 * field holds the three tags named below. The start helper connects, builds an inventory with the
 * shared delegate and waits for an exact tag count. The read and access helpers turn each
 * callback-based access into a blocking call by polling a Result until its status is set. The
 * delegate keeps its own state in the lost list, the perRead map and the filteredOut field, which
 * tests set or check around the inventory. Each test starts from a fresh app, made in setUp, and a
 * fresh Harness session rule.
 */
package com.nordalio.api;

import static com.nordalio.api.UgiInventory.TagAccessReturnValues.MEMORY_OVERRUN;
import static com.nordalio.api.UgiInventory.TagAccessReturnValues.OK;
import static com.nordalio.api.UgiInventory.TagAccessReturnValues.PASSWORD_REQUIRED;
import static com.nordalio.api.UgiInventory.TagAccessReturnValues.TAG_NOT_FOUND;
import static com.nordalio.api.UgiInventory.TagAccessReturnValues.WRONG_PASSWORD;
import static com.nordalio.api.UgiRfidConfiguration.MemoryBank.User;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;

import com.lanvaria.jetbovapp459755.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;


/** Inventories on the stand-in reader's tag field (stubs/reader.txt) and access to its tags. */
@RunWith(RobolectricTestRunner.class)
public class InventoryTest {
    /**
     * The footer test asserts that the list shows these three tags in exactly this order; the
     * other tests pick one of them by role.
     */
    private static final UgiEpc PLAIN = new UgiEpc("300833B2DDD9014000000001");
    private static final UgiEpc PROTECTED = new UgiEpc("300833B2DDD9014000000002");
    private static final UgiEpc SENSOR = new UgiEpc("300833B2DDD9014000000003");

    /**
     * As a JUnit rule, the session wraps every test method in this class.
     */
    @Rule
    public final Harness.Session session = new Harness.Session();
    private MainActivity activity;
    /**
     * Filled only by inventoryTagLost. killedTagIsReportedLost waits for a tag to appear here, and
     * programGivesTheTagItsNewEpc requires that it stays empty.
     */
    private final List<UgiTag> lost = new ArrayList<UgiTag>();
    /**
     * Holds the latest non-empty per-read array for each EPC. Null or empty arrays are skipped, so
     * an earlier entry is not replaced by nothing.
     */
    private final Map<UgiEpc, UgiInventory.DetailedPerReadData[]> perRead = new HashMap<UgiEpc, UgiInventory.DetailedPerReadData[]>();
    private final UgiInventory.InventoryDelegate delegate = new UgiInventory.InventoryDelegate() {
        @Override
        public boolean inventoryFilter(UgiEpc epc) { return epc.equals(filteredOut); }
        @Override
        public void inventoryTagChanged(UgiTag tag, UgiInventory.DetailedPerReadData[] d) {
            if (d != null && d.length > 0) perRead.put(tag.getEpc(), d);
        }
        @Override
        public void inventoryTagLost(UgiTag tag) { lost.add(tag); }
    };
    /**
     * Volatile, so that a value written on the test thread is visible to whichever thread calls
     * inventoryFilter.
     */
    private volatile UgiEpc filteredOut;

    /** What an access's completion was given. */
    private static final class Result {
        UgiTag tag;
        byte[] data;
        boolean success;
        UgiInventory.TagAccessReturnValues status;
    }

    @Before
    public void setUp() {
        activity = Harness.startApp();
    }

    /**
     * The test is built on null or a given configuration, and startInventory must return 0. The
     * wait needs the count to equal numTags exactly, so a test that filters one tag out passes 2.
     */
    private UgiInventory start(UgiRfidConfiguration config, int numTags) {
        assertTrue(Harness.connect());
        final UgiInventory inventory = new UgiInventory(delegate, config);
        assertEquals(0, inventory.startInventory());
        assertTrue(Harness.waitFor(() -> inventory.getTags().size() == numTags));
        return inventory;
    }

    /**
     * findFirst().get() throws NoSuchElementException if no listed tag has the EPC, which fails
     * the calling test.
     */
    private static UgiTag tag(UgiInventory inventory, UgiEpc epc) {
        return inventory.getTags().stream().filter(t -> t.getEpc().equals(epc)).findFirst().get();
    }

    /**
     * Always reads the User bank and gives numBytes for both size arguments. The call returns only
     * after the completion has set a status.
     */
    private static Result read(UgiInventory inventory, UgiEpc epc, int offset, int numBytes) {
        final Result r = new Result();
        inventory.readTag(epc, User, offset, numBytes, numBytes, (tag, data, status) -> {
            r.tag = tag;
            r.data = data;
            r.status = status;
        });
        assertTrue(Harness.waitFor(() -> r.status != null));
        return r;
    }

    /**
     * The caller receives a completion that records only the status and passes it on to writeTag,
     * programTag, lockUnlockTag or killTag. This helper then blocks until that completion runs.
     */
    private static UgiInventory.TagAccessReturnValues access(Consumer<UgiInventory.TagAccessCompletion> access) {
        final Result r = new Result();
        access.accept((tag, status) -> r.status = status);
        assertTrue(Harness.waitFor(() -> r.status != null));
        return r.status;
    }

    @Test
    public void footerStartListsTheReaderFileTagsAndStopEndsTheInventory() {
        assertTrue(Harness.connect());
        // The footer button id comes from this package's R and the list id from the app's R,
        // because the two views come from different resource sets.
        final Button center = activity.findViewById(R.id.ugi_footer_center_button);
        center.performClick();
        final ListView list = activity.findViewById(com.lanvaria.jetbovapp459755.R.id.tag_list);
        // The adapter must reach three rows before they are read. getView with a null convertView
        // builds a fresh cell for each row, and its title is taken from that cell.
        assertTrue(Harness.waitFor(() -> list.getAdapter().getCount() == 3));
        final List<String> rows = new ArrayList<String>();
        for (int i = 0; i < 3; i++) {
            rows.add(((UgiTagCell) list.getAdapter().getView(i, null, list)).getTitle());
        }
        assertEquals(Arrays.asList(PLAIN.toString(), PROTECTED.toString(), SENSOR.toString()), rows);

        // A second press of the same button stops the inventory. The label then goes back to the
        // app's start string once no inventory is active.
        center.performClick();
        assertTrue(Harness.waitFor(() -> Ugi.getSingleton().getActiveInventory() == null));
        assertEquals(activity.getString(com.lanvaria.jetbovapp459755.R.string.menu_start), center.getText().toString());
    }

    @Test
    public void filteredTagIsNeverReported() {
        // The filter is set before start, so it already applies to the first round. start waits
        // for 2 tags, not 3.
        filteredOut = PROTECTED;
        final UgiInventory inventory = start(null, 2);
        // Extra rounds give the inventory more chances to report the filtered tag, so one round
        // alone cannot make the check pass.
        Harness.runFor(300);
        assertEquals(Arrays.asList(PLAIN, SENSOR), inventory.getTags().stream().map(UgiTag::getEpc).collect(Collectors.toList()));
    }

    @Test
    public void stopCompletionRunsOnTheMainThreadAlsoWhenNoInventoryRuns() {
        final UgiInventory inventory = start(null, 3);
        final List<Thread> ran = new ArrayList<Thread>();
        // The first stop is made while the inventory is running. The waiting alert is shown at
        // once and hidden only after the completion has run.
        UgiUiUtil.stopInventoryWithCompletionShowWaiting(activity, () -> ran.add(Thread.currentThread()));
        assertTrue(UgiUiUtil.isWaitingShown());
        assertTrue(Harness.waitFor(() -> ran.size() == 1));
        assertFalse(UgiUiUtil.isWaitingShown());
        assertNull(Ugi.getSingleton().getActiveInventory());
        assertFalse(inventory.isScanning());

        // Neither of these two stops has an inventory to end, yet each completion must still run,
        // making three in all. The loop below checks that every completion ran on the main
        // looper's thread.
        UgiUiUtil.stopInventoryWithCompletionShowWaiting(activity, () -> ran.add(Thread.currentThread()));
        inventory.stopInventory(() -> ran.add(Thread.currentThread()));
        assertTrue(Harness.waitFor(() -> ran.size() == 3));
        for (Thread t : ran) {
            assertSame(Looper.getMainLooper().getThread(), t);
        }
    }

    @Test
    public void pauseAndResumeTellTheStateListeners() {
        final UgiInventory inventory = start(null, 3);
        // A one-element array, so the lambda can change the count.
        final int[] calls = {0};
        Ugi.getSingleton().addInventoryStateListener(() -> calls[0]++);
        inventory.pauseInventory();
        assertTrue(Harness.waitFor(inventory::isPaused));
        assertFalse(inventory.isScanning());
        assertSame(inventory, Ugi.getSingleton().getActiveInventory());
        // The inventory stays active while it is paused, and each state change calls the listener
        // once: the pause gives 1 and the resume then gives 2.
        assertEquals(1, calls[0]);

        inventory.resumeInventory();
        assertTrue(Harness.waitFor(inventory::isScanning));
        assertFalse(inventory.isPaused());
        assertEquals(2, calls[0]);
    }

    @Test
    public void readGivesTheTagMemory() {
        final UgiInventory inventory = start(null, 3);
        // Reads 4 bytes from offset 0. The tag handed to the completion is the same object the
        // inventory lists, not a copy.
        final Result r = read(inventory, PLAIN, 0, 4);
        assertEquals(OK, r.status);
        assertArrayEquals(new byte[] {0x4E, 0x4C, 0x00, 0x01}, r.data);
        assertSame(tag(inventory, PLAIN), r.tag);
    }

    @Test
    public void writeChangesTheTagMemory() {
        final UgiInventory inventory = start(null, 3);
        // Offsets count bytes. Writing 2 bytes at offset 6 and then reading 4 bytes from offset 4
        // returns the untouched zeros at 4 and 5, followed by the written bytes at 6 and 7.
        assertEquals(OK, access(c -> inventory.writeTag(PLAIN, User, 6, new byte[] {0x12, 0x34}, null, 0, c)));
        assertArrayEquals(new byte[] {0x00, 0x00, 0x12, 0x34}, read(inventory, PLAIN, 4, 4).data);
    }

    @Test
    public void programGivesTheTagItsNewEpc() {
        final UgiInventory inventory = start(null, 3);
        final UgiTag tag = tag(inventory, PLAIN);
        // Programming changes the EPC of the existing UgiTag object. The tag can then be read
        // under its new EPC. After more rounds it is still the first listed, the count stays at 3
        // and no tag is reported lost.
        final UgiEpc epc = new UgiEpc("300833B2DDD90140000000AA");
        assertEquals(OK, access(c -> inventory.programTag(PLAIN, epc, 0, c)));
        assertEquals(epc, tag.getEpc());
        assertEquals(OK, read(inventory, epc, 0, 4).status);
        Harness.runFor(300);
        assertSame(tag, inventory.getTags().get(0));
        assertEquals(3, inventory.getTags().size());
        assertTrue(lost.isEmpty());
    }

    @Test
    public void lockTakesTheAccessPassword() {
        final UgiInventory inventory = start(null, 3);
        // PROTECTED refuses writes without its password (see accessErrorsComeBackAsReturnValues).
        // With this password the lock call completes with OK.
        assertEquals(OK, access(c -> inventory.lockUnlockTag(PROTECTED, 0x000C0300, 0x12345678, c)));
    }

    @Test
    public void killedTagIsReportedLost() {
        final UgiInventory inventory = start(null, 3);
        final UgiTag tag = tag(inventory, PROTECTED);
        // After a kill with the right password, the tag leaves the inventory through
        // inventoryTagLost, and only two tags are left listed.
        assertEquals(OK, access(c -> inventory.killTag(PROTECTED, 0x87654321, c)));
        assertTrue(Harness.waitFor(() -> lost.contains(tag)));
        assertEquals(2, inventory.getTags().size());
    }

    @Test
    public void customCommandAnswersWithTheResponseWords() {
        final UgiInventory inventory = start(null, 3);
        final Result r = new Result();
        // The response length is counted in 16-bit words: 2 words from offset 0 return the same 4
        // bytes that read gives for offset 0 and length 4.
        inventory.customCommandToTag(PLAIN, new byte[] {(byte) 0xE0, 0x01}, User, 0, 2, 0, (tag, success, response, status) -> {
            r.success = success;
            r.data = response;
            r.status = status;
        });
        assertTrue(Harness.waitFor(() -> r.status != null));
        assertEquals(OK, r.status);
        assertTrue(r.success);
        assertArrayEquals(new byte[] {0x4E, 0x4C, 0x00, 0x01}, r.data);
    }

    @Test
    public void changePowerShowsInTheConfiguration() {
        final UgiInventory inventory = start(null, 3);
        final Boolean[] success = {null};
        // The arguments are the initial, minimum and maximum power. The configuration holds them
        // as doubles, which is why the expected list uses 20.0 and not 20.
        inventory.changePower(20, 15, 25, ok -> success[0] = ok);
        assertTrue(Harness.waitFor(() -> success[0] != null));
        assertTrue(success[0]);
        final UgiRfidConfiguration config = inventory.getRfidConfiguration();
        assertEquals(Arrays.asList(20.0, 15.0, 25.0), Arrays.asList(config.initialPowerLevel, config.minPowerLevel, config.maxPowerLevel));
    }

    @Test
    public void sensorTemperatureIsReadAfterItsSetupWrites() {
        final UgiInventory inventory = start(null, 3);
        final List<String> steps = new ArrayList<String>();
        final Object[] result = new Object[2];
        // The step callback runs once for each stage, three in all, before the final callback
        // gives the status and the temperature. The later read at 0x40 checks the bytes that the
        // setup writes left in memory.
        UgiFarsens.readFenixVortexTemperature(tag(inventory, SENSOR), steps::add, (status, temperature) -> {
            result[0] = status;
            result[1] = temperature;
        });
        assertTrue(Harness.waitFor(() -> result[0] != null));
        assertEquals(OK, result[0]);
        assertEquals(43.5f, (float) result[1], 0.01f);
        assertEquals(3, steps.size());
        assertArrayEquals(new byte[] {0x00, (byte) 0x94}, read(inventory, SENSOR, 0x40, 2).data);
    }

    @Test
    public void sensorTemperatureComesFromThePerReadData() {
        // A distance-type configuration is extended to request temperature data. Each read of
        // SENSOR then brings per-read data through inventoryTagChanged, and the temperature is
        // computed from the first entry.
        final UgiInventory inventory = start(UgiRfMicron.configToReadMagnusTemperature(
                UgiRfidConfiguration.forInventoryType(UgiRfidConfiguration.InventoryTypes.INVENTORY_DISTANCE)), 3);
        assertTrue(Harness.waitFor(() -> perRead.containsKey(SENSOR)));
        assertEquals(37.5, UgiRfMicron.getMagnusTemperature(tag(inventory, SENSOR), perRead.get(SENSOR)[0]), 0.01);
    }

    @Test
    public void accessErrorsComeBackAsReturnValues() {
        final UgiInventory inventory = start(null, 3);
        // Each failure comes back as a status rather than an exception. An EPC not in the field
        // gives TAG_NOT_FOUND, and 4 bytes from offset 30 run past the User bank.
        assertEquals(TAG_NOT_FOUND, read(inventory, new UgiEpc("300833B2DDD90140000000FF"), 0, 4).status);
        assertEquals(MEMORY_OVERRUN, read(inventory, PLAIN, 30, 4).status);
        // Against PROTECTED, a non-zero wrong password gives WRONG_PASSWORD, while password 0 is
        // treated as no password and gives PASSWORD_REQUIRED.
        assertEquals(WRONG_PASSWORD, access(c -> inventory.writeTag(PROTECTED, User, 0, new byte[2], null, 0x11111111, c)));
        assertEquals(PASSWORD_REQUIRED, access(c -> inventory.writeTag(PROTECTED, User, 0, new byte[2], null, 0, c)));
    }

    @Test
    public void startErrorIsShownAndNoInventoryRuns() throws Exception {
        // With the battery at 3%, pressing the footer's start shows the battery-low alert and
        // leaves no inventory active.
        Harness.useReader("battery_percent = 3");
        assertTrue(Harness.connect());
        ((Button) activity.findViewById(R.id.ugi_footer_center_button)).performClick();
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Ugi.getString(R.string.UgiInventoryErrorBatteryLow), shadowOf(dialog).getMessage().toString());
        assertNull(Ugi.getSingleton().getActiveInventory());
    }
}
