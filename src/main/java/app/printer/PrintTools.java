/*
 * Sends text and images to the serial printer held in PrinterHolder.printer. initPrinter has to
 * run first, because it performs the Ioctl steps and creates the SerialPrinter. Until then,
 * printText does nothing and printBitmap's writes through PrinterWriter are skipped. printText
 * frames the text with paper feeds sent by PrinterWriter.writeBytes and writes the characters
 * straight to the printer's stream in between. printBitmap turns an image file on external storage
 * into one GS v 0 raster command, then sends centre alignment followed by that command.
 */
package app.printer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.ctrl.gpio.Ioctl;

import app.util.NibbleLookup;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 打印主流程。
 *
 * 关键常量：
 *   - 串口：/dev/ttyS3 @ 115200
 *   - ESC/POS：
 *       居中         1B 61 01
 *       走纸         1B 4A 40
 *       位图         1D 76 30（整图）
 */
public final class PrintTools {

    /**
     * 初始化打印机串口。
     */
    public static void initPrinter() {
        // The Ioctl calls run before the port is opened; the status value is only logged.
        Ioctl.activate(20, 1);
        Log.i("info", "open printer == " + Ioctl.get_status(14));
        Ioctl.convertPrinter();
        // Replaces any earlier printer in the shared holder; the port itself is opened by the
        // SerialPrinter constructor.
        PrinterHolder.printer = new SerialPrinter();
    }

    public static void printText(String str) {
        if (PrinterHolder.printer != null) {
            // One feed goes out before the text and two after it, each through writeBytes with its
            // 50 ms pause. The text itself is flushed and followed by its own 50 ms pause first.
            PrinterWriter.writeBytes(PrinterWriter.feedPaper);
            SerialPrinter printer = PrinterHolder.printer;
            try {
                if (str == null) {
                    str = "";
                }
                // The text is split into one-character strings, and each is classified by the
                // first byte of its default-charset encoding.
                int length = str.length();
                String[] chars = new String[length];
                for (int i = 0; i < str.length(); i++) {
                    chars[i] = str.substring(i, i + 1);
                }
                for (int i = 0; i < length; i++) {
                    byte b = chars[i].getBytes()[0];
                    // A line feed is written as the single byte 10.
                    if (b == 10) {
                        printer.outputStream.write(10);
                    } else if (b == 27) {
                        // ESC @ 原样写出；其他 ESC 指令连同其后两个字符一并写出
                        int next = i + 1;
                        // A non-@ ESC needs two more characters after it, and all three are
                        // written as single bytes; at the end of the text, only those there are.
                        if (next < length && chars[next].getBytes()[0] == 64) {
                            printer.outputStream.write(27);
                            printer.outputStream.write(64);
                            // Jumping to the '@' lets the loop's i++ move past it.
                            i = next;
                        } else {
                            printer.outputStream.write(chars[i].getBytes()[0]);
                            if (next < length) {
                                printer.outputStream.write(chars[next].getBytes()[0]);
                            }
                            // For ESC, 'E', '1', the bytes 1B 45 31 go out and i ends on '1', so
                            // the loop's i++ moves on to the next character.
                            i += 2;
                            if (i < length) {
                                printer.outputStream.write(chars[i].getBytes()[0]);
                            }
                        }
                    } else if (chars[i].charAt(0) == '\n') {
                        printer.outputStream.write(new byte[]{10});
                    } else {
                        // 其余字符以 UTF-16 低字节在前的两字节写出
                        byte[] bs = {chars[i].getBytes("unicode")[3], chars[i].getBytes("unicode")[2]};
                        printer.outputStream.write(bs);
                    }
                }
                printer.outputStream.flush();
                Thread.sleep(50L);
            } catch (IOException | InterruptedException e) {
                // Write or sleep failures are only logged, and the trailing feeds are still sent.
                // An interrupt stays set for the caller.
                e.printStackTrace();
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
            }
            for (int i = 0; i < 2; i++) {
                PrinterWriter.writeBytes(PrinterWriter.feedPaper);
            }
        }
    }

    public static void printBitmap(String fileName) {
        // The name is resolved against the external storage root. A missing file is only logged
        // and nothing is sent, not even the alignment command.
        String strBitPath = Environment.getExternalStorageDirectory() + "/" + fileName;

        byte[] bitBuf = null;
        File bitfile = new File(strBitPath);
        if (!bitfile.exists()) {
            Log.e("PrintTools_58mm", "the file isn't exists");

        } else {
            Bitmap mBitmap = BitmapFactory.decodeFile(strBitPath);
            int w = mBitmap.getWidth();
            int h = mBitmap.getHeight();
            String zer = "";
            ArrayList<String> dataList = new ArrayList();

            // 先获取这张图的每行的点阵数据：0x00表示空白，0x01表示打印点
            int remainder = w % 8;
            // Rows are padded with '0' bits to a whole number of bytes. A width of 100 leaves
            // remainder 4, so 4 zeros are appended and each row holds 104 bits, 13 bytes.
            if (remainder > 0) {
                for (int i = 0; i < (8 - remainder); i++)
                    zer = zer + "0";
            }

            for (int i = 0; i < h; i++) {
                StringBuffer varstr = new StringBuffer();
                for (int j = 0; j < w; j++) {
                    int varpiexl = mBitmap.getPixel(j, i);
                    int redValue = (varpiexl >> 16) & 0xff;
                    int greenValue = (varpiexl >> 8) & 0xff;
                    int blueValue = (varpiexl) & 0xff;
                    // A pixel is blank only when red, green and blue all exceed 0xA0; alpha is not
                    // checked.
                    if (redValue > 0xA0 && greenValue > 0xA0 && blueValue > 0xA0) {
                        varstr.append("0");
                    } else {
                        varstr.append("1");
                    }
                }
                if (remainder > 0)
                    varstr.append(zer);

                dataList.add(varstr.toString());
            }

            // 打印图片数据采用1D76格式，将每行的8位转为16进制，
            // 此处转换的原理是根据4位二进制数可以转换为1位对应的16进制数
            ArrayList<String> dataList_16 = new ArrayList();
            for (String binstr : dataList) {
                String var16str = "";
                StringBuffer var16strBuffer = new StringBuffer();
                // binstr.length/8
                for (int p = 0; p < binstr.length(); p += 8) {
                    // Each 8-bit group is split into two 4-character nibbles, and the index k of
                    // the matching NibbleLookup.binaryNibbles entry becomes hex digit k.
                    String strvar = binstr.substring(p, p + 8);
                    var16str = "";
                    String highNibble = strvar.substring(0, 4);
                    String lowNibble = strvar.substring(4, 8);

                    for (int k = 0; k < 16; k++) {
                        if (highNibble.equals(NibbleLookup.binaryNibbles[k])) {
                            var16str += "0123456789ABCDEF".substring(k, k + 1);
                        }
                    }
                    for (int k = 0; k < 16; k++) {
                        if (lowNibble.equals(NibbleLookup.binaryNibbles[k])) {
                            var16str += "0123456789ABCDEF".substring(k, k + 1);
                        }
                    }
                    var16strBuffer.append(var16str);
                }
                dataList_16.add(var16strBuffer.toString());
            }

            // 至此获取到16进制格式的点阵数据，
            // 采用0x76命令打印图片

            // 将宽度转为16进制（不足2位补0x00)
            int whLen = w / 8;
            if (remainder != 0)
                whLen += 1;

            // Width and height are sent as two-byte little-endian values whose high byte is always
            // 00, so each must fit in two hex digits, at most 255. A width of 13 becomes "0d" +
            // "00".
            String strWidth = Integer.toHexString(whLen);
            // A width over 255 bytes only logs an error; bitBuf stays null and the later write
            // sends no image.
            if (strWidth.length() > 2) {
                String error = "宽度超出 width is too large";
                Log.e("decodeBitmap error", error);
            } else {
                if (strWidth.length() == 1) {
                    strWidth = "0" + strWidth;
                }
                strWidth += "00";

                // 将高度转为16进制（不足4位补0x00）

                String strHeight = Integer.toHexString(h);
                // The height counts pixel rows, so images taller than 255 rows are refused the
                // same way.
                if (strHeight.length() > 2) {
                    String error = "高度超出 height is too large";
                    Log.e("decodeBitmap error", error);
                } else {
                    if (strHeight.length() == 1) {
                        strHeight = "0" + strHeight;
                    }
                    strHeight += "00";

                    ArrayList<String> list = new ArrayList();
                    // 1D 76 30 is GS v 0 and 00 its mode byte, followed by width low/high and
                    // height low/high; the hex rows follow in image order.
                    String rasterString = "1D763000" + strWidth + strHeight;
                    list.add(rasterString);
                    list.addAll(dataList_16);
                    ArrayList<byte[]> bytelist = new ArrayList<>();
                    for (String value : list) {
                        byte[] data = null;
                        // An empty string, such as a row of a zero-width image, is added as null.
                        if (value == null || value.equals("")) {
                            data = null;
                        } else {
                            // Upper-casing is needed because toHexString gives lowercase digits,
                            // which indexOf would not find in the uppercase digit string; "0d00"
                            // becomes bytes 0D 00.
                            value = value.toUpperCase();
                            int l = value.length() / 2;
                            char[] hex = value.toCharArray();
                            data = new byte[l];
                            for (int i = 0; i < l; i++) {
                                int pos = i * 2;
                                data[i] = (byte) ("0123456789ABCDEF".indexOf(hex[pos]) << 4 |
                                        "0123456789ABCDEF".indexOf(hex[pos + 1]));
                            }
                        }
                        bytelist.add(data);
                    }
                    // NibbleLookup.toCommandBytes builds the final buffer from the header and row
                    // arrays, passed in order.
                    bitBuf = NibbleLookup.toCommandBytes(bytelist);
                }
            }

            // 待打印的bit转为BitMap完成，开始打印,直接发送打印命令即可
            PrinterWriter.writeBytes(PrinterWriter.alignCenter);
            PrinterWriter.writeBytes(bitBuf);
        }
    }

}
