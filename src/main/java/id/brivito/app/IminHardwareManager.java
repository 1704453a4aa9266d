/*
 * Singleton that drives a point-of-sale terminal's receipt printer and cash drawer through the
 * PrinterHelper service, with a USB fallback. init stores the application context and starts
 * binding the printer service, and awaitPrinterService blocks on bindLock until the bind callbacks
 * fire or a timeout passes. printRaw and getStatusInfo prefer the bound service before falling
 * back to an internal USB printer found by class or vendor ID, while openCashBox tries every
 * channel in turn. USB writes are never done here: callers pass a UsbWriter that owns the
 * connection. init must run first, because every path that needs appContext returns early or skips
 * that work while it is null.
 */
package id.brivito.app;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.RemoteException;

import com.velraria.manager.sdk.DeviceManager;
import com.velraria.manager.sdk.tiramusu.biz.IminSDKManager;
import com.velraria.manager.server.aidl.IAsyncCallback;
import com.getcapacitor.JSObject;
import com.imin.printer.INeoPrinterCallback;
import com.imin.printer.INeoPrinterService;
import com.imin.printer.InitPrinterCallback;
import com.imin.printer.PrinterHelper;

import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * Deteksi & koordinasi perangkat keras IMIN (Printer IMIN D4, dsb.) lewat SDK IMIN.
 *
 * - Mencetak raw ESC/POS lewat PrinterHelper / INeoPrinterService (jalur utama).
 * - Membuka laci uang lewat PrinterHelper.openDrawer(), fallback ke
 *   IminSDKManager.opencashBox(...) bila service belum siap.
 * - Membaca status printer/laci untuk dashboard kasir.
 */
public final class IminHardwareManager {

    /**
     * Created eagerly at class load, and the private constructor prevents other instances, so
     * every caller shares one binding state and context.
     */
    private static final IminHardwareManager INSTANCE = new IminHardwareManager();

    /** Vendor ID printer thermal internal IMIN/Neostra (USB) yang dikenal. */
    private static final int[] KNOWN_IMIN_PRINTER_VIDS = new int[] {
        0x0519, // 1305
        0x0483, // 1155
        0x0FE6, // 4070
        0x1FC9, // 8137
        0x28E9, // 10473
        0x20D1, // 8401
        0x1A86, // 6790
        0x0416, // 1046
        0x04B8, // 1208
    };

    /**
     * Monitor that guards the binding flags and that awaitPrinterService waits on; both bind
     * callbacks call notifyAll on it to wake waiters.
     */
    private final Object bindLock = new Object();
    /**
     * True while a bind request is in flight. awaitPrinterService waits only while this is true,
     * so clearing it on a failed start ends waits at once.
     */
    private volatile boolean printerBinding = false;
    /**
     * Set by onConnected or by finding the service already present, and read by isIminDevice as
     * evidence of the hardware even after the service drops.
     */
    private volatile boolean printerBound = false;
    /**
     * Volatile so a context stored by init on one thread is seen by print and status calls on
     * others; the application context is stored so no Activity is held.
     */
    private volatile Context appContext = null;

    private IminHardwareManager() {
    }

    public static IminHardwareManager getInstance() {
        return INSTANCE;
    }

    /**
     * A null context is ignored, leaving the manager uninitialised so later calls skip their
     * context-dependent work.
     */
    public void init(Context context) {
        if (context == null) return;
        this.appContext = context.getApplicationContext();
        ensureInitialized();
    }

    /** Bind service printer (idempotent) dan inisialisasi SDK utama (opsional). */
    public void ensureInitialized() {
        if (appContext == null) return;
        // DeviceManager setup errors are swallowed so they never block printer binding;
        // openCashBox later checks isInitialized before using it.
        try { DeviceManager.initialize(appContext); } catch (Throwable ignored) {}
        // Fast path without the lock: a present service also clears printerBinding in case the
        // connect callback was missed.
        if (PrinterHelper.getNeoPrinterService() != null) {
            printerBound = true;
            printerBinding = false;
            return;
        }
        synchronized (bindLock) {
            // Rechecked under the lock so concurrent callers start only one bind request.
            if (printerBinding || PrinterHelper.getNeoPrinterService() != null) return;
            printerBinding = true;
            try {
                boolean started = PrinterHelper.getInstance().initPrinterService(
                    appContext,
                    new InitPrinterCallback() {
                        @Override
                        public void onConnected() {
                            // Takes the same monitor as awaitPrinterService so a waiting thread
                            // sees the new flags when it wakes.
                            synchronized (bindLock) {
                                printerBound = true;
                                printerBinding = false;
                                bindLock.notifyAll();
                            }
                        }

                        @Override
                        public void onDisconnected() {
                            synchronized (bindLock) {
                                printerBound = false;
                                printerBinding = false;
                                bindLock.notifyAll();
                            }
                        }
                    }
                );
                // When initPrinterService reports it did not start, no callback will clear the
                // flag, so it is cleared here to stop waiters spinning until their deadline.
                if (!started) printerBinding = false;
            } catch (Throwable ignored) {
                printerBinding = false;
            }
        }
    }

    /** Menunggu service printer siap, hingga timeoutMs. */
    private boolean awaitPrinterService(long timeoutMs) {
        if (PrinterHelper.getNeoPrinterService() != null) return true;
        ensureInitialized();
        // The timeout is floored at 200 ms, so a request of 0 still waits up to 200 ms for a bind
        // already in flight.
        long deadline = System.currentTimeMillis() + Math.max(200L, timeoutMs);
        synchronized (bindLock) {
            while (PrinterHelper.getNeoPrinterService() == null && printerBinding) {
                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0) break;
                try {
                    // Each wait is capped at 250 ms so the loop rechecks the service even without
                    // a notify; a 1000 ms timeout gives about four slices.
                    bindLock.wait(Math.min(remaining, 250L));
                } catch (InterruptedException e) {
                    // Restores the interrupt flag for the caller and returns whatever the service
                    // state is now.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        // The result depends only on the service being present, not on printerBound.
        return PrinterHelper.getNeoPrinterService() != null;
    }

    /**
     * Heuristic: true when the brand, manufacturer and model text contains either vendor
     * substring, or when the service is present or was once bound.
     */
    public boolean isIminDevice() {
        String deviceText = (Build.BRAND + " " + Build.MANUFACTURER + " " + Build.MODEL)
            .toLowerCase(Locale.ROOT);
        return deviceText.contains("imin") || deviceText.contains("neostra")
            || PrinterHelper.getNeoPrinterService() != null || printerBound;
    }

    /** Cari printer USB internal (kelas printer / VID umum IMIN). */
    public UsbDevice findInternalUsbPrinter() {
        if (appContext == null) return null;
        UsbManager usbManager = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) return null;
        // First pass takes a printer-class device with a bulk OUT endpoint, so a class match wins
        // over a vendor match even if the vendor device is listed earlier.
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (isClassPrinter(device) && hasBulkOut(device)) return device;
        }
        // Second pass matches known vendor IDs, still requiring bulk OUT because the writer needs
        // an output endpoint.
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            int vid = device.getVendorId();
            for (int known : KNOWN_IMIN_PRINTER_VIDS) {
                if (vid == known && hasBulkOut(device)) return device;
            }
        }
        return null;
    }

    private static boolean isClassPrinter(UsbDevice device) {
        // Checks the device-level class and then each interface, since composite devices may
        // declare the printer class only on an interface.
        if (device.getDeviceClass() == UsbConstants.USB_CLASS_PRINTER) return true;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) return true;
        }
        return false;
    }

    private static boolean hasBulkOut(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            for (int e = 0; e < intf.getEndpointCount(); e++) {
                UsbEndpoint ep = intf.getEndpoint(e);
                // Only bulk OUT endpoints count; interrupt or IN endpoints do not make a device
                // writable.
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                        && ep.getDirection() == UsbConstants.USB_DIR_OUT) return true;
            }
        }
        return false;
    }

    /**
     * May block up to 600 ms waiting for the bind, and still returns true without a service when
     * the device strings match.
     */
    public boolean isAvailable() {
        return awaitPrinterService(600) || isIminDevice();
    }

    /**
     * Cetak bytes mentah ESC/POS lewat service IMIN; bila tak tersedia,
     * fallback ke USB internal lewat {@link UsbWriter}. Opsional buka laci setelah cetak.
     */
    public void printRaw(byte[] bytes, boolean openDrawerAfter, UsbWriter usbWriter) throws Exception {
        // Waits up to one second for the bind before deciding between the service and USB paths.
        boolean svcReady = awaitPrinterService(1000);
        // Rechecked because the service can disconnect after the wait returns.
        if (svcReady && PrinterHelper.getNeoPrinterService() != null) {
            if (bytes != null && bytes.length > 0) {
                // Single-count latch released by whichever callback arrives first; later countDown
                // calls have no effect.
                final CountDownLatch latch = new CountDownLatch(1);
                final AtomicReference<String> err = new AtomicReference<>(null);
                PrinterHelper.getInstance().sendRAWData(bytes, new INeoPrinterCallback() {
                    @Override
                    public void onRunResult(boolean isSuccess) throws RemoteException {
                        // Keeps an earlier message rather than replacing it with this generic one.
                        if (!isSuccess && err.get() == null) {
                            err.set("Gagal mengirim data cetak ke Printer IMIN D4.");
                        }
                        latch.countDown();
                    }

                    @Override
                    public void onReturnString(String result) throws RemoteException {
                        // tidak digunakan
                    }

                    @Override
                    public void onRaiseException(int code, String msg) throws RemoteException {
                        // Overwrites any earlier message, so an exception report takes precedence.
                        err.set("Printer IMIN D4 error (" + code + "): " + msg);
                        latch.countDown();
                    }

                    @Override
                    public void onPrintResult(int code, String msg) throws RemoteException {
                        if (code != 0 && err.get() == null) {
                            err.set("Printer IMIN D4 result (" + code + "): " + msg);
                        }
                        latch.countDown();
                    }
                });
                // If no callback arrives within 5 s, the print fails instead of being treated as
                // successful.
                if (!latch.await(5, TimeUnit.SECONDS)) {
                    err.compareAndSet(null, "Printer IMIN D4 tidak merespons.");
                }
                String errMsg = err.get();
                if (errMsg != null) throw new IllegalStateException(errMsg);
            }
            // Runs only when no error was thrown above; empty or null bytes skip printing but
            // still open the drawer.
            if (openDrawerAfter) openCashBox(usbWriter);
            return;
        }

        // Service unavailable, so fall back to writing directly to the internal USB printer.
        UsbDevice printer = findInternalUsbPrinter();
        // Both a USB printer and a writer are required; either missing fails the whole print.
        if (printer == null || usbWriter == null) {
            throw new IllegalStateException(
                "Printer IMIN D4 tidak terdeteksi (iMin Printer Service / USB internal tidak ditemukan)."
            );
        }
        if (bytes != null && bytes.length > 0) {
            usbWriter.write(printer, bytes);
        }
        if (openDrawerAfter) openCashBox(usbWriter);
    }

    public void openCashBox(UsbWriter usbWriter) throws Exception {
        // Records whether any channel counts as success; only the final check reads it.
        boolean opened = false;
        ensureInitialized();
        boolean iminDevice = isIminDevice();

        // Every channel below is attempted in order without stopping at the first success, so the
        // drawer may receive several open commands.
        if (PrinterHelper.getNeoPrinterService() != null) {
            try {
                PrinterHelper.getInstance().openDrawer();
                opened = true;
            } catch (Throwable ignored) {}
        }
        if (appContext != null) {
            try {
                // An SDK call that does not throw counts as success only on a recognised device,
                // so other hardware cannot report an open from it alone.
                IminSDKManager.opencashBox(appContext);
                if (iminDevice) opened = true;
            } catch (Throwable firstErr) {
                try {
                    // The overload without a context is tried only when the context variant
                    // throws.
                    IminSDKManager.opencashBox();
                    if (iminDevice) opened = true;
                } catch (Throwable ignored) {}
            }
        }
        if (appContext != null) {
            try {
                DeviceManager dm = DeviceManager.getDeviceManager(appContext);
                if (dm != null && dm.isInitialized()) {
                    // Builds the command {"peripheralConfig":{"openCashBox":true}} for the device
                    // manager.
                    JSONObject payload = new JSONObject();
                    JSONObject peripheral = new JSONObject();
                    peripheral.put("openCashBox", true);
                    payload.put("peripheralConfig", peripheral);
                    final CountDownLatch latch = new CountDownLatch(1);
                    dm.sendAMCommandAsyn(payload.toString(), new IAsyncCallback.Stub() {
                        @Override
                        public void onResult(String result) throws RemoteException {
                            latch.countDown();
                        }
                    });
                    // Waits up to 1.5 s for the reply, but both the reply content and a timeout
                    // are ignored.
                    latch.await(1500, TimeUnit.MILLISECONDS);
                    if (iminDevice) opened = true;
                }
            } catch (Throwable ignored) {}
        }
        UsbDevice printer = findInternalUsbPrinter();
        if (printer != null && usbWriter != null) {
            // This fixed five-byte sequence is also sent over USB whenever a printer and writer
            // exist, even if earlier channels succeeded; a write failure propagates.
            byte[] pulse = new byte[] { 0x1B, 0x70, 0x00, 0x19, (byte) 0xFA };
            usbWriter.write(printer, pulse);
            opened = true;
        }
        // Throws only when no channel counted as success.
        if (!opened) {
            throw new IllegalStateException(
                "Perangkat IMIN / printer USB internal tidak terdeteksi untuk membuka laci uang."
            );
        }
    }

    /**
     * Does not wait for a bind, so it reports a snapshot that may show no service just after init.
     */
    public JSObject getStatusInfo() {
        ensureInitialized();
        JSObject out = new JSObject();
        boolean svc = PrinterHelper.getNeoPrinterService() != null;
        UsbDevice usbPrinter = findInternalUsbPrinter();
        boolean iminDevice = isIminDevice();
        // True on any evidence: a bound service, matching device strings, or a USB printer.
        out.put("available", svc || iminDevice || usbPrinter != null);
        out.put("serviceBound", svc);
        out.put("usbPrinterFound", usbPrinter != null);
        out.put("usbPrinterTarget",
            usbPrinter == null ? "" : usbPrinter.getVendorId() + ":" + usbPrinter.getProductId());
        out.put("deviceModel", (Build.MANUFACTURER + " " + Build.MODEL).trim());

        // With a service, live status is read, and each read has its own try so one failure does
        // not drop the other fields.
        if (svc) {
            try {
                int status = PrinterHelper.getInstance().getPrinterStatus();
                out.put("printerState", status);
                out.put("printerStateText", describeIminPrinterStatus(status));
            } catch (Throwable t) {
                out.put("printerState", -1);
                out.put("printerStateText", "Service terhubung, status gagal dibaca");
            }
            try {
                out.put("drawerOpen", PrinterHelper.getInstance().getDrawerStatus());
            } catch (Throwable t) {
                out.put("drawerOpen", false);
            }
            try {
                out.put("openDrawerTimes", PrinterHelper.getInstance().getOpenDrawerTimes());
            } catch (Throwable t) {
                out.put("openDrawerTimes", 0);
            }
        } else {
            // Without a service, the state is 0 when a USB printer was found and -1 otherwise, and
            // openDrawerTimes is always 0.
            out.put("printerState", usbPrinter != null ? 0 : -1);
            if (usbPrinter != null) {
                out.put("printerStateText",
                    "Printer USB Internal siap (" + usbPrinter.getVendorId() + ":" + usbPrinter.getProductId() + ")");
            } else if (iminDevice) {
                out.put("printerStateText", "Perangkat IMIN terdeteksi (service cetak belum aktif)");
            } else {
                out.put("printerStateText", "Perangkat IMIN D4 tidak terdeteksi");
            }
            boolean drawer = false;
            if (appContext != null) {
                // Drawer state comes from the SDK only when a context exists; any failure reports
                // it as closed.
                try { drawer = IminSDKManager.isCashBoxOpen(appContext); } catch (Throwable ignored) {}
            }
            out.put("drawerOpen", drawer);
            out.put("openDrawerTimes", 0);
        }
        return out;
    }

    /**
     * Maps known printer codes to text; an unlisted code such as 2 yields "Status kode 2".
     */
    private static String describeIminPrinterStatus(int state) {
        switch (state) {
            case 0: return "Printer IMIN Siap";
            case -1: return "Printer tidak terhubung";
            case 1: return "Printer tidak terhubung / mati";
            case 3: return "Penutup kepala cetak terbuka";
            case 4: return "Kepala cetak terlalu panas";
            case 7: return "Kertas habis";
            case 8: return "Kertas hampir habis";
            default: return "Status kode " + state;
        }
    }

    /** Callback raw-write USB (koneksi USB ditangani pemanggil). */
    public interface UsbWriter {
        /**
         * Must send the bytes to the given device; any exception it throws propagates out of
         * printRaw or openCashBox.
         */
        void write(UsbDevice device, byte[] bytes) throws Exception;
    }
}
