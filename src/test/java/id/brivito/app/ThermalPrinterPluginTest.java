/*
 * Drives ThermalPrinter through Bridge on a device with no SUNMI or iMin service bound, adding
 * printers through Robolectric instead. These are USB devices attached to the shadow UsbManager,
 * Bluetooth devices bonded to an enabled adapter, and a loopback ServerSocket acting as a LAN
 * printer. Each test sends options as the web layer would and checks either the bytes that reach
 * the device or the rejection message. This includes the iMin path that falls back to a USB
 * printer when its service is absent.
 */
package id.brivito.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** ThermalPrinter on a device without built-in printer services. */
@RunWith(RobolectricTestRunner.class)
public class ThermalPrinterPluginTest {
    private static final String RECEIPT = "G0BIZWxsbwo="; // ESC @ "Hello\n"

    private Bridge bridge;

    @Before
    public void startApp() {
        bridge = new Bridge();
    }

    /**
     * Builds a device with one configuration holding one interface of interfaceClass, with a
     * single 64-byte bulk endpoint. Bit 7 of endpointAddress sets the direction, so 0x01 is OUT
     * toward the device and 0x81 is IN only.
     */
    private static UsbDevice usbDevice(int vendorId, int productId, int interfaceClass, int endpointAddress) {
        UsbInterface intf = new UsbInterface(0, 0, "if0", interfaceClass, 0, 0);
        intf.setEndpoints(new Parcelable[] {
            new UsbEndpoint(endpointAddress, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)
        });
        UsbConfiguration config = new UsbConfiguration(1, "c1", 0, 0);
        config.setInterfaces(new Parcelable[] { intf });
        // The device name ends in productId % 10: 22304 gives /dev/bus/usb/001/004 and 22305 gives
        // .../005. This keeps the names distinct for devices attached in the same test, since
        // UsbManager's device list is keyed by name.
        return new UsbDevice.Builder("/dev/bus/usb/001/00" + productId % 10, vendorId, productId, 0, 0, 0,
            "Maker", "", "1.0", new UsbConfiguration[] { config }, null,
            false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                @Override
                public String getSerial(String packageName) {
                    return "1";
                }
            });
    }

    private static void attach(UsbDevice device) {
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // The second argument grants permission for the device, so the plugin can open it without
        // a prompt.
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
    }

    private static BluetoothAdapter bluetoothOn() {
        Context app = RuntimeEnvironment.getApplication();
        // Grants BLUETOOTH_CONNECT and then turns the adapter on, so Bluetooth calls find it both
        // permitted and enabled.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    @Test
    public void requestPermissionsAsksForBluetoothConnectAndResolvesOnTheAnswer() throws Exception {
        // Posted without waiting, because the call stays pending until the permission answer
        // comes. The loop polls for up to 500 rounds of 10 ms until the activity records the
        // request.
        String callbackId = bridge.post("ThermalPrinter", "requestPermissions", "{}");
        ShadowActivity.PermissionsRequest request = null;
        for (int i = 0; i < 500 && request == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            request = shadowOf(bridge.activity).getLastRequestedPermission();
        }
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.BLUETOOTH_CONNECT));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // A new int array is all zeros, and 0 is PERMISSION_GRANTED, so every requested permission
        // is reported as granted.
        int[] granted = new int[request.requestedPermissions.length];
        bridge.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        assertTrue(bridge.await(callbackId).getBoolean("success"));

        // Once granted, the call resolves without asking again.
        bridge.resolved("ThermalPrinter", "requestPermissions", "{}");
    }

    @Test
    public void discoverListsUsbPrintersAndPairedBluetoothPrintersOnly() throws Exception {
        // Vendor 1155 product 22304 has the printer class and is expected in the list; 22305 is
        // HID and is expected to be left out.
        attach(usbDevice(1155, 22304, UsbConstants.USB_CLASS_PRINTER, 0x01));
        attach(usbDevice(1155, 22305, UsbConstants.USB_CLASS_HID, 0x01));
        // Of the two bonded devices, only the IMAGING-class one is expected. It has no name, so
        // its name is expected to be its address.
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setBluetoothClass(new BluetoothClass(BluetoothClass.Device.Major.IMAGING));
        BluetoothDevice headset = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        shadowOf(headset).setName("Headset");
        shadowOf(headset).setBluetoothClass(new BluetoothClass(BluetoothClass.Device.Major.AUDIO_VIDEO));
        shadowOf(bluetoothOn()).setBondedDevices(new HashSet<>(Arrays.asList(printer, headset)));

        JSONArray printers = bridge.resolved("ThermalPrinter", "discover", "{\"lanScan\":false}")
            .getJSONArray("printers");

        assertEquals(2, printers.length());
        JSONObject usb = printers.getJSONObject(0);
        assertEquals("usb", usb.getString("conn"));
        assertEquals("1155:22304", usb.getString("target"));
        assertEquals("USB Printer (1155:22304)", usb.getString("name"));
        JSONObject bt = printers.getJSONObject(1);
        assertEquals("bluetooth", bt.getString("conn"));
        assertEquals("00:11:22:33:44:55", bt.getString("target"));
        assertEquals("00:11:22:33:44:55", bt.getString("name"));
    }

    @Test
    public void printLanSendsTheDecodedBytesToHostAndPort() throws Exception {
        try (ServerSocket printer = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            // readAllBytes returns only at end of stream, so the future completes once the plugin
            // closes its connection; get() then yields every byte sent.
            CompletableFuture<byte[]> received = CompletableFuture.supplyAsync(() -> {
                try (Socket s = printer.accept(); InputStream in = s.getInputStream()) {
                    return in.readAllBytes();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            bridge.resolved("ThermalPrinter", "print",
                "{\"conn\":\"lan\",\"target\":\"127.0.0.1:" + printer.getLocalPort() + "\",\"data\":\"" + RECEIPT + "\"}");
            assertArrayEquals("\u001b@Hello\n".getBytes("US-ASCII"), received.get());
        }
    }

    @Test
    public void printUsbWritesToTheMatchingDeviceAndRejectsOthers() throws Exception {
        attach(usbDevice(1155, 22304, UsbConstants.USB_CLASS_PRINTER, 0x01));
        attach(usbDevice(1155, 22306, UsbConstants.USB_CLASS_PRINTER, 0x81)); // bulk IN only

        bridge.resolved("ThermalPrinter", "print", "{\"conn\":\"usb\",\"target\":\"1155:22304\",\"data\":\"" + RECEIPT + "\"}");
        // Product 22306 has only an IN endpoint, so nothing can carry output and the job is
        // rejected. Target 1:2 matches no attached device, and its message repeats that target.
        assertEquals("Endpoint cetak USB tidak ditemukan", bridge.rejected("ThermalPrinter", "print",
            "{\"conn\":\"usb\",\"target\":\"1155:22306\",\"data\":\"" + RECEIPT + "\"}"));
        assertEquals("Printer USB tidak terhubung (1:2)", bridge.rejected("ThermalPrinter", "print",
            "{\"conn\":\"usb\",\"target\":\"1:2\",\"data\":\"" + RECEIPT + "\"}"));
    }

    @Test
    public void printBluetoothWritesOverRfcomm() throws Exception {
        bluetoothOn();
        bridge.resolved("ThermalPrinter", "print",
            "{\"conn\":\"bluetooth\",\"target\":\"00:11:22:33:44:55\",\"data\":\"" + RECEIPT + "\"}");

        // Robolectric hands out one RFCOMM socket for every device.
        BluetoothSocket socket = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
            .createRfcommSocketToServiceRecord(UUID.randomUUID());
        // The receipt decodes to 8 bytes (ESC, @, five letters, newline), so one read of 8 from
        // the sink should return the whole job.
        byte[] sent = new byte[8];
        assertEquals(8, shadowOf(socket).getOutputStreamSink().read(sent));
        assertArrayEquals("\u001b@Hello\n".getBytes("US-ASCII"), sent);
    }

    @Test
    public void printBluetoothRejectsWhenBluetoothIsOff() throws Exception {
        // Permission is granted but the adapter is left off, so the rejection comes from the
        // adapter state.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertEquals("Bluetooth tidak aktif", bridge.rejected("ThermalPrinter", "print",
            "{\"conn\":\"bluetooth\",\"target\":\"00:11:22:33:44:55\",\"data\":\"" + RECEIPT + "\"}"));
    }

    @Test
    public void printRejectsMissingInputAndUnknownConnections() throws Exception {
        // A LAN job without target, a SUNMI job without data and an unknown conn are each rejected
        // with their own message; the last one names the conn given.
        assertEquals("Target atau data cetak kosong",
            bridge.rejected("ThermalPrinter", "print", "{\"conn\":\"lan\",\"data\":\"" + RECEIPT + "\"}"));
        assertEquals("Data cetak printer bawaan kosong",
            bridge.rejected("ThermalPrinter", "print", "{\"conn\":\"sunmi\"}"));
        assertEquals("Jenis koneksi tidak dikenal: wifi", bridge.rejected("ThermalPrinter", "print",
            "{\"conn\":\"wifi\",\"target\":\"x\",\"data\":\"" + RECEIPT + "\"}"));
    }

    @Test
    public void builtInJobsFailOrReportAbsenceWithoutTheirServices() throws Exception {
        // With no SUNMI service, print and openDrawer reject, while getSunmiStatus still resolves,
        // reporting available false and state -1.
        assertEquals("Driver printer SUNMI tidak terdeteksi / layanan belum terhubung.", bridge.rejected(
            "ThermalPrinter", "print", "{\"conn\":\"sunmi\",\"data\":\"" + RECEIPT + "\"}"));
        assertEquals("Layanan cash drawer SUNMI belum terhubung.", bridge.rejected("ThermalPrinter", "openDrawer", "{}"));
        JSONObject sunmi = bridge.resolved("ThermalPrinter", "getSunmiStatus", "{}");
        assertFalse(sunmi.getBoolean("available"));
        assertEquals(-1, sunmi.getInt("printerState"));

        // The iMin calls likewise reject when neither its service nor its USB printer is present,
        // while getIminStatus resolves with a not-detected text.
        assertTrue(bridge.rejected("ThermalPrinter", "print", "{\"conn\":\"imin\",\"data\":\"" + RECEIPT + "\"}")
            .startsWith("Printer IMIN D4 tidak terdeteksi"));
        assertTrue(bridge.rejected("ThermalPrinter", "openIminDrawer", "{}").startsWith("Perangkat IMIN"));
        JSONObject imin = bridge.resolved("ThermalPrinter", "getIminStatus", "{}");
        assertFalse(imin.getBoolean("available"));
        assertEquals("Perangkat IMIN D4 tidak terdeteksi", imin.getString("printerStateText"));
    }

    @Test
    public void iminFallsBackToItsInternalUsbPrinter() throws Exception {
        // Vendor 0x0519 is 1305 in decimal, so the fallback target reads 1305:7. The
        // vendor-specific interface with OUT endpoint 0x02 is expected to serve as the iMin
        // printer.
        attach(usbDevice(0x0519, 7, UsbConstants.USB_CLASS_VENDOR_SPEC, 0x02));

        bridge.resolved("ThermalPrinter", "print", "{\"conn\":\"imin\",\"data\":\"" + RECEIPT + "\",\"openDrawer\":true}");
        bridge.resolved("ThermalPrinter", "openIminDrawer", "{}");
        JSONObject status = bridge.resolved("ThermalPrinter", "getIminStatus", "{}");
        assertTrue(status.getBoolean("usbPrinterFound"));
        assertEquals("1305:7", status.getString("usbPrinterTarget"));
        // State 0 is expected once the USB printer has been found.
        assertEquals(0, status.getInt("printerState"));
    }

    @Test
    public void exitAppResolvesAndFinishesTheActivity() throws Exception {
        // exitApp resolves first; the loop below then runs the main looper for up to 200 rounds of
        // 10 ms, about two seconds, until isFinishing turns true.
        bridge.resolved("ThermalPrinter", "exitApp", "{}");
        // The finish is posted to the UI thread just after the call resolves.
        for (int i = 0; i < 200 && !bridge.activity.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(bridge.activity.isFinishing());
    }
}
