/*
 * Checks under Robolectric that the IPRNTR handed out by AlvoniaPos700Service reports the wpos
 * service's paper state and sends tPRNTR.DrawString output there. Each test gets a fresh service
 * from setUp, and the lines that reach the wpos side are read back from its printed list.
 */
package br.com.garvelor.smartpos.util.alvonia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import br.com.alvonia.gedi.enums.GEDI_PRNTR_e_Status;
import br.com.alvonia.gedi.enums.GEDI_e_Ret;
import br.com.alvonia.gedi.exceptions.GediException;
import br.com.alvonia.gedi.interfaces.IPRNTR;
import gedi.WposServiceStandIn;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AlvoniaPos700ServiceTest {
    private WposServiceStandIn wpos;
    private IPRNTR printer;

    /**
     * As the app does on a GPOS700: the service is built on start, its printer fetched when
     * printing, which may come as soon as the wpos service is bound.
     */
    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        wpos = WposServiceStandIn.install(app);
        AlvoniaPos700Service service = new AlvoniaPos700Service(app);
        // Runs the main looper's pending tasks so the binding that the constructor starts
        // completes before getPrinter is called.
        shadowOf(Looper.getMainLooper()).idle();
        printer = service.getPrinter();
    }

    @Test
    public void printsStyledLinesOfAReceipt() throws GediException {
        assertEquals("OK", String.valueOf(printer.Status()));
        tPRNTR.DrawString(RuntimeEnvironment.getApplication(), printer, "CENTER", 10, 10, "NORMAL", true, false, false, 18, "WinCashBr\n");
        tPRNTR.DrawString(RuntimeEnvironment.getApplication(), printer, "LEFT", 10, 10, "NORMAL", false, true, true, 14, "Premio: Lavagem\n");

        // Each printed line is tagged with the alignment's initial, the size and the flags: the
        // first call's true,false,false gives B, the second's false,true,true gives IU.
        assertEquals(Arrays.asList("[C18B] WinCashBr\n", "[L14IU] Premio: Lavagem\n"), wpos.printed);
    }

    @Test
    public void withoutPaperTheStatusIsNotOkAndPrintingFailsWithAGediException() {
        wpos.paper = false;
        try {
            assertSame(GEDI_PRNTR_e_Status.OUT_OF_PAPER, printer.Status());
            tPRNTR.DrawString(RuntimeEnvironment.getApplication(), printer, "LEFT", 10, 10, "NORMAL", false, false, false, 14, "x");
            fail("printed without paper");
        } catch (GediException e) {
            assertSame(GEDI_e_Ret.PRNTR_ERROR, e.getErrorCode());
        }
        // The refused call leaves nothing in the printed list, so this check comes after the catch
        // and covers both the status check and the failed draw.
        assertTrue(wpos.printed.isEmpty());
    }
}
