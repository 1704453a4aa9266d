/*
 * Stand-in for the SUNMI printer SDK (no registry serves it): a bind request that cannot be made.
 */
package com.sunmi.peripheral.printer;

public class InnerPrinterException extends Exception {
    public InnerPrinterException(String message) {
        super(message);
    }
}
