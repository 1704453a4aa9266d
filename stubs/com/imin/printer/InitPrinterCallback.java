/*
 * Stand-in for the iMin printer SDK (no registry serves it): told when the printer service
 * connects or goes away.
 */
package com.imin.printer;

public interface InitPrinterCallback {
    void onConnected();

    void onDisconnected();
}
