/*
 * Stand-in for the iMin printer SDK (no registry serves it): the printer service that
 * PrinterHelper drives. A bound service hands it over through its binder's local interface
 * under DESCRIPTOR.
 */
package com.imin.printer;

import android.os.IInterface;
import android.os.RemoteException;

public interface INeoPrinterService extends IInterface {
    String DESCRIPTOR = "com.imin.printer.INeoPrinterService";

    void sendRAWData(byte[] data, INeoPrinterCallback callback) throws RemoteException;

    void openDrawer() throws RemoteException;

    int getPrinterStatus() throws RemoteException;

    boolean getDrawerStatus() throws RemoteException;

    int getOpenDrawerTimes() throws RemoteException;
}
