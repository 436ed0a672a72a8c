/*
 * The constructor opens the port through getSerialPort and keeps its output stream. getSerialPort
 * creates the SerialPort only on its first call and returns the same object after that.
 */
package app.printer;

import android_serialport_api.SerialPort;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidParameterException;

/**
 * 串口打印机实例，
 * 通过 PrinterHolder.printer.outputStream 写出 ESC/POS 指令字节。
 *
 * 串口参数：/dev/ttyS3 @ 115200 波特。
 */
public final class SerialPrinter {
    public SerialPort serialPort;
    public FileOutputStream outputStream;

    public final SerialPort getSerialPort() throws IOException {
        if (serialPort == null) {
            serialPort = new SerialPort(new File("/dev/ttyS3"), 115200);
        }
        return serialPort;
    }

    public SerialPrinter() {
        try {
            serialPort = getSerialPort();
            outputStream = serialPort.getOutputStream();
        } catch (SecurityException | IOException | InvalidParameterException e) {
            e.printStackTrace();
        }
    }

}
