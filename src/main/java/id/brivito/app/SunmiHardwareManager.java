/*
 * Wraps the SUNMI embedded printer service to print raw bytes, open the cash drawer, read device
 * status and write text or images to the customer display LCD. init stores the application context
 * and ensureBound starts an asynchronous bind; the connection callback publishes printerService
 * under bindLock and wakes any thread blocked in awaitService. Each public operation first gets
 * the service through awaitService and throws IllegalStateException when it is still null. It then
 * turns the service's asynchronous callbacks into a blocking call with a CountDownLatch and an
 * AtomicReference that holds the error. The LCD methods share lcdInitialized so that the init
 * command goes out once per connection, and every connect or disconnect clears it.
 */
package id.brivito.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.RemoteException;

import com.getcapacitor.JSObject;
import com.sunmi.peripheral.printer.InnerLcdCallback;
import com.sunmi.peripheral.printer.InnerPrinterCallback;
import com.sunmi.peripheral.printer.InnerPrinterException;
import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.InnerResultCallback;
import com.sunmi.peripheral.printer.SunmiPrinterService;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Process-wide singleton that binds once to the SUNMI embedded printer service,
 * which also drives the built-in cash drawer and the customer display LCD.
 */
public final class SunmiHardwareManager {

    /**
     * Created eagerly when the class loads, so getInstance needs no locking and every caller
     * shares one binding.
     */
    private static final SunmiHardwareManager INSTANCE = new SunmiHardwareManager();

    /**
     * Guards the bind state changes and is also the monitor that awaitService waits on and the
     * connection callback notifies.
     */
    private final Object bindLock = new Object();
    /**
     * Volatile so the fast paths in awaitService and ensureBound can read it without taking
     * bindLock.
     */
    private volatile SunmiPrinterService printerService;
    /**
     * True only from an accepted bind request until onConnected or onDisconnected fires.
     * awaitService waits only while this is set, so a refused or failed bind must clear it.
     */
    private volatile boolean binding = false;
    private volatile boolean lcdInitialized = false;

    /**
     * Holds the application context rather than the caller's, because this singleton lives for the
     * whole process.
     */
    private volatile Context appContext;

    private SunmiHardwareManager() {}

    public static SunmiHardwareManager getInstance() {
        return INSTANCE;
    }

    /**
     * Stores the application context and starts binding to the printer service.
     * Safe to call repeatedly; binding is skipped if already bound or binding.
     */
    public void init(Context context) {
        if (context == null) return;
        this.appContext = context.getApplicationContext();
        ensureBound();
    }

    public void ensureBound() {
        // Cheap check without the lock, repeated under bindLock because another thread may have
        // started binding in between.
        if (printerService != null || binding || appContext == null) return;
        synchronized (bindLock) {
            if (printerService != null || binding || appContext == null) return;
            // Set before bindService so that a concurrent caller does not issue a second bind
            // while this one is pending.
            binding = true;
            try {
                boolean accepted = InnerPrinterManager.getInstance().bindService(appContext, innerPrinterCallback);
                if (!accepted) {
                    // A refused or throwing bind resets the flag so that a later ensureBound call
                    // can try again.
                    binding = false;
                }
            } catch (InnerPrinterException ignored) {
                binding = false;
            } catch (RuntimeException ignored) {
                binding = false;
            }
        }
    }

    private final InnerPrinterCallback innerPrinterCallback = new InnerPrinterCallback() {
        @Override
        protected void onConnected(SunmiPrinterService service) {
            synchronized (bindLock) {
                printerService = service;
                binding = false;
                // A new connection may be a fresh service instance, so the LCD init command has to
                // be sent again.
                lcdInitialized = false;
                // Wakes every thread looping in awaitService so it sees the new service at once
                // instead of waiting out its slice.
                bindLock.notifyAll();
            }
        }

        @Override
        protected void onDisconnected() {
            synchronized (bindLock) {
                // Clearing the service lets the next ensureBound call start a new bind.
                printerService = null;
                binding = false;
                lcdInitialized = false;
                bindLock.notifyAll();
            }
        }
    };

    /** Waits briefly for the printer service connection to be established. */
    public SunmiPrinterService awaitService(long timeoutMs) {
        SunmiPrinterService cached = printerService;
        if (cached != null) return cached;

        // If the context is missing or the bind is refused, binding stays false and the loop below
        // returns null straight away.
        ensureBound();

        // The timeout is raised to at least 200 ms; for example, timeoutMs 0 still gives a 200 ms
        // deadline.
        long deadline = System.currentTimeMillis() + Math.max(200, timeoutMs);
        synchronized (bindLock) {
            while (printerService == null && binding) {
                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0) break;
                try {
                    // Waits in slices of at most 300 ms and rechecks the deadline each time, which
                    // also absorbs spurious wakeups; a 2500 ms timeout takes at most about nine
                    // slices.
                    bindLock.wait(Math.min(remaining, 300));
                } catch (InterruptedException e) {
                    // Restores the interrupt flag for the caller and returns whatever service is
                    // currently set, which may be null.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            return printerService;
        }
    }

    public boolean isAvailable() {
        // Unlike isServiceBound, this can start a bind and block for up to 1200 ms.
        return awaitService(1200) != null;
    }

    public boolean isServiceBound() {
        return printerService != null;
    }

    // ---------------------------------------------------------------------
    // Printing
    // ---------------------------------------------------------------------

    /**
     * Sends raw bytes directly to the SUNMI embedded printer (skipped when empty)
     * and waits for the async native result. If {@code openDrawerAfter} is true,
     * the drawer is opened after the print job completes.
     */
    public void printRaw(byte[] bytes, boolean openDrawerAfter) throws Exception {
        SunmiPrinterService service = awaitService(2500);
        if (service == null) {
            throw new IllegalStateException("Driver printer SUNMI tidak terdeteksi / layanan belum terhubung.");
        }

        // Null or empty bytes skip printing, but the drawer can still be opened below.
        if (bytes != null && bytes.length > 0) {
            final CountDownLatch latch = new CountDownLatch(1);
            final AtomicReference<String> errorRef = new AtomicReference<String>(null);

            service.sendRAWData(bytes, new InnerResultCallback() {
                @Override
                public void onRunResult(boolean isSuccess) throws RemoteException {
                    // A failed run result is recorded only when no earlier callback has already
                    // stored an error.
                    if (!isSuccess && errorRef.get() == null) {
                        errorRef.set("Gagal mengirim data cetak ke printer SUNMI.");
                    }
                    latch.countDown();
                }

                @Override
                public void onReturnString(String result) throws RemoteException {}

                @Override
                public void onRaiseException(int code, String msg) throws RemoteException {
                    // An exception from the service overwrites any error recorded before it.
                    errorRef.set("Printer SUNMI error (" + code + "): " + msg);
                    latch.countDown();
                }

                @Override
                public void onPrintResult(int code, String msg) throws RemoteException {
                    if (code != 0 && errorRef.get() == null) {
                        errorRef.set("Printer SUNMI result (" + code + "): " + msg);
                    }
                    latch.countDown();
                }
            });

            // The first callback releases the latch. A recorded error makes the call fail, and so
            // does no callback within 5 s.
            if (!latch.await(5, TimeUnit.SECONDS)) {
                errorRef.compareAndSet(null, "Printer SUNMI tidak merespons.");
            }
            String err = errorRef.get();
            if (err != null) {
                throw new IllegalStateException(err);
            }
        }

        // Reached only when printing reported no error, because any error has already thrown
        // above.
        if (openDrawerAfter) {
            openDrawer();
        }
    }

    /** Opens the built-in SUNMI cash drawer over the printer service. */
    public void openDrawer() throws Exception {
        SunmiPrinterService service = awaitService(2500);
        if (service == null) {
            throw new IllegalStateException("Layanan cash drawer SUNMI belum terhubung.");
        }

        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<String> errorRef = new AtomicReference<String>(null);
        service.openDrawer(new InnerResultCallback() {
            @Override
            public void onRunResult(boolean isSuccess) throws RemoteException {
                if (!isSuccess && errorRef.get() == null) {
                    errorRef.set("Cash drawer SUNMI gagal dibuka.");
                }
                latch.countDown();
            }

            @Override
            public void onReturnString(String result) throws RemoteException {}

            @Override
            public void onRaiseException(int code, String msg) throws RemoteException {
                errorRef.set("Cash drawer SUNMI error (" + code + "): " + msg);
                latch.countDown();
            }

            @Override
            public void onPrintResult(int code, String msg) throws RemoteException {
                // For the drawer, the print-result callback only releases the latch and does not
                // inspect its code.
                latch.countDown();
            }
        });

        latch.await(3, TimeUnit.SECONDS);
        String err = errorRef.get();
        if (err != null) {
            throw new IllegalStateException(err);
        }
    }

    /** Builds a JSObject describing the printer, paper and drawer status. */
    public JSObject getStatusInfo() {
        JSObject result = new JSObject();

        SunmiPrinterService service = awaitService(1200);
        result.put("available", service != null);
        // Both flags come from the same check, so they always match in this result.
        result.put("bound", service != null);
        result.put("deviceModel", Build.MODEL != null ? Build.MODEL : "");

        if (service == null) {
            // Defaults used without a service: state -1, 80 mm paper and a closed drawer.
            result.put("printerState", -1);
            result.put("printerStateText", "Layanan printer SUNMI belum terhubung");
            result.put("paperWidthMm", 80);
            result.put("drawerOpen", false);
            result.put("openDrawerTimes", 0);
            return result;
        }

        try {
            // Each query has its own try block, so one failing read falls back to its default
            // without losing the others.
            int state = service.updatePrinterState();
            result.put("printerState", state);
            result.put("printerStateText", describePrinterState(state));
        } catch (Exception e) {
            result.put("printerState", -1);
            result.put("printerStateText", "Gagal membaca status: " + e.getMessage());
        }

        try {
            int paper = service.getPrinterPaper();
            // A paper value of 1 maps to 58 mm, and every other value maps to 80 mm.
            result.put("paperWidthMm", paper == 1 ? 58 : 80);
        } catch (Exception e) {
            result.put("paperWidthMm", 80);
        }

        try {
            result.put("drawerOpen", service.getDrawerStatus());
        } catch (Exception e) {
            result.put("drawerOpen", false);
        }

        try {
            result.put("openDrawerTimes", service.getOpenDrawerTimes());
        } catch (Exception e) {
            result.put("openDrawerTimes", 0);
        }

        try {
            // serialNo and firmwareVersion are left out of the result entirely when reading them
            // fails.
            result.put("serialNo", service.getPrinterSerialNo());
        } catch (Exception ignored) {}

        try {
            result.put("firmwareVersion", service.getPrinterVersion());
        } catch (Exception ignored) {}

        return result;
    }

    // ---------------------------------------------------------------------
    // Customer display LCD
    // ---------------------------------------------------------------------

    /**
     * Sends the LCD init command (flag 1) once before the first text/image send
     * after each (re)connection.
     */
    private void ensureLcdInitialized(SunmiPrinterService service) throws RemoteException {
        // The flag is set only after the command returns, so if sendLCDCommand throws, the next
        // call retries the init.
        if (!lcdInitialized) {
            service.sendLCDCommand(1);
            lcdInitialized = true;
        }
    }

    /** Sends a raw LCD command flag; flag 1 is the init command. */
    public void sendLcdCommand(int flag) throws Exception {
        SunmiPrinterService service = awaitService(2000);
        if (service == null) {
            throw new IllegalStateException("Layanan customer display SUNMI LCD belum terhubung.");
        }

        // Flag 1 is the init itself, so sending it marks the display as initialized instead of
        // sending init twice; the mark is set only once the command returns.
        if (flag != 1) {
            ensureLcdInitialized(service);
        }
        service.sendLCDCommand(flag);
        if (flag == 1) lcdInitialized = true;
    }

    /**
     * Writes text to the customer display: {@code multiLines} when given,
     * otherwise {@code top} and {@code bottom}. When {@code bottom} is
     * null/empty only a single line is shown.
     */
    public void sendLcdText(String top, String bottom, String[] multiLines, int[] align) throws Exception {
        SunmiPrinterService service = awaitService(2000);
        if (service == null) {
            throw new IllegalStateException("Layanan customer display SUNMI LCD belum terhubung.");
        }

        ensureLcdInitialized(service);
        // Command 2 is sent before every text write, after the init check.
        service.sendLCDCommand(2);

        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<String> errorRef = new AtomicReference<String>(null);
        // One callback serves whichever send branch runs below and releases the shared latch.
        InnerLcdCallback cb = new InnerLcdCallback() {
            @Override
            public void onRunResult(boolean show) throws RemoteException {
                if (!show && errorRef.get() == null) {
                    errorRef.set("LCD SUNMI tidak merespons.");
                }
                latch.countDown();
            }
        };

        if (multiLines != null && multiLines.length > 0) {
            int[] usedAlign = align;
            try {
                // A missing or mismatched align array is replaced with 1 for every line; for
                // example, three lines with a two-entry array give {1, 1, 1}.
                if (usedAlign == null || usedAlign.length != multiLines.length) {
                    usedAlign = new int[multiLines.length];
                    for (int i = 0; i < usedAlign.length; i++) usedAlign[i] = 1;
                }
                service.sendLCDMultiString(multiLines, usedAlign, cb);
            } catch (Exception e) {
                // Fall back to the double-line call using the first two entries.
                String t = (multiLines[0] != null) ? multiLines[0] : "";
                // With only one line, the bottom row is sent as an empty string.
                String b = (multiLines.length > 1 && multiLines[1] != null) ? multiLines[1] : "";
                service.sendLCDDoubleString(t, b, cb);
            }
        } else if (bottom != null && !bottom.isEmpty()) {
            // A non-empty bottom selects the two-line call, and a null top becomes "".
            service.sendLCDDoubleString((top != null) ? top : "", bottom, cb);
        } else {
            service.sendLCDString((top != null) ? top : "", cb);
        }

        // Bounds the call to about 2 s. A display that answers with a failure makes the call fail;
        // one that does not answer in time does not.
        latch.await(2, TimeUnit.SECONDS);
        String err = errorRef.get();
        if (err != null) {
            throw new IllegalStateException(err);
        }
    }

    /** Draws a bitmap to the customer display, scaled down to 128x40 when larger. */
    public void sendLcdBitmap(byte[] imageBytes) throws Exception {
        // Rejected before waiting on the service, so bad input fails without blocking.
        if (imageBytes == null || imageBytes.length == 0) {
            throw new IllegalArgumentException("Data bitmap LCD kosong.");
        }

        SunmiPrinterService service = awaitService(2000);
        if (service == null) {
            throw new IllegalStateException("Layanan customer display SUNMI LCD belum terhubung.");
        }

        Bitmap source = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        if (source == null) {
            throw new IllegalArgumentException("Gagal decode bitmap untuk LCD SUNMI.");
        }

        // LCD frame size; larger images are scaled to exactly this size.
        final int targetW = 128;
        final int targetH = 40;
        Bitmap frame = source;
        // Scaling happens when either side is larger and ignores aspect ratio: 256x40 becomes
        // 128x40, and 100x80 also becomes 128x40. An image of 128x40 or smaller is sent unchanged.
        if (source.getWidth() > targetW || source.getHeight() > targetH) {
            // filter=false picks nearest-neighbour sampling rather than bilinear smoothing.
            frame = Bitmap.createScaledBitmap(source, targetW, targetH, false);
        }

        ensureLcdInitialized(service);
        service.sendLCDCommand(2);

        final CountDownLatch latch = new CountDownLatch(1);
        service.sendLCDBitmap(frame, new InnerLcdCallback() {
            @Override
            public void onRunResult(boolean show) throws RemoteException {
                latch.countDown();
            }
        });
        latch.await(2, TimeUnit.SECONDS);

        // Recycling happens only after the latch wait. The scaled copy is freed only when it
        // differs from the source, and the source is always freed.
        if (frame != source) {
            frame.recycle();
        }
        source.recycle();
    }

    /**
     * Turns known printer state codes into display text; any other code is returned as "Status
     * kode" followed by the number.
     */
    private static String describePrinterState(int state) {
        switch (state) {
            case 1: return "Printer Siap";
            case 2: return "Menyiapkan printer";
            case 3: return "Komunikasi printer abnormal";
            case 4: return "Kertas habis";
            case 5: return "Printer terlalu panas";
            case 6: return "Penutup kertas terbuka";
            case 7: return "Pemotong kertas bermasalah";
            case 8: return "Pemotong kertas normal kembali";
            case 505: return "Printer tidak terdeteksi";
            case 507: return "Gagal update firmware printer";
            default: return "Status kode " + state;
        }
    }
}
