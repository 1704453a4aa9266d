/*
 * Stand-in for the SUNMI printer SDK (no registry serves it). bindService binds the built-in
 * printer service by ACTION; on a device without one nothing connects and the callback hears
 * onDisconnected. A test or run provides the hardware by binding a fake service whose binder
 * carries a SunmiPrinterService as its local interface.
 */
package com.sunmi.peripheral.printer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;

public class InnerPrinterManager {
    public static final String PACKAGE = "com.sunmi.peripheral.printer";
    public static final String ACTION = PACKAGE + ".BIND_PRINTER_SERVICE";

    private static final InnerPrinterManager INSTANCE = new InnerPrinterManager();

    public static InnerPrinterManager getInstance() {
        return INSTANCE;
    }

    public boolean bindService(Context context, InnerPrinterCallback callback) throws InnerPrinterException {
        if (context == null || callback == null) {
            throw new InnerPrinterException("context and callback are required");
        }
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                IInterface local = binder != null ? binder.queryLocalInterface(SunmiPrinterService.DESCRIPTOR) : null;
                if (local instanceof SunmiPrinterService) {
                    callback.onConnected((SunmiPrinterService) local);
                } else {
                    callback.onDisconnected();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                callback.onDisconnected();
            }
        };
        return context.bindService(new Intent(ACTION).setPackage(PACKAGE), connection, Context.BIND_AUTO_CREATE);
    }
}
