/*
 * Stand-in for the iMin printer SDK (no registry serves it). initPrinterService binds the
 * built-in printer service by ACTION and keeps it while it is connected; on a device without one
 * nothing connects and getNeoPrinterService stays null. A test or run provides the hardware by
 * binding a fake service whose binder carries an INeoPrinterService as its local interface. The
 * other methods forward to the bound service.
 */
package com.imin.printer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public class PrinterHelper {
    public static final String PACKAGE = "com.imin.printer";
    public static final String ACTION = PACKAGE + ".BIND_PRINTER_SERVICE";

    private static final PrinterHelper INSTANCE = new PrinterHelper();
    private static volatile INeoPrinterService service;

    public static PrinterHelper getInstance() {
        return INSTANCE;
    }

    public static INeoPrinterService getNeoPrinterService() {
        return service;
    }

    public boolean initPrinterService(Context context, InitPrinterCallback callback) {
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                IInterface local = binder != null ? binder.queryLocalInterface(INeoPrinterService.DESCRIPTOR) : null;
                service = local instanceof INeoPrinterService ? (INeoPrinterService) local : null;
                if (service != null) {
                    callback.onConnected();
                } else {
                    callback.onDisconnected();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
                callback.onDisconnected();
            }
        };
        return context.bindService(new Intent(ACTION).setPackage(PACKAGE), connection, Context.BIND_AUTO_CREATE);
    }

    private INeoPrinterService requireService() {
        INeoPrinterService s = service;
        if (s == null) {
            throw new IllegalStateException("iMin printer service is not bound");
        }
        return s;
    }

    public void sendRAWData(byte[] data, INeoPrinterCallback callback) throws RemoteException {
        requireService().sendRAWData(data, callback);
    }

    public void openDrawer() throws RemoteException {
        requireService().openDrawer();
    }

    public int getPrinterStatus() throws RemoteException {
        return requireService().getPrinterStatus();
    }

    public boolean getDrawerStatus() throws RemoteException {
        return requireService().getDrawerStatus();
    }

    public int getOpenDrawerTimes() throws RemoteException {
        return requireService().getOpenDrawerTimes();
    }
}
