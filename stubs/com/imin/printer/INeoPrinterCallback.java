/*
 * Stand-in for the iMin printer SDK (no registry serves it): the answer of a print job.
 */
package com.imin.printer;

import android.os.RemoteException;

public interface INeoPrinterCallback {
    void onRunResult(boolean isSuccess) throws RemoteException;

    void onReturnString(String result) throws RemoteException;

    void onRaiseException(int code, String msg) throws RemoteException;

    void onPrintResult(int code, String msg) throws RemoteException;
}
