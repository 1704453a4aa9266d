/*
 * Stand-in for the SUNMI printer SDK (no registry serves it): the answer of a customer display write.
 */
package com.sunmi.peripheral.printer;

import android.os.RemoteException;

public abstract class InnerLcdCallback {
    public abstract void onRunResult(boolean show) throws RemoteException;
}
