/*
 * Runs ThermalPrinter and CustomerDisplay calls through Bridge while two fake printer services,
 * FakeSunmi and FakeImin, are bound in place of the terminal's own. Before each test both fakes
 * are reset and their binders are registered with Robolectric, so the app's bindService calls for
 * the SUNMI and iMin intents receive them. Each fake records what reaches it (raw bytes, drawer
 * openings, LCD commands and texts). While its error field is set, it fails jobs through the
 * callback's onRaiseException, so tests can check both the data the plugins send and the messages
 * they build from service failures.
 */
package id.brivito.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.util.Base64;

import com.imin.printer.INeoPrinterCallback;
import com.imin.printer.INeoPrinterService;
import com.imin.printer.PrinterHelper;
import com.sunmi.peripheral.printer.InnerLcdCallback;
import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.InnerResultCallback;
import com.sunmi.peripheral.printer.SunmiPrinterService;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ThermalPrinter and the customer LCD on a terminal whose built-in printer services are bound. */
@RunWith(RobolectricTestRunner.class)
public class BuiltInHardwareTest {
    private static final String RECEIPT = "G0BIZWxsbwo="; // ESC @ "Hello\n"
    private static final byte[] RECEIPT_BYTES = Base64.decode(RECEIPT, Base64.DEFAULT);

    /** The terminal's printers, kept across tests as the managers are process-wide. */
    private static final FakeSunmi SUNMI = new FakeSunmi();
    private static final FakeImin IMIN = new FakeImin();

    private Bridge bridge;

    @Before
    public void startTerminal() {
        // Clears what the shared fakes recorded in earlier tests. Without this, an error left set
        // by one test would fail the jobs of the next, and counts such as drawerOpenings would
        // carry over.
        SUNMI.reset();
        IMIN.reset();
        // Registered before the Bridge starts the app, so the bindings are in place whenever the
        // plugins first ask for them.
        bind(new Intent(InnerPrinterManager.ACTION).setPackage(InnerPrinterManager.PACKAGE), SUNMI.binder);
        bind(new Intent(PrinterHelper.ACTION).setPackage(PrinterHelper.PACKAGE), IMIN.binder);
        bridge = new Bridge();
    }

    /**
     * Makes Robolectric answer a bindService call for an intent matching this one (same action and
     * package) by connecting to the given component and handing over binder. The class name
     * PrinterService only fills the ComponentName.
     */
    private static void bind(Intent intent, IBinder binder) {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
            intent, new ComponentName(intent.getPackage(), "PrinterService"), binder);
    }

    @Test
    public void discoverListsBothBuiltInPrintersFirst() throws Exception {
        // The built-in entries are expected first: SUNMI at index 0 and iMin at index 1, each with
        // its fixed target.
        JSONArray printers = bridge.resolved("ThermalPrinter", "discover", "{\"lanScan\":false}")
            .getJSONArray("printers");
        assertEquals("sunmi", printers.getJSONObject(0).getString("conn"));
        assertEquals("sunmi-t2-mini", printers.getJSONObject(0).getString("target"));
        assertEquals("imin", printers.getJSONObject(1).getString("conn"));
        assertEquals("imin-d4", printers.getJSONObject(1).getString("target"));
    }

    @Test
    public void printSunmiSendsRawBytesThenOpensTheDrawer() throws Exception {
        // A successful job must write exactly the decoded receipt bytes and then open the drawer
        // once, since openDrawer was requested.
        bridge.resolved("ThermalPrinter", "print", "{\"conn\":\"sunmi\",\"data\":\"" + RECEIPT + "\",\"openDrawer\":true}");
        assertArrayEquals(RECEIPT_BYTES, SUNMI.printed.toByteArray());
        assertEquals(1, SUNMI.drawerOpenings);

        // With error set, FakeSunmi answers onRaiseException(4, error), and the plugin is expected
        // to reject with that code and text. The drawer count staying at 1 shows that a failed
        // print does not go on to open the drawer.
        SUNMI.error = "Kertas habis";
        assertEquals("Printer SUNMI error (4): Kertas habis", bridge.rejected("ThermalPrinter", "print",
            "{\"conn\":\"sunmi\",\"data\":\"" + RECEIPT + "\",\"openDrawer\":true}"));
        assertEquals(1, SUNMI.drawerOpenings);
        // The standalone openDrawer call is failed by the same error, with its own prefix.
        assertEquals("Cash drawer SUNMI error (4): Kertas habis", bridge.rejected("ThermalPrinter", "openDrawer", "{}"));
    }

    @Test
    public void printIminSendsRawBytesAndDrawerOnlyOpensTheDrawer() throws Exception {
        // An empty data string still resolves: nothing is printed, yet the drawer opens, and
        // FakeImin counts the opening.
        bridge.resolved("ThermalPrinter", "print", "{\"conn\":\"imin\",\"data\":\"\",\"openDrawer\":true}");
        assertEquals(0, IMIN.printed.size());
        assertEquals(1, IMIN.drawerOpenings);

        bridge.resolved("ThermalPrinter", "print", "{\"conn\":\"imin\",\"data\":\"" + RECEIPT + "\"}");
        assertArrayEquals(RECEIPT_BYTES, IMIN.printed.toByteArray());
        // openIminDrawer opens the drawer on its own, taking the count from 1 to 2.
        bridge.resolved("ThermalPrinter", "openIminDrawer", "{}");
        assertEquals(2, IMIN.drawerOpenings);

        // FakeImin raises code 7, so the rejection reads error (7) with the iMin D4 prefix.
        IMIN.error = "Kertas habis";
        assertEquals("Printer IMIN D4 error (7): Kertas habis", bridge.rejected("ThermalPrinter", "print",
            "{\"conn\":\"imin\",\"data\":\"" + RECEIPT + "\"}"));
    }

    @Test
    public void statusReadsTheServices() throws Exception {
        // FakeSunmi reports printer state 4 and paper code 1. The plugin is expected to turn these
        // into the state text and a 58 mm paper width, and to pass the serial number through
        // unchanged.
        JSONObject sunmi = bridge.resolved("ThermalPrinter", "getSunmiStatus", "{}");
        assertTrue(sunmi.getBoolean("available"));
        assertEquals("Kertas habis", sunmi.getString("printerStateText"));
        assertEquals(58, sunmi.getInt("paperWidthMm"));
        assertEquals("SN-1", sunmi.getString("serialNo"));

        // FakeImin reports status 7, drawer open and a fixed count of 3 openings. The test expects
        // its status 7 to get the same state text as SUNMI's state 4.
        JSONObject imin = bridge.resolved("ThermalPrinter", "getIminStatus", "{}");
        assertTrue(imin.getBoolean("serviceBound"));
        assertEquals("Kertas habis", imin.getString("printerStateText"));
        assertTrue(imin.getBoolean("drawerOpen"));
        assertEquals(3, imin.getInt("openDrawerTimes"));
    }

    @Test
    public void customerLcdInitialisesOnceThenShowsTextAndImages() throws Exception {
        // Expected true here because the SUNMI service is bound.
        assertTrue(bridge.resolved("CustomerDisplay", "isSunmiLcdAvailable", "{}").getBoolean("available"));

        bridge.resolved("CustomerDisplay", "sendSunmiLcdCommand", "{\"flag\":2}");
        bridge.resolved("CustomerDisplay", "updateSunmiLcd", "{\"top\":\"Total\",\"bottom\":\"Rp 15.000\"}");
        // Command 1 appears only once, before the first LCD call. It is followed by the explicit
        // flag 2 and another 2 sent with the update. The text call arrives as top|bottom, which is
        // the shape FakeSunmi records for sendLCDDoubleString.
        assertEquals(Arrays.asList(1, 2, 2), SUNMI.lcdCommands);
        assertEquals(Arrays.asList("Total|Rp 15.000"), SUNMI.lcdTexts);

        bridge.resolved("CustomerDisplay", "updateSunmiLcd",
            "{\"multiLines\":[\"Kopi\",\"Teh\",\"Total\"],\"align\":[0,2]}");
        // The three lines arrive joined as Kopi|Teh|Total. The alignment array that arrives holds
        // three 1s, one per line, even though the options gave align [0,2].
        assertEquals("Kopi|Teh|Total@1,1,1", SUNMI.lcdTexts.get(1));

        // Encodes a blank 256x80 PNG. The LCD is expected to receive a 128x40 bitmap, half of each
        // side, recorded as width x height.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(256, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        bridge.resolved("CustomerDisplay", "updateSunmiLcd",
            "{\"bitmapBase64\":\"" + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP) + "\"}");
        assertEquals("128x40", SUNMI.lcdTexts.get(2));

        // After clearing, hiding with sleep is expected to send 4 then 3 and no further 1, so the
        // initialising command is not repeated.
        SUNMI.lcdCommands.clear();
        bridge.resolved("CustomerDisplay", "hideSunmiLcd", "{\"sleep\":true}");
        assertEquals(Arrays.asList(4, 3), SUNMI.lcdCommands);
    }

    /** A SUNMI printer service that records what it is sent and fails jobs while error is set. */
    static final class FakeSunmi implements SunmiPrinterService {
        /**
         * The local interface is attached under DESCRIPTOR, so a queryLocalInterface lookup on
         * this binder returns the fake itself and calls reach it directly, without parcelling.
         */
        final Binder binder = new Binder();
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        final List<Integer> lcdCommands = new ArrayList<>();
        final List<String> lcdTexts = new ArrayList<>();
        int drawerOpenings;
        /**
         * While non-null, sendRAWData and openDrawer fail through onRaiseException(4, error)
         * instead of recording anything.
         */
        String error;

        FakeSunmi() {
            binder.attachInterface(this, DESCRIPTOR);
        }

        void reset() {
            printed.reset();
            lcdCommands.clear();
            lcdTexts.clear();
            drawerOpenings = 0;
            error = null;
        }

        @Override public IBinder asBinder() { return binder; }

        @Override public void sendRAWData(byte[] data, InnerResultCallback callback) throws android.os.RemoteException {
            if (error != null) {
                callback.onRaiseException(4, error);
                return;
            }
            printed.write(data, 0, data.length);
            callback.onRunResult(true);
        }

        @Override public void openDrawer(InnerResultCallback callback) throws android.os.RemoteException {
            if (error != null) {
                callback.onRaiseException(4, error);
                return;
            }
            drawerOpenings++;
            callback.onRunResult(true);
        }

        /**
         * Fixed answers read by getSunmiStatus; only the drawer count follows what the fake has
         * recorded.
         */
        @Override public int updatePrinterState() { return 4; }
        @Override public int getPrinterPaper() { return 1; }
        @Override public boolean getDrawerStatus() { return false; }
        @Override public int getOpenDrawerTimes() { return drawerOpenings; }
        @Override public String getPrinterSerialNo() { return "SN-1"; }
        @Override public String getPrinterVersion() { return "1.0"; }
        @Override public void sendLCDCommand(int flag) { lcdCommands.add(flag); }

        /**
         * Each LCD call appends one entry to lcdTexts in its own shape and then reports success.
         * The shapes are: the text itself, top|bottom, lines joined by | then @ and the
         * alignments, or the bitmap's width x height.
         */
        @Override public void sendLCDString(String text, InnerLcdCallback callback) throws android.os.RemoteException {
            lcdTexts.add(text);
            callback.onRunResult(true);
        }

        @Override public void sendLCDDoubleString(String top, String bottom, InnerLcdCallback callback)
                throws android.os.RemoteException {
            lcdTexts.add(top + "|" + bottom);
            callback.onRunResult(true);
        }

        @Override public void sendLCDMultiString(String[] lines, int[] align, InnerLcdCallback callback)
                throws android.os.RemoteException {
            StringBuilder aligns = new StringBuilder();
            // Builds a comma list with a comma before every value but the first; for example,
            // align {1,1,1} gives 1,1,1.
            for (int a : align) aligns.append(aligns.length() > 0 ? "," : "").append(a);
            lcdTexts.add(String.join("|", lines) + "@" + aligns);
            callback.onRunResult(true);
        }

        @Override public void sendLCDBitmap(Bitmap bitmap, InnerLcdCallback callback) throws android.os.RemoteException {
            lcdTexts.add(bitmap.getWidth() + "x" + bitmap.getHeight());
            callback.onRunResult(true);
        }
    }

    /** An iMin printer service that records what it is sent and fails jobs while error is set. */
    static final class FakeImin implements INeoPrinterService {
        /**
         * Same binder arrangement as FakeSunmi, under the iMin DESCRIPTOR.
         */
        final Binder binder = new Binder();
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        int drawerOpenings;
        String error;

        FakeImin() {
            binder.attachInterface(this, DESCRIPTOR);
        }

        void reset() {
            printed.reset();
            drawerOpenings = 0;
            error = null;
        }

        @Override public IBinder asBinder() { return binder; }

        /**
         * A successful job answers onPrintResult(0, "ok") rather than onRunResult; while error is
         * set, it raises code 7 instead.
         */
        @Override public void sendRAWData(byte[] data, INeoPrinterCallback callback) throws android.os.RemoteException {
            if (error != null) {
                callback.onRaiseException(7, error);
                return;
            }
            printed.write(data, 0, data.length);
            callback.onPrintResult(0, "ok");
        }

        /**
         * openDrawer takes no callback, so it cannot fail and only counts. getOpenDrawerTimes
         * stays at 3 whatever drawerOpenings holds.
         */
        @Override public void openDrawer() { drawerOpenings++; }
        @Override public int getPrinterStatus() { return 7; }
        @Override public boolean getDrawerStatus() { return true; }
        @Override public int getOpenDrawerTimes() { return 3; }
    }
}
