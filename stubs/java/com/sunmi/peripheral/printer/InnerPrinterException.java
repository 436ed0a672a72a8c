package com.sunmi.peripheral.printer;

/**
 * Stand-in for the Sunmi printer library (not served here): failure to reach the printer service.
 */
public class InnerPrinterException extends Exception {
    public InnerPrinterException(String message) {
        super(message);
    }
}
