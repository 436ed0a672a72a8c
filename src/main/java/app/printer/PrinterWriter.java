/*
 * Writes raw command bytes to the stream of the shared PrinterHolder.printer and holds the two
 * fixed commands that PrintTools sends around its output. Each write is flushed at once.
 */
package app.printer;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 打印指令写出器。
 */
public final class PrinterWriter {

    /** 居中对齐 */
    public static final byte[] alignCenter = new byte[]{0x1b, 0x61, 0x01};

    /** 走纸 */
    public static final byte[] feedPaper = new byte[]{0x1b, 0x4a, 0x40};

    /** 发送实时字节流（不经过排版），用于指令与图片数据 */
    public static void writeBytes(byte[] instruction) {
        if (PrinterHolder.printer != null) {
            boolean writeSuccess = true;
            try {
                OutputStream dataFileOut = PrinterHolder.printer.outputStream;
                // A printer whose port failed to open has a null stream; a message is printed and
                // nothing is written, as for a null instruction. Write failures are only logged.
                if (dataFileOut == null) {
                    System.out.println("输出流为空! 不能打印! ");
                    writeSuccess = false;
                }
                if (writeSuccess && (instruction != null)) {
                    dataFileOut.write(instruction);
                    dataFileOut.flush();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The 50 ms pause always runs, even when nothing was written. An interrupt stays set for
        // the caller.
        try {
            Thread.sleep(50L);//打印完成后延时50毫秒
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }
}
