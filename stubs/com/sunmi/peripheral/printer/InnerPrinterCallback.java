/*
 * Stand-in for the SUNMI printer SDK (no registry serves it): told when the printer service
 * connects or goes away.
 */
package com.sunmi.peripheral.printer;

public abstract class InnerPrinterCallback {
    protected abstract void onConnected(SunmiPrinterService service);

    protected abstract void onDisconnected();
}
