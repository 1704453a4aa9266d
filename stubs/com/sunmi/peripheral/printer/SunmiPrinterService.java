/*
 * Stand-in for the SUNMI printer SDK (no registry serves it): the printer service as this app
 * calls it. A bound service hands it over through its binder's local interface under DESCRIPTOR.
 */
package com.sunmi.peripheral.printer;

import android.graphics.Bitmap;
import android.os.IInterface;
import android.os.RemoteException;

public interface SunmiPrinterService extends IInterface {
    String DESCRIPTOR = "com.sunmi.peripheral.printer.SunmiPrinterService";

    void sendRAWData(byte[] data, InnerResultCallback callback) throws RemoteException;

    void openDrawer(InnerResultCallback callback) throws RemoteException;

    int updatePrinterState() throws RemoteException;

    int getPrinterPaper() throws RemoteException;

    boolean getDrawerStatus() throws RemoteException;

    int getOpenDrawerTimes() throws RemoteException;

    String getPrinterSerialNo() throws RemoteException;

    String getPrinterVersion() throws RemoteException;

    void sendLCDCommand(int flag) throws RemoteException;

    void sendLCDString(String text, InnerLcdCallback callback) throws RemoteException;

    void sendLCDDoubleString(String top, String bottom, InnerLcdCallback callback) throws RemoteException;

    void sendLCDMultiString(String[] lines, int[] align, InnerLcdCallback callback) throws RemoteException;

    void sendLCDBitmap(Bitmap bitmap, InnerLcdCallback callback) throws RemoteException;
}
