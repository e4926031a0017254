/*
 * Tests hex and byte conversion, JSON and text file helpers, zip extraction, EPC value semantics,
 * configuration defaults and builder copying, HF and sensor tag decoding, and the HTTP helpers.
 * Most tests start from setUp, which registers fw.bin on the session server, records its URL,
 * makes a temporary directory and calls Util.init; tearDown deletes that directory. Network calls
 * are asynchronous: callbacks write into arrays or lists, and Harness.waitFor polls for the
 * expected count before anything is asserted. The api field is the shared UgiServer singleton, so
 * the tests that repoint it with setServerUrlBase make all their session-server calls first.
 */
package com.nordalio.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;
import com.nordalio.api.UgiRfidConfiguration.InventoryTypes;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;


/**
 * Util, UgiServer (against the stand-in web server), UgiEpc, UgiRfidConfiguration and UgiTag (on
 * the stand-in library), sensor tag arithmetic, and the message shown before the first connection.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    /**
     * Served as fw.bin by setUp, and compared byte for byte against every successful download.
     */
    private static final byte[] FIRMWARE = "firmware image 1.2.3".getBytes();
    private final UgiServer api = UgiServer.getSingleton();
    @Rule
    public final Harness.Session session = new Harness.Session();
    /**
     * Full URL prefix for Util.loadUrlToByteArray, which takes whole URLs; the UgiServer methods
     * take paths only.
     */
    private String base;
    private File dir;
    /**
     * Shared target for the JSON round trip and the downloads; it lives in dir, so tearDown
     * removes it.
     */
    private File file;

    /** Answers every read with the given bytes and every write with OK. */
    static class CannedInventory extends UgiInventory {
        /**
         * Set by the test after construction, because the UgiTag needs this inventory as its
         * constructor argument first.
         */
        UgiTag tag;
        /**
         * Swapped between calls so that each sensor read sees different raw bytes.
         */
        byte[] answer;

        CannedInventory() {
            super(null, new UgiRfidConfiguration());
        }

        /**
         * Ignores the EPC, bank, offset and length bounds and completes synchronously, so the
         * caller's callback has already run when the UgiFarsens call returns.
         */
        @Override
        public void readTag(UgiEpc epc, UgiRfidConfiguration.MemoryBank bank, int offset, int min, int max, TagReadCompletion completion) {
            completion.exec(tag, answer, TagAccessReturnValues.OK);
        }

        /**
         * Reports OK without looking at the data, previous value or password.
         */
        @Override
        public void writeTag(UgiEpc epc, UgiRfidConfiguration.MemoryBank bank, int offset, byte[] data, byte[] previous, int password, TagAccessCompletion completion) {
            completion.exec(tag, TagAccessReturnValues.OK);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Only fw.bin is registered, so requests for /firmware/files/none get the 404 that several
        // tests expect.
        session.server.addFirmwareUpdate("fw.bin", "1.2.3", 14, "notes", Arrays.asList(1), FIRMWARE);
        base = session.server.getUrl();
        dir = Files.createTempDirectory("util").toFile();
        file = new File(dir, "load.bin");
        Util.init();
    }

    @After
    public void tearDown() {
        // Deletes the whole tree, including the extracted zip output and any downloaded file.
        Util.recursiveDelete(dir);
    }

    @Test
    public void hexConvertsBothWaysAndRejectsNonHexDigits() {
        final byte[] bytes = {0x00, (byte) 0xAB, (byte) 0xFF};
        // Output is upper case with two digits per byte, so 0x00 keeps its leading zero.
        assertEquals("00ABFF", Util.byteArrayToString(bytes));
        // Parsing ignores case: "ab" and "AB" give the same byte.
        assertArrayEquals(bytes, Util.stringToByteArray("00abFF"));
        // With odd length the trailing nibble is dropped: "ABC" gives the single byte 0xAB.
        assertArrayEquals(new byte[] {(byte) 0xAB}, Util.stringToByteArray("ABC"));
        // A bad digit in either nibble position gives null rather than a partial array.
        assertNull(Util.stringToByteArray("0G"));
        assertNull(Util.stringToByteArray("g0"));
    }

    @Test
    public void jsonGoesToFilesAndComesBack() {
        // A plain Map is serialized and then read back as a JsonObject, so the two forms must
        // agree on field names.
        Util.jsonObjectToFile(Collections.singletonMap("name", "reader"), file);
        assertEquals("reader", Util.<JsonObject>jsonObjectFromFile(file, JsonObject.class).get("name").getAsString());

        // Truncated JSON gives null instead of throwing; a missing file does the same.
        assertNull(Util.jsonObjectFromByteArray("{\"name\":".getBytes(), JsonObject.class));
        assertNull(Util.jsonObjectFromFile(new File(dir, "none.json"), JsonObject.class));
    }

    @Test
    public void filesKeepUtf8TextAndDeleteRecursively() throws Exception {
        final File file = new File(dir, "a/b/text.txt");
        // The test creates the parent directories itself, so stringToFile is not relied on to
        // create them.
        file.getParentFile().mkdirs();
        // The non-ASCII text checks that writing and reading both use UTF-8.
        Util.stringToFile(file, "Grüße");
        assertEquals("Grüße", Util.stringFromFile(file));
        assertNull(Util.stringFromFile(new File(dir, "none.txt")));
        // The directory is not empty (it holds b/text.txt), so this checks the recursion.
        Util.recursiveDelete(new File(dir, "a"));
        assertFalse(new File(dir, "a").exists());
    }

    @Test
    public void unzipExtractsEntriesAndRefusesOnesOutsideTheDestination() throws Exception {
        final File out = new File(dir, "out");
        out.mkdir();
        // The directory entry comes before its file; the file's content is its own name, as zip
        // writes it.
        assertTrue(Util.unzipFile(zip("ok.zip", "d/", "d/a.txt"), out));
        assertEquals("d/a.txt", Util.stringFromFile(new File(out, "d/a.txt")));

        // The ".." entry would resolve into dir, the parent of out, so unzipFile must return
        // false.
        assertFalse(Util.unzipFile(zip("bad.zip", "../evil.txt"), out));
        // The refused entry must not have been written anywhere above the destination.
        assertFalse(new File(dir, "evil.txt").exists());
    }

    /** A zip whose file entries hold their own names. */
    private File zip(String name, String... entries) throws Exception {
        final File file = new File(dir, name);
        // Closing the stream writes the zip's central directory; the file is only readable after
        // that, so it is returned after the try block.
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                zos.putNextEntry(new ZipEntry(entry));
                // Directory entries, marked by a trailing slash, get no data.
                zos.write(entry.endsWith("/") ? new byte[0] : entry.getBytes());
            }
        }
        return file;
    }

    @Test
    public void newEpcIsUniqueProgrammedAndHasItsTagUri() {
        final UgiEpc epc = new UgiEpc();
        // Twelve bytes are 96 bits, matching the "raw:96" in the URI checked below.
        assertEquals(12, epc.toBytes().length);
        // Two EPCs made with no arguments differ.
        assertNotEquals(epc, new UgiEpc());
        // The URI is the fixed prefix, then "x", then the EPC's string form.
        assertEquals("urn:epc:tag:raw:96.x" + epc, epc.toTagURI());
        assertFalse(epc.isUnprogrammedEpc());
        // This programmed value counts as unprogrammed, while a new random EPC does not.
        assertTrue(new UgiEpc("E2801130200020A1B2C3D4E5").isUnprogrammedEpc());
    }

    @Test
    public void epcsWithEqualBytesAreOneMapKey() {
        final byte[] bytes = new byte[UgiEpc.MAX_EPC_LENGTH];
        bytes[0] = 0x30;
        final UgiEpc epc = new UgiEpc(bytes);
        // Changing the source array after construction must not change the EPC, so the constructor
        // keeps its own copy.
        bytes[1] = 1;
        // Writing into the array from toBytes must also leave the EPC unchanged.
        epc.toBytes()[2] = 2;
        final Map<UgiEpc, String> map = new HashMap<UgiEpc, String>();
        map.put(epc, "tag");
        // A key parsed from "30" plus zero bytes finds the entry, so equals and hashCode go by
        // byte content.
        assertEquals("tag", map.get(new UgiEpc("30" + "00".repeat(UgiEpc.MAX_EPC_LENGTH - 1))));

        // One byte over MAX_EPC_LENGTH is rejected, and so is null.
        assertThrows(IllegalArgumentException.class, () -> new UgiEpc(new byte[UgiEpc.MAX_EPC_LENGTH + 1]));
        assertThrows(IllegalArgumentException.class, () -> new UgiEpc((byte[]) null));
    }

    @Test
    public void defaultsAndLimitsComeFromTheReader() throws Exception {
        // The reader reports a maximum power of 27, which the limits below must reflect once the
        // singleton exists.
        Harness.useReader("max_power = 27");
        Ugi.createSingleton(RuntimeEnvironment.getApplication());
        final UgiRfidConfiguration distance = UgiRfidConfiguration.forInventoryType(InventoryTypes.INVENTORY_DISTANCE);
        // The distance default of 30 is above the reader's 27, so forInventoryType does not clamp
        // to the reader limit.
        assertEquals(30, distance.initialPowerLevel, 0);
        assertEquals(1, distance.session);
        assertEquals(UgiRfidConfiguration.SoundTypes.FIRST_FIND, distance.soundType);

        final UgiRfidConfiguration singleFind = UgiRfidConfiguration.forInventoryType(InventoryTypes.SINGLE_FIND);
        assertTrue(singleFind.singleFindMode);
        assertEquals(UgiRfidConfiguration.SingleFindRampPowerModes.Slow, singleFind.singleFindRampPowerMode);
        // The int overload, given the internal code, must give the same HF setup as the enum.
        final UgiRfidConfiguration hf = UgiRfidConfiguration.forInventoryType(InventoryTypes.HF_INVENTORY.getInternalCode());
        assertTrue(hf.hf && hf.hfInventoryISO15693 && hf.hfInventoryISO14443A);

        assertEquals(0, UgiRfidConfiguration.getMinAllowablePowerLevel(), 0);
        assertEquals(27, UgiRfidConfiguration.getMaxAllowablePowerLevel(), 0);
        assertEquals(15, UgiRfidConfiguration.getMaxAllowableQValue());
        assertEquals(255, UgiRfidConfiguration.getMaxAllowableRoundsWithNoFindsToToggleAB());
    }

    @Test
    public void builderChangesACopyOfItsPrototype() {
        final UgiRfidConfiguration proto = UgiRfidConfiguration.forInventoryType(InventoryTypes.INVENTORY_DISTANCE);
        proto.selectMask = new byte[] {0x12, 0x34};
        // withInitialPowerLevel changes the copy, and session 1 is carried over from the
        // prototype.
        final UgiRfidConfiguration.Builder builder = new UgiRfidConfiguration.Builder(proto).withInitialPowerLevel(25).withSelectMaskBitLength(12);
        // The built mask still reads 0x12 0x34 after this write, so the mask was copied before
        // build.
        proto.selectMask[0] = 0;
        final UgiRfidConfiguration built = builder.build();
        assertEquals(25, built.initialPowerLevel, 0);
        assertEquals(1, built.session);
        assertArrayEquals(new byte[] {0x12, 0x34}, built.getSelectMask());
        assertEquals(12, built.selectMaskBitLength);
        // An HF configuration stays one with a setting changed.
        final UgiRfidConfiguration hf = new UgiRfidConfiguration.Builder(UgiRfidConfiguration.forInventoryType(InventoryTypes.HF_INVENTORY.getInternalCode()))
                .withInitialPowerLevel(25).build();
        // Changing a setting on the builder must not clear the HF flags carried from the
        // prototype.
        assertTrue(hf.hf && hf.hfInventoryISO15693 && hf.hfInventoryISO14443A);
    }

    @Test
    public void hfTagDataFillsTheFieldsOfItsType() {
        // The first value is the type code (1 here, ISO 15693); the rest fill that type's fields
        // in order.
        final UgiTag a = hfTag(1, 11, 12, 13, 14, 15, 16);
        assertEquals(UgiTag.HfTagTypes.Iso15693, a.getHfTagType());
        assertEquals("11 12 13 14 15 16", a.getHfIso15693dsfid() + " " + a.getHfIso15693afi() + " " + a.getHfIso15693infoFlags()
                + " " + a.getHfIso15693icReference() + " " + a.getHfIso15693numBlocks() + " " + a.getHfIso15693blockSize());
        // Code 2 gives the ISO 14443A fields, code 4 gives Topaz and code 8 gives FeliCa.
        final UgiTag b = hfTag(2, 21, 22, 23);
        assertEquals("21 22 23", b.getHfIso14443Aatqa() + " " + b.getHfIso14443Asak() + " " + b.getHfIso14443AmemorySize());
        final UgiTag c = hfTag(4, 41, 42);
        assertEquals("41 42", c.getHfTopazAtqa() + " " + c.getHfTopazHr());
        final UgiTag d = hfTag(8, 81, 82);
        assertEquals("81 82", d.getHfFelicaIcCode() + " " + d.getHfFelicaSystemCode());

        // Code 3 matches no type, so the type is Unknown and the other types' fields stay 0.
        final UgiTag unknown = hfTag(3, 31, 32, 33);
        assertEquals(UgiTag.HfTagTypes.Unknown, unknown.getHfTagType());
        assertEquals(0, unknown.getHfIso14443Aatqa());
    }

    private static UgiTag hfTag(int... data) {
        // Only the HF data array varies; the other arguments are null, 0 or fixed text.
        return new UgiTag(null, new UgiEpc("E004"), null, null, null, 0, data, "name", "short", "long");
    }

    @Test
    public void magnusTemperatureInterpolatesTheTagsCalibration() {
        // code1 1000, temp1 1050, code2 2000, temp2 1300 packed into user words 9..11
        final byte[] user = new byte[24];
        // The calibration is code1 (12 bits), temp1 (11 bits), code2 (12 bits) and temp2 (11
        // bits), packed end to end; word0 = 16000 | 8 = 16008, word1 = 26<<9 | 250 = 13562, word2
        // = 0<<13 | 5200 = 5200.
        final int[] words = {1000 << 4 | 1050 >> 7, (1050 & 0x7f) << 9 | 2000 >> 3, (2000 & 7) << 13 | 1300 << 2};
        for (int i = 0; i < 3; i++) {
            // Each word is stored big-endian at bytes 18..23, which are user words 9..11.
            user[18 + 2 * i] = (byte) (words[i] >> 8);
            user[19 + 2 * i] = (byte) words[i];
        }
        final UgiTag tag = new UgiTag(null, new UgiEpc("3000"), null, user, null, 0, null, null, null, null);
        // A reading of 1500 lies halfway between codes 1000 and 2000, so the interpolated value is
        // halfway between 1050 and 1300, which the method reports as 37.5.
        assertEquals(37.5, UgiRfMicron.getMagnusTemperature(tag, new UgiInventory.DetailedPerReadData(0, 0, 0, 0, 1500, 0)), 0);
        // A reading of 0 gives -999 instead of a value taken from the calibration.
        assertEquals(-999, UgiRfMicron.getMagnusTemperature(tag, new UgiInventory.DetailedPerReadData(0, 0, 0, 0, 0, 0)), 0);
    }

    @Test
    public void magnusSensorConfigurationSelectsByOnChipRssi() {
        final UgiRfidConfiguration m403 = UgiRfMicron.configToReadMagnusSensorValue(new UgiRfidConfiguration(),
                UgiRfMicron.MagnusModels.Model403, UgiRfMicron.RssiLimitTypes.GreaterThanOrEqual, 13);
        // Model 403 and model 401 give different select masks, offsets and word offsets; here the
        // limit is 13 with GreaterThanOrEqual.
        assertArrayEquals(new byte[] {0x2D}, m403.selectMask);
        assertEquals(0xD0, m403.selectOffset);
        assertEquals(13, m403.detailedPerReadWordOffset2);

        final UgiRfidConfiguration m401 = UgiRfMicron.configToReadMagnusSensorValue(new UgiRfidConfiguration(),
                UgiRfMicron.MagnusModels.Model401, UgiRfMicron.RssiLimitTypes.LessThanOrEqual, 5);
        // With model 401 and a limit of 5, the mask is the single byte 0x05.
        assertArrayEquals(new byte[] {0x05}, m401.selectMask);
        assertEquals(0xA0, m401.selectOffset);
        assertEquals(9, m401.detailedPerReadWordOffset2);
    }

    @Test
    public void farsensValuesKeepTheirSign() {
        // The singleton must exist before the tag reads, which the helpers route through the
        // inventory.
        Ugi.createSingleton(RuntimeEnvironment.getApplication());
        final CannedInventory inventory = new CannedInventory();
        final UgiTag tag = new UgiTag(inventory, new UgiEpc("3000"), null, null, null, 0, null, null, null, null);
        // Completes the cycle, so the canned callbacks hand back this same tag.
        inventory.tag = tag;
        final List<Float> got = new ArrayList<Float>();
        inventory.answer = new byte[] {0, 0x20, 0, (byte) 0xFF};
        UgiFarsens.readFenixVortexTemperature(tag, null, (status, t) -> got.add(t));
        inventory.answer = new byte[] {0, 0, 0, (byte) 0xF0, 0, (byte) 0xFF};
        UgiFarsens.readFenixVortexPressure(tag, null, (status, p) -> got.add(p));
        // The expected temperature is 42.5 minus 224/480 (about 42.03), with a tolerance for float
        // rounding.
        assertEquals(42.5 - 224 / 480.0, got.get(0), 1e-5);
        // The pressure bytes must decode to a negative -1, not a large positive number.
        assertEquals(-1, got.get(1), 0);

        final List<String> titan = new ArrayList<String>();
        // The last byte alone decides the two flags: 0x00 gives true/true, 0xFF gives true/false
        // and 0x12 gives false/false.
        for (byte b : new byte[] {0x00, (byte) 0xFF, 0x12}) {
            inventory.answer = new byte[] {0, 0, 0, b};
            UgiFarsens.readTitan(tag, null, (status, valid, position1) -> titan.add(valid + "/" + position1));
        }
        assertEquals(Arrays.asList("true/true", "true/false", "false/false"), titan);
    }

    @Test
    public void apiGetAndApiPostParseTheServersJson() {
        // Slots 0 and 1 take the GET result and code; slots 2 and 3 take the POST result and code.
        final Object[] got = new Object[4];
        api.apiGet("/firmware/devices", JsonObject.class, (JsonObject r, int code) -> { got[0] = r; got[1] = code; });
        // The region list needs the admin password in the posted body.
        api.apiPost("/firmware/regions", Collections.singletonMap("password", Harness.ADMIN_PASSWORD), JsonObject.class, (JsonObject r, int code) -> { got[2] = r; got[3] = code; });
        // The codes are the last values written, so waiting on both means both callbacks have
        // finished.
        assertTrue(Harness.waitFor(() -> got[1] != null && got[3] != null));
        assertEquals(200, got[1]);
        assertEquals("2026-12-01", ((JsonObject) got[0]).get("date").getAsString());
        assertEquals("[\"FCC_IC\",\"ETSI\",\"JapanUnlicensed\"]", ((JsonObject) got[2]).getAsJsonArray("regions").toString());
    }

    @Test
    public void apiFailuresGiveNullWithTheirCode() {
        // "unset" tells a callback that stored null apart from one that never ran.
        final Object[] got = {"unset", null, "unset", null};
        // No password is sent, so the server answers 401 and the result is null.
        api.apiPost("/firmware/regions", Collections.emptyMap(), JsonObject.class, (JsonObject r, int code) -> { got[0] = r; got[1] = code; });
        // Nothing is expected to listen on port 1, so the connection fails and the code is 0.
        api.setServerUrlBase("http://127.0.0.1:1");
        api.apiGet("/firmware/devices", JsonObject.class, (JsonObject r, int code) -> { got[2] = r; got[3] = code; });
        assertTrue(Harness.waitFor(() -> got[1] != null && got[3] != null));
        assertEquals(Arrays.asList(null, 401, null, 0), Arrays.asList(got));
    }

    /** Another server's way: files without a Content-Length, and a reply with no body. */
    private static HttpServer otherServer() throws Exception {
        // Port 0 picks a free port on the loopback address; getAddress gives it to the tests.
        final HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.createContext("/firmware/files/", ex -> {
            // A length of 0 makes the body chunked, so no Content-Length header is sent.
            ex.sendResponseHeaders(200, 0);
            try (OutputStream os = ex.getResponseBody()) { os.write(FIRMWARE); }
        });
        // A length of -1 means the response has no body at all.
        s.createContext("/firmware/deviceFirstConnection", ex -> { ex.sendResponseHeaders(204, -1); ex.close(); });
        s.start();
        return s;
    }

    @Test
    public void loadUrlToByteArrayGivesTheBodyOrTheErrorText() throws Exception {
        final HttpServer other = otherServer();
        final Map<Integer, String> got = new HashMap<Integer, String>();
        for (String name : new String[] {"fw.bin", "none"}) {
            // The data callback is keyed by status code, so one map collects all three outcomes.
            Util.loadUrlToByteArray(base + "/firmware/files/" + name, "GET", null, null, (data, code, msg) -> got.put(code, new String(data)));
        }
        Util.loadUrlToByteArray("http://127.0.0.1:" + other.getAddress().getPort() + "/firmware/deviceFirstConnection", "GET", null, null,
                (data, code, msg) -> got.put(code, new String(data)));
        // Three entries mean all three requests have finished, whatever order they finished in.
        assertTrue(Harness.waitFor(() -> got.size() == 3));
        other.stop(0);
        assertEquals(new String(FIRMWARE), got.get(200));
        // On a 404 the data holds the server's error text, not null.
        assertEquals("{\"error\":\"no such file\"}", got.get(404));
        // A reply with no body gives an empty array, which decodes to "".
        assertEquals("", got.get(204));
    }

    @Test
    public void loadFileWritesTheFileOrReportsTheError() throws Exception {
        final List<Integer> codes = new ArrayList<Integer>();
        // The path is resolved against the server URL base held by the singleton.
        api.loadFile("/firmware/files/fw.bin", file, (code, msg) -> codes.add(code));
        assertTrue(Harness.waitFor(() -> codes.size() == 1));
        assertArrayEquals(FIRMWARE, Files.readAllBytes(file.toPath()));
        // The same target file is reused; only the 404 code is checked afterwards.
        api.loadFile("/firmware/files/none", file, (code, msg) -> codes.add(code));
        assertTrue(Harness.waitFor(() -> codes.size() == 2));
        assertEquals(Arrays.asList(200, 404), codes);
    }

    @Test
    public void loadFileWithProgressReportsProgressAndDeletesFailedFiles() throws Exception {
        final List<String> got = new ArrayList<String>();
        final int[] progress = new int[2];
        api.loadFileWithProgress("/firmware/files/fw.bin", file,
                (code, msg, cancelled) -> got.add(code + " " + cancelled), (read, total) -> { progress[0] = read; progress[1] = total; });
        assertTrue(Harness.waitFor(() -> got.size() == 1));
        assertArrayEquals(FIRMWARE, Files.readAllBytes(file.toPath()));
        // Once the file is complete, both the bytes read and the total equal the firmware length.
        assertArrayEquals(new int[] {FIRMWARE.length, FIRMWARE.length}, progress);

        api.loadFileWithProgress("/firmware/files/none", file, (code, msg, cancelled) -> got.add(code + " " + cancelled), (read, total) -> { });
        assertTrue(Harness.waitFor(() -> got.size() == 2));
        // The failed download deletes the target file, even though a good copy was there before.
        assertFalse(file.exists());

        final Object[] token = new Object[1];
        // The progress callback cancels through the token that loadFileWithProgress returned.
        token[0] = api.loadFileWithProgress("/firmware/files/fw.bin", file,
                (code, msg, cancelled) -> got.add(code + " " + cancelled), (read, total) -> api.loadFileCancel(token[0]));
        assertTrue(Harness.waitFor(() -> got.size() == 3));
        // A cancelled load reports code 0 with cancelled set to true.
        assertEquals(Arrays.asList("200 false", "404 false", "0 true"), got);

        // A file sent without its length is kept.
        final HttpServer other = otherServer();
        // All the session-server calls in this test are done before the base is moved to the other
        // server.
        api.setServerUrlBase("http://127.0.0.1:" + other.getAddress().getPort());
        api.loadFileWithProgress("/firmware/files/fw.bin", file, (code, msg, cancelled) -> got.add(code + " " + cancelled), (read, total) -> { });
        assertTrue(Harness.waitFor(() -> got.size() == 4));
        other.stop(0);
        // Without a Content-Length the total is unknown, yet the finished file is kept, not
        // treated as a failure.
        assertEquals("200 false", got.get(3));
        assertArrayEquals(FIRMWARE, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void loadFileWithCancelShowsPercentUntilDone() throws Exception {
        Ugi.createSingleton(RuntimeEnvironment.getApplication());
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> got = new ArrayList<String>();
        api.loadFileWithCancel(activity, "/firmware/files/fw.bin", file, "Loading", (code, msg, cancelled) -> got.add(code + " " + cancelled));
        // The dialog shows 0% before any bytes arrive.
        final Dialog dialog = Harness.dialog();
        assertEquals("0%", Harness.dialogText(dialog, android.R.id.message));
        assertTrue(Harness.waitFor(() -> got.size() == 1));
        assertEquals(Arrays.asList("200 false"), got);
        // Once the completion has run, the dialog has been dismissed.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void fileLoaderRetriesSoonUntilFirstSuccessThenAfterFiveMinutes() {
        final List<Integer> delays = new ArrayList<Integer>();
        final List<Boolean> seen = new ArrayList<Boolean>();
        final UgiServer.FileLoader<JsonObject> loader = new UgiServer.FileLoader<JsonObject>("/firmware/devices", JsonObject.class) {
            @Override
            protected int getReloadDelaySeconds(boolean everSucceeded, boolean lastRequestSucceeded) {
                // Records the delay the base class chooses, then returns it unchanged.
                delays.add(super.getReloadDelaySeconds(everSucceeded, lastRequestSucceeded));
                return delays.get(delays.size() - 1);
            }
        };
        // On each notification, records whether the loader holds data.
        loader.addListener(() -> seen.add(loader.getData() != null));
        // A listener may remove itself while the listeners are called.
        final Runnable[] once = new Runnable[1];
        // The array cell lets the listener refer to its own handle, so it can remove itself during
        // a notification.
        once[0] = loader.addListener(() -> loader.removeListener(once[0]));
        // Changed while the first request runs: its answer is dropped and the new path loaded.
        loader.setPath("/firmware/files/none");
        // The first completed request is the 404, so the replaced path's answer was dropped.
        assertTrue(Harness.waitFor(() -> delays.size() == 1));
        assertEquals(404, loader.getResponseCode());
        loader.setPath("/firmware/devices");
        assertTrue(Harness.waitFor(() -> delays.size() == 2));
        loader.setPath("/firmware/files/none");
        assertTrue(Harness.waitFor(() -> delays.size() == 3));
        // The delays are 10 seconds after a failure with no success yet, 21600 after a success,
        // and 300 after a failure that followed a success.
        assertEquals(Arrays.asList(10, 21600, 300), delays);
        // Data is present only in the notification after the successful load, and it is absent
        // again after the later 404.
        assertEquals(Arrays.asList(false, false, false, true, false, false), seen);
    }

    @Test
    public void messageBeforeFirstConnectionIsShownUntilTheReaderConnects() {
        // This model name makes the app show the upside-down message before the first connection.
        ShadowBuild.setModel("JackTop-1");
        Harness.startApp();
        Harness.plugReaderIntoJack();
        final String message = "Turn the phone upside down so the jack is on top.";
        assertTrue(Harness.waitFor(() -> Harness.dialog() != null && message.equals(Harness.dialogText(Harness.dialog(), android.R.id.message))));
        final Dialog dialog = Harness.dialog();
        // While the message is shown, the state stays CONNECTING and no connection has been
        // recorded yet.
        assertEquals(Ugi.ConnectionStates.CONNECTING, Ugi.getSingleton().getConnectionState());
        assertFalse(DeviceInfo.getConnectedOnce());

        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Harness.waitFor(() -> Ugi.getSingleton().isConnected()));
        assertTrue(DeviceInfo.getConnectedOnce());
    }
}
