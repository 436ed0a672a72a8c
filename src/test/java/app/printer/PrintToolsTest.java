package app.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintToolsTest {

    private static final byte[] FEED = {0x1b, 0x4a, 0x40};

    @Rule
    public TemporaryFolder board = new TemporaryFolder();
    private File port;

    /** The printer's serial port /dev/ttyS3 is a plain file under the board's folder. */
    @Before
    public void setUp() throws IOException {
        System.setProperty("serialport.root", board.getRoot().getPath());
        port = new File(board.getRoot(), "dev/ttyS3");
        port.getParentFile().mkdirs();
        port.createNewFile();
    }

    @After
    public void tearDown() {
        System.clearProperty("serialport.root");
        PrinterHolder.printer = null;
    }

    private byte[] printed() throws IOException {
        return Files.readAllBytes(port.toPath());
    }

    private static byte[] join(byte[]... parts) {
        return app.util.NibbleLookup.toCommandBytes(java.util.Arrays.asList(parts));
    }

    @Test
    public void initPrinterOpensTheSerialPort() {
        PrintTools.initPrinter();
        assertNotNull(PrinterHolder.printer.outputStream);

        port.delete();
        PrintTools.initPrinter();
        assertNull(PrinterHolder.printer.outputStream);
    }

    @Test
    public void printTextSendsEscapesRawAndCharactersAsUtf16le() throws IOException {
        PrintTools.initPrinter();
        PrintTools.printText("\u001b@\u001ba\u0001Oç\n");
        assertArrayEquals(join(FEED, new byte[]{0x1b, 0x40, 0x1b, 0x61, 0x01, 0x4f, 0, (byte) 0xe7, 0, 0x0a},
                FEED, FEED), printed());
    }

    @Test
    public void escapeCutShortByTheEndOfTheTextStillGetsItsFeeds() throws IOException {
        PrintTools.initPrinter();
        PrintTools.printText("A\u001b!");
        PrintTools.printText("\u001b");
        assertArrayEquals(join(FEED, new byte[]{0x41, 0, 0x1b, 0x21}, FEED, FEED,
                FEED, new byte[]{0x1b}, FEED, FEED), printed());
    }

    @Test
    public void printBitmapSendsARasterOfItsDarkPixels() throws IOException {
        Bitmap logo = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.WHITE);
        for (int x = 0; x < 4; x++) {
            logo.setPixel(x, 0, Color.BLACK);
            logo.setPixel(x, 1, Color.BLACK);
        }
        save(logo, "logo.png");
        PrintTools.initPrinter();
        PrintTools.printBitmap("logo.png");
        assertArrayEquals(new byte[]{0x1b, 0x61, 0x01, 0x1d, 0x76, 0x30, 0, 2, 0, 2, 0,
                (byte) 0xf0, 0, (byte) 0xf0, 0}, printed());
    }

    @Test
    public void bitmapTooWideOrMissingSendsNoRaster() throws IOException {
        save(Bitmap.createBitmap(2048, 1, Bitmap.Config.ARGB_8888), "wide.png");
        PrintTools.initPrinter();
        PrintTools.printBitmap("missing.png");
        assertEquals(0, printed().length);
        PrintTools.printBitmap("wide.png");
        assertArrayEquals(new byte[]{0x1b, 0x61, 0x01}, printed());
    }

    private static void save(Bitmap bitmap, String name) throws IOException {
        File dir = Environment.getExternalStorageDirectory();
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
