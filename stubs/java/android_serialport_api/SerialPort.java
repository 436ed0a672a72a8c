package android_serialport_api;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for android_serialport_api.SerialPort, the JNI opener of the board's serial ports (open
 * of the tty and termios for the baud rate). There is no tty here: the device path is opened as a
 * plain file under the folder named by the system property "serialport.root" (none: the path as
 * given), and the baud rate is not applied.
 */
public class SerialPort {

    private final FileOutputStream mFileOutputStream;

    public SerialPort(File device, int baudrate) throws SecurityException, IOException {
        File file = new File(System.getProperty("serialport.root", "") + device.getPath());
        if (!file.exists()) {
            throw new IOException("No such serial port: " + file);
        }
        if (!file.canWrite()) {
            throw new SecurityException("No access to serial port " + file);
        }
        mFileOutputStream = new FileOutputStream(file, true);
    }

    /** The port's output stream. */
    public FileOutputStream getOutputStream() {
        return mFileOutputStream;
    }
}
