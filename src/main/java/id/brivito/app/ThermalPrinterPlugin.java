/*
 * Bridges the web layer to receipt printers as a Capacitor plugin named ThermalPrinter. discover
 * lists built-in, USB, paired Bluetooth and LAN port-9100 printers as {conn, target, name}
 * objects. print takes one of those conn/target pairs plus Base64 data and routes the decoded
 * bytes to the matching transport. Every plugin method hands its work to one shared cached thread
 * pool and resolves or rejects the call from that worker thread. Bluetooth sockets stay open per
 * MAC address between jobs and sit under one lock, along with per-device memory of which RFCOMM
 * mode last connected and when the last job finished.
 */
package id.brivito.app;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * The two permission aliases split the legacy Bluetooth permissions from the Android 12 runtime
 * ones; requestPermissions only ever asks for bluetooth12.
 */
@CapacitorPlugin(
    name = "ThermalPrinter",
    permissions = {
        @Permission(
            alias = "bluetooth",
            strings = {
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN
            }
        ),
        @Permission(
            alias = "bluetooth12",
            strings = {
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN
            }
        )
    }
)
public class ThermalPrinterPlugin extends Plugin {

    // Custom broadcast action that carries the USB permission answer back to
    // requestUsbPermissionSync; the receiver filter and the PendingIntent must use this same
    // string.
    private static final String ACTION_USB_PERMISSION = "id.brivito.app.USB_PERMISSION";
    // Service record UUID used for both secure and insecure RFCOMM sockets in openRfcommSocket.
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // A cached pool runs every plugin call off the bridge thread, so jobs on different transports
    // can run in parallel, while Bluetooth jobs still serialise on btLock.
    private final ExecutorService ioPool = Executors.newCachedThreadPool();
    // Guards btSockets, btLastDoneMs and btPreferInsecure; printBluetooth holds it for the whole
    // connect-and-write cycle, so two jobs never interleave bytes on one socket.
    private final Object btLock = new Object();
    // Open sockets keyed by MAC address; closeQuietly removes an entry whenever a write or connect
    // fails, so the next job reconnects.
    private final Map<String, BluetoothSocket> btSockets = new HashMap<>();
    /** Setelah RFCOMM aman gagal, pakai insecure untuk printer ini di sesi berikutnya. */
    private final Map<String, Boolean> btPreferInsecure = new HashMap<>();
    /** Waktu (ms) cetak BT terakhir selesai per MAC — beri printer napas antar job. */
    private final Map<String, Long> btLastDoneMs = new HashMap<>();

    // Closes every cached Bluetooth socket under the lock, so no print job is mid-write when its
    // socket goes away; close errors are ignored so one bad socket does not stop the others from
    // closing.
    @Override
    protected void handleOnDestroy() {
        super.handleOnDestroy();
        synchronized (btLock) {
            for (BluetoothSocket s : btSockets.values()) {
                if (s != null) {
                    try {
                        s.close();
                    } catch (Exception ignored) {}
                }
            }
            // Clearing the map after closing means any later print starts from a fresh connection.
            btSockets.clear();
        }
    }

    // Initialises both built-in hardware managers once with the app context, before discover or
    // print ask them whether they are available.
    @Override
    public void load() {
        super.load();
        SunmiHardwareManager.getInstance().init(getContext());
        IminHardwareManager.getInstance().init(getContext());
    }

    // Only Android 12 and newer need a runtime request, and only while BLUETOOTH_CONNECT is
    // missing; other cases resolve at once. The callback resolves whatever the user chose, so
    // failures show up later in discover or print, not here.
    @Override
    @PluginMethod
    public void requestPermissions(PluginCall call) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!hasAndroidPermission(Manifest.permission.BLUETOOTH_CONNECT)) {
                requestPermissionForAlias("bluetooth12", call, "permCallback");
                return;
            }
        }
        call.resolve();
    }

    @PermissionCallback
    private void permCallback(PluginCall call) {
        call.resolve();
    }

    // Builds the list in a fixed order: built-in devices, USB printer-class devices, paired
    // Bluetooth devices, then LAN hosts. It resolves once with {printers}, and each entry's conn
    // and target are what print expects back. timeoutMs (default 350) is the per-host connect
    // timeout of the LAN sweep, so with lanScan off the call returns quickly.
    @PluginMethod
    public void discover(PluginCall call) {
        boolean lanScan = call.getBoolean("lanScan", true);
        int timeoutMs = call.getInt("timeoutMs", 350);

        ioPool.execute(() -> {
            try {
                JSArray printers = new JSArray();

                if (SunmiHardwareManager.getInstance().isAvailable()) {
                    JSObject sunmiObj = new JSObject();
                    sunmiObj.put("conn", "sunmi");
                    sunmiObj.put("target", "sunmi-t2-mini");
                    sunmiObj.put("name", "SUNMI T2 Mini (Printer Bawaan)");
                    printers.put(sunmiObj);
                }

                if (IminHardwareManager.getInstance().isAvailable()) {
                    JSObject iminObj = new JSObject();
                    iminObj.put("conn", "imin");
                    iminObj.put("target", "imin-d4");
                    iminObj.put("name", "IMIN D4 (Printer Bawaan)");
                    printers.put(iminObj);
                }

                UsbManager usbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
                if (usbManager != null) {
                    for (UsbDevice dev : usbManager.getDeviceList().values()) {
                        if (!isUsbPrinter(dev)) {
                            continue;
                        }
                        JSObject obj = new JSObject();
                        obj.put("conn", "usb");
                        // The USB target is decimal vendorId:productId, e.g. 1155:22304, which
                        // printUsb splits back on ':'.
                        obj.put("target", dev.getVendorId() + ":" + dev.getProductId());
                        String label = dev.getProductName();
                        // Falls back to the numeric ids when the device reports no product name.
                        if (label == null || label.isEmpty()) {
                            label = "USB Printer (" + dev.getVendorId() + ":" + dev.getProductId() + ")";
                        }
                        obj.put("name", label);
                        printers.put(obj);
                    }
                }

                BluetoothAdapter btAdapter = getBluetoothAdapter();
                // Paired devices are read only when the adapter is on and connect permission is
                // held; otherwise Bluetooth printers are simply absent from the list.
                if (btAdapter != null && btAdapter.isEnabled() && hasBtConnectPermission()) {
                    try {
                        Set<BluetoothDevice> bonded = btAdapter.getBondedDevices();
                        if (bonded != null) {
                            for (BluetoothDevice dev : bonded) {
                                BluetoothClass bc = dev.getBluetoothClass();
                                // A missing BluetoothClass maps to -1, which is kept, so devices
                                // that report no class still appear; otherwise only the imaging,
                                // uncategorized and peripheral major classes pass.
                                int major = bc != null ? bc.getMajorDeviceClass() : -1;
                                if (major != BluetoothClass.Device.Major.IMAGING
                                    && major != BluetoothClass.Device.Major.UNCATEGORIZED
                                    && major != BluetoothClass.Device.Major.PERIPHERAL
                                    && major != -1) {
                                    continue;
                                }
                                JSObject obj = new JSObject();
                                obj.put("conn", "bluetooth");
                                obj.put("target", dev.getAddress());
                                // Unnamed devices are labelled with their MAC address.
                                obj.put("name", dev.getName() != null ? dev.getName() : dev.getAddress());
                                printers.put(obj);
                            }
                        }
                    } catch (SecurityException ignored) {}
                }

                if (lanScan) {
                    // Each reachable host becomes the target host:9100, which printLan also
                    // accepts without the port.
                    List<String> lanHosts = scanLan9100(timeoutMs);
                    for (String host : lanHosts) {
                        JSObject obj = new JSObject();
                        obj.put("conn", "lan");
                        obj.put("target", host + ":9100");
                        obj.put("name", "LAN Printer (" + host + ")");
                        printers.put(obj);
                    }
                }

                JSObject res = new JSObject();
                res.put("printers", printers);
                call.resolve(res);
            } catch (Exception e) {
                // Any unexpected failure rejects the whole discovery instead of returning a
                // partial list.
                call.reject("Gagal mendeteksi printer: " + e.getMessage(), e);
            }
        });
    }

    // Validates and decodes on the calling thread, then writes on the pool. USB, LAN and Bluetooth
    // need both target and data. Built-in conns ignore target and accept empty data only with
    // openDrawer set; e.g. conn "sunmi" with data "" and openDrawer true passes an empty byte
    // array to printRaw. brand only changes Bluetooth pacing and connect order.
    @PluginMethod
    public void print(PluginCall call) {
        final String conn = call.getString("conn", "");
        final String target = call.getString("target", "");
        final String b64 = call.getString("data", "");
        final String brand = call.getString("brand", "");
        // Boolean.TRUE.equals keeps a null boxed value from unboxing.
        final boolean openDrawer = Boolean.TRUE.equals(call.getBoolean("openDrawer", false));

        boolean isBuiltIn = "sunmi".equals(conn) || "imin".equals(conn);
        if (!isBuiltIn && (target == null || target.isEmpty() || b64 == null || b64.isEmpty())) {
            call.reject("Target atau data cetak kosong");
            return;
        }

        if (isBuiltIn && (b64 == null || b64.isEmpty()) && !openDrawer) {
            call.reject("Data cetak printer bawaan kosong");
            return;
        }

        // Base64.DEFAULT accepts line breaks in the payload, and malformed input throws here on
        // the calling thread, before any work is queued.
        final byte[] bytes = (b64 != null && !b64.isEmpty()) ? Base64.decode(b64, Base64.DEFAULT) : new byte[0];
        ioPool.execute(() -> {
            try {
                switch (conn) {
                    case "sunmi":
                        SunmiHardwareManager.getInstance().printRaw(bytes, openDrawer);
                        break;
                    case "imin":
                        // The built-in manager receives writeUsbDevice as its writer callback,
                        // reusing this class's USB path.
                        IminHardwareManager.getInstance().printRaw(bytes, openDrawer, this::writeUsbDevice);
                        break;
                    case "usb":
                        printUsb(target, bytes);
                        break;
                    case "lan":
                        printLan(target, bytes);
                        break;
                    case "bluetooth":
                        printBluetooth(target, bytes, brand);
                        break;
                    default:
                        // An unknown conn rejects and returns early, so the resolve below is not
                        // also called.
                        call.reject("Jenis koneksi tidak dikenal: " + conn);
                        return;
                }
                call.resolve();
            } catch (Exception e) {
                call.reject(e.getMessage() != null ? e.getMessage() : e.toString(), e);
            }
        });
    }

    // Drives the drawer through the manager used for conn "sunmi"; the call's options are not
    // read.
    @PluginMethod
    public void openDrawer(PluginCall call) {
        ioPool.execute(() -> {
            try {
                SunmiHardwareManager.getInstance().openDrawer();
                call.resolve();
            } catch (Exception e) {
                call.reject(e.getMessage() != null ? e.getMessage() : e.toString(), e);
            }
        });
    }

    // Resolves with whatever status object the manager builds; a failure rejects with the
    // exception message or, when that is null, its toString.
    @PluginMethod
    public void getSunmiStatus(PluginCall call) {
        ioPool.execute(() -> {
            try {
                call.resolve(SunmiHardwareManager.getInstance().getStatusInfo());
            } catch (Exception e) {
                call.reject(e.getMessage() != null ? e.getMessage() : e.toString(), e);
            }
        });
    }

    // Drawer counterpart for the manager used for conn "imin", which again receives writeUsbDevice
    // as its writer callback.
    @PluginMethod
    public void openIminDrawer(PluginCall call) {
        ioPool.execute(() -> {
            try {
                IminHardwareManager.getInstance().openCashBox(this::writeUsbDevice);
                call.resolve();
            } catch (Exception e) {
                call.reject(e.getMessage() != null ? e.getMessage() : e.toString(), e);
            }
        });
    }

    @PluginMethod
    public void getIminStatus(PluginCall call) {
        ioPool.execute(() -> {
            try {
                call.resolve(IminHardwareManager.getInstance().getStatusInfo());
            } catch (Exception e) {
                call.reject(e.getMessage() != null ? e.getMessage() : e.toString(), e);
            }
        });
    }

    // The USB printer class is checked at device level first, then on each interface, because
    // composite devices declare their class per interface.
    private boolean isUsbPrinter(UsbDevice dev) {
        if (dev.getDeviceClass() == UsbConstants.USB_CLASS_PRINTER) {
            return true;
        }
        for (int i = 0; i < dev.getInterfaceCount(); i++) {
            UsbInterface intf = dev.getInterface(i);
            if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                return true;
            }
        }
        return false;
    }

    // target must be decimal vid:pid as produced by discover; a malformed value throws
    // NumberFormatException or ArrayIndexOutOfBoundsException, which print turns into a rejection.
    // The first attached device with matching ids is used.
    private void printUsb(String target, byte[] bytes) throws Exception {
        String[] parts = target.split(":");
        int vid = Integer.parseInt(parts[0]);
        int pid = Integer.parseInt(parts[1]);

        UsbManager usbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            throw new Exception("USB service tidak tersedia");
        }

        UsbDevice device = null;
        for (UsbDevice d : usbManager.getDeviceList().values()) {
            if (d.getVendorId() == vid && d.getProductId() == pid) {
                device = d;
                break;
            }
        }
        if (device == null) {
            throw new Exception("Printer USB tidak terhubung (" + target + ")");
        }

        writeUsbDevice(usbManager, device, bytes);
    }

    // This overload fetches the UsbManager itself and has the (device, bytes) shape passed to the
    // built-in manager as a callback.
    private void writeUsbDevice(UsbDevice device, byte[] bytes) throws Exception {
        UsbManager usbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            throw new Exception("USB service tidak tersedia");
        }
        writeUsbDevice(usbManager, device, bytes);
    }

    // Gets permission synchronously if needed, then takes the first bulk OUT endpoint across
    // interfaces in order, claims its interface and streams the bytes.
    private void writeUsbDevice(UsbManager usbManager, UsbDevice device, byte[] bytes) throws Exception {
        if (!usbManager.hasPermission(device)) {
            boolean granted = requestUsbPermissionSync(usbManager, device);
            if (!granted) {
                throw new Exception("Izin akses printer USB ditolak");
            }
        }

        UsbInterface targetIntf = null;
        UsbEndpoint outEp = null;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            for (int e = 0; e < intf.getEndpointCount(); e++) {
                UsbEndpoint ep = intf.getEndpoint(e);
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                    && ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                    targetIntf = intf;
                    outEp = ep;
                    break;
                }
            }
            // The inner break leaves only the endpoint loop; this check also stops the interface
            // loop, so the first match wins.
            if (outEp != null) {
                break;
            }
        }
        if (targetIntf == null || outEp == null) {
            throw new Exception("Endpoint cetak USB tidak ditemukan");
        }

        UsbDeviceConnection conn = usbManager.openDevice(device);
        if (conn == null) {
            throw new Exception("Gagal membuka koneksi USB");
        }

        try {
            // force = true detaches any kernel driver holding the interface; without a successful
            // claim, bulk transfers on it cannot be relied on.
            if (!conn.claimInterface(targetIntf, true)) {
                throw new Exception("Gagal mengklaim interface USB");
            }
            int offset = 0;
            while (offset < bytes.length) {
                // Sends at most 4096 bytes per transfer with a 5 s timeout and advances by the
                // count actually written, e.g. 10000 bytes go as 4096, 4096 and 1808 when each
                // transfer completes fully.
                int len = Math.min(4096, bytes.length - offset);
                int written = conn.bulkTransfer(outEp, bytes, offset, len, 5000);
                if (written < 0) {
                    throw new Exception("Gagal mengirim data ke printer USB");
                }
                offset += written;
            }
            conn.releaseInterface(targetIntf);
        } finally {
            // close runs even when claiming or a transfer throws, so this method never leaves the
            // connection open.
            conn.close();
        }
    }

    // Blocks the worker thread until the system permission dialog answers or 15 s pass. A receiver
    // for ACTION_USB_PERMISSION records EXTRA_PERMISSION_GRANTED and releases the latch; on
    // timeout granted stays false. Must not run on the main thread, where the receiver is called,
    // or it waits out the full timeout.
    private boolean requestUsbPermissionSync(UsbManager mgr, UsbDevice device) throws InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        // A one-element array lets the anonymous receiver store a result that the method reads
        // after the latch.
        final boolean[] granted = { false };

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
                    granted[0] = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    latch.countDown();
                }
            }
        };

        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        // Android 13 and newer require an explicit export flag when registering a receiver at
        // runtime.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(receiver, filter);
        }

        try {
            Intent permIntent = new Intent(ACTION_USB_PERMISSION);
            // setPackage makes the intent explicit to this app, which newer Android versions
            // require for a mutable PendingIntent.
            permIntent.setPackage(getContext().getPackageName());
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // FLAG_MUTABLE lets the system add EXTRA_PERMISSION_GRANTED and the device to the
                // intent before it is delivered.
                flags |= PendingIntent.FLAG_MUTABLE;
            }
            PendingIntent pi = PendingIntent.getBroadcast(getContext(), 0, permIntent, flags);
            mgr.requestPermission(device, pi);
            latch.await(15, TimeUnit.SECONDS);
            return granted[0];
        } finally {
            // Unregistering in finally covers success, timeout and interruption alike.
            try {
                getContext().unregisterReceiver(receiver);
            } catch (Exception ignored) {}
        }
    }

    private void printLan(String target, byte[] bytes) throws Exception {
        String[] parts = target.split(":");
        String ip = parts[0];
        int port = parts.length > 1 ? Integer.parseInt(parts[1]) : 9100;

        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(ip, port), 4000);
            socket.setSoTimeout(5000);
            OutputStream out = socket.getOutputStream();
            out.write(bytes);
            out.flush();
        }
    }

    // Secure sockets need an authenticated, encrypted link; insecure ones skip both, which some
    // printers need.
    private BluetoothSocket openRfcommSocket(BluetoothDevice device, boolean insecure) throws Exception {
        if (insecure) {
            return device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
        }
        return device.createRfcommSocketToServiceRecord(SPP_UUID);
    }

    /**
     * Koneksi RFCOMM: prioritas secure ke printer BT generik,
     * insecure untuk XS80 / iWARE. Jika gagal, coba kebalikannya; lalu channel 1 sebagai fallback.
     */
    private BluetoothSocket connectBluetoothSocket(
        BluetoothAdapter adapter,
        BluetoothDevice device,
        String mac,
        boolean preferInsecure
    ) throws Exception {
        // Discovery is cancelled before each attempt because an ongoing scan slows or breaks
        // RFCOMM connects.
        adapter.cancelDiscovery();

        // The first attempt is insecure when the caller asks for it or an earlier insecure connect
        // succeeded for this MAC; otherwise secure. Each successful mode is stored so the next
        // reconnect starts with it.
        boolean firstInsecure = preferInsecure || Boolean.TRUE.equals(btPreferInsecure.get(mac));
        BluetoothSocket first = null;
        try {
            first = openRfcommSocket(device, firstInsecure);
            first.connect();
            btPreferInsecure.put(mac, firstInsecure);
            return first;
        } catch (Exception primaryErr) {
            if (first != null) {
                try {
                    first.close();
                } catch (Exception ignored) {}
            }
            // Short pause after closing the failed socket, before trying the opposite mode.
            Thread.sleep(150);

            boolean secondInsecure = !firstInsecure;
            BluetoothSocket second = null;
            try {
                adapter.cancelDiscovery();
                second = openRfcommSocket(device, secondInsecure);
                second.connect();
                btPreferInsecure.put(mac, secondInsecure);
                return second;
            } catch (Exception e) {
                if (second != null) {
                    try {
                        second.close();
                    } catch (Exception ignored) {}
                }
                BluetoothSocket ch1 = null;
                try {
                    // Last resort: the hidden createRfcommSocket(int), reached by reflection,
                    // opens channel 1 without a service lookup, and success marks the device as
                    // preferring insecure. If it also fails, its socket is closed and the first
                    // error is rethrown, so the message describes the preferred mode's failure.
                    java.lang.reflect.Method mh = device.getClass().getMethod("createRfcommSocket", int.class);
                    ch1 = (BluetoothSocket) mh.invoke(device, 1);
                    adapter.cancelDiscovery();
                    ch1.connect();
                    btPreferInsecure.put(mac, true);
                    return ch1;
                } catch (Exception lastErr) {
                    if (ch1 != null) {
                        try {
                            ch1.close();
                        } catch (Exception ignored) {}
                    }
                    throw primaryErr;
                }
            }
        }
    }

    // Always drops the map entry, even for a null socket, so a failed connect leaves nothing stale
    // cached; callers hold btLock.
    private void closeQuietly(String mac, BluetoothSocket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception ignored) {}
        }
        btSockets.remove(mac);
    }

    // Paces writes so the printer's receive buffer can keep up. Jobs up to 768 bytes go in
    // 256-byte pieces with a flush and 10 ms gap between them, e.g. 700 bytes as 256, 256, 188.
    // Larger jobs flush after every chunk, wait between chunks and pause again after each batch.
    private void writeBluetoothBytes(OutputStream out, byte[] bytes, boolean isXs80) throws Exception {
        if (bytes.length <= 768) {
            int offset = 0;
            int chunk = 256;
            while (offset < bytes.length) {
                int len = Math.min(chunk, bytes.length - offset);
                out.write(bytes, offset, len);
                offset += len;
                if (offset < bytes.length) {
                    out.flush();
                    Thread.sleep(10);
                }
            }
            out.flush();
            return;
        }
        // With isXs80, chunks are 192 bytes, 18 ms apart, plus 45 ms after every 1536 bytes
        // (exactly 8 chunks). Otherwise chunks are 224 bytes, 14 ms apart, and the 35 ms pause
        // fires once 2048 is reached, i.e. after 10 chunks (2240 bytes).
        int chunk = isXs80 ? 192 : 224;
        long chunkDelayMs = isXs80 ? 18 : 14;
        int batchPauseEvery = isXs80 ? 1536 : 2048;
        long batchPauseMs = isXs80 ? 45 : 35;
        int offset = 0;
        int sincePause = 0;
        while (offset < bytes.length) {
            int len = Math.min(chunk, bytes.length - offset);
            out.write(bytes, offset, len);
            out.flush();
            offset += len;
            sincePause += len;
            // No delay after the final chunk; printBluetooth adds its own settling pause.
            if (offset < bytes.length) {
                Thread.sleep(chunkDelayMs);
                if (sincePause >= batchPauseEvery) {
                    sincePause = 0;
                    Thread.sleep(batchPauseMs);
                }
            }
        }
        out.flush();
    }

    // Runs the whole job under btLock. A cached, connected socket is reused first, after waiting
    // until 180 ms have passed since the last job on that MAC, e.g. a job that ended 50 ms ago
    // means a 130 ms sleep. A write failure there drops the socket and falls through to a fresh
    // connect, which is cached before writing so the next job can reuse it.
    private void printBluetooth(String mac, byte[] bytes, String brand) throws Exception {
        if (!hasBtConnectPermission()) {
            throw new Exception("Izin Bluetooth belum diberikan");
        }
        BluetoothAdapter adapter = getBluetoothAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            throw new Exception("Bluetooth tidak aktif");
        }

        synchronized (btLock) {
            BluetoothDevice device = adapter.getRemoteDevice(mac);
            String devName = null;
            try {
                devName = device.getName();
            } catch (SecurityException ignored) {}
            // Slow pacing and an insecure-first connect apply when brand names this model or the
            // upper-cased device name contains one of these markers.
            boolean isXs80 = "iware-xs80bt".equals(brand)
                || (devName != null && (devName.toUpperCase(Locale.ROOT).contains("XS-80")
                    || devName.toUpperCase(Locale.ROOT).contains("XS80")
                    || devName.toUpperCase(Locale.ROOT).contains("IWARE")));

            BluetoothSocket cached = btSockets.get(mac);
            if (cached != null && cached.isConnected()) {
                try {
                    Long lastDone = btLastDoneMs.get(mac);
                    if (lastDone != null) {
                        long since = System.currentTimeMillis() - lastDone;
                        // since must be >= 0, so a clock set backwards cannot cause a sleep longer
                        // than 180 ms.
                        if (since >= 0 && since < 180) {
                            Thread.sleep(180 - since);
                        }
                    }
                    writeBluetoothBytes(cached.getOutputStream(), bytes, isXs80);
                    // A settling pause of 150 ms here, 200 ms after a fresh connect, comes before
                    // the finish time is recorded, and the call does not resolve until it ends.
                    Thread.sleep(150);
                    btLastDoneMs.put(mac, System.currentTimeMillis());
                    return;
                } catch (Exception e) {
                    // A failure on the reused socket is not reported; the job is retried once on a
                    // new connection below.
                    closeQuietly(mac, cached);
                }
            } else if (cached != null) {
                // A cached socket that reports disconnected is closed and forgotten before
                // reconnecting.
                closeQuietly(mac, cached);
            }

            BluetoothSocket socket = null;
            try {
                socket = connectBluetoothSocket(adapter, device, mac, isXs80);
                btSockets.put(mac, socket);
                writeBluetoothBytes(socket.getOutputStream(), bytes, isXs80);
                Thread.sleep(200);
                btLastDoneMs.put(mac, System.currentTimeMillis());
            } catch (Exception err) {
                // On a connect or write failure the socket is closed and uncached, and the error
                // propagates so print rejects the call.
                closeQuietly(mac, socket);
                throw err;
            }
        }
    }

    private List<String> scanLan9100(int timeoutMs) {
        String localIp = getLocalIpv4();
        if (localIp == null) {
            return Collections.emptyList();
        }
        String prefix = localIp.substring(0, localIp.lastIndexOf('.') + 1);
        ExecutorService pool = Executors.newFixedThreadPool(32);
        List<Future<String>> futures = new ArrayList<>();

        for (int i = 1; i <= 254; i++) {
            final String ip = prefix + i;
            if (ip.equals(localIp)) {
                continue;
            }
            futures.add(pool.submit(() -> {
                try (Socket s = new Socket()) {
                    s.connect(new InetSocketAddress(ip, 9100), timeoutMs);
                    return ip;
                } catch (Exception ignored) {
                    return null;
                }
            }));
        }

        List<String> found = new ArrayList<>();
        try {
            for (Future<String> f : futures) {
                try {
                    // Results are read in submit order, so found hosts come back ordered by last
                    // octet. Each get waits up to timeoutMs + 250 ms (600 ms with the default
                    // 350); a timed-out or failed probe is skipped.
                    String ip = f.get(timeoutMs + 250L, TimeUnit.MILLISECONDS);
                    if (ip != null) {
                        found.add(ip);
                    }
                } catch (Exception ignored) {}
            }
        } finally {
            // shutdownNow cancels queued probes and releases the temporary pool whether or not
            // collection finished.
            pool.shutdownNow();
        }
        return found;
    }

    // Resolves before finishing so the web side gets its answer; finishAndRemoveTask runs on the
    // UI thread and also removes the task from recents.
    @PluginMethod
    public void exitApp(PluginCall call) {
        call.resolve();
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> activity.finishAndRemoveTask());
        }
    }

    // Returns the first IPv4 address on an up, non-loopback interface that starts with one of
    // these prefixes. It returns null when none matches or enumeration throws, and null makes
    // scanLan9100 return an empty list.
    private String getLocalIpv4() {
        try {
            Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
            while (nis.hasMoreElements()) {
                NetworkInterface ni = nis.nextElement();
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                Enumeration<InetAddress> addrs = ni.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress addr = addrs.nextElement();
                    if (addr instanceof Inet4Address && !addr.isLoopbackAddress()) {
                        String host = addr.getHostAddress();
                        if (host != null
                            && (host.startsWith("192.168.")
                                || host.startsWith("10.")
                                || host.startsWith("172."))) {
                            return host;
                        }
                    }
                }
            }
        } catch (Exception ignored) {}
        return null;
    }

    // Prefers the BluetoothManager adapter and falls back to the deprecated default adapter only
    // when the service is missing; either can be null on devices without Bluetooth.
    private BluetoothAdapter getBluetoothAdapter() {
        BluetoothManager bm = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        return bm != null ? bm.getAdapter() : BluetoothAdapter.getDefaultAdapter();
    }

    // Android 12 and newer check BLUETOOTH_CONNECT; earlier versions check the legacy BLUETOOTH
    // permission, which is granted at install time.
    private boolean hasBtConnectPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return hasAndroidPermission(Manifest.permission.BLUETOOTH_CONNECT);
        }
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH)
            == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasAndroidPermission(String perm) {
        return ContextCompat.checkSelfPermission(getContext(), perm) == PackageManager.PERMISSION_GRANTED;
    }
}
